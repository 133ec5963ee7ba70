/*
 * Reads tier settings from dungeons.yml and turns one request into a built dungeon: a random grid
 * layout of rooms and corridors, then blocks, tunnels, mobs, chests and spawn points in the given
 * world. generateDungeonInternal first builds the layout in memory. Rooms are placed around a
 * start cell at (0,0) and joined to existing cells by A* paths, whose interior cells become
 * corridors. It then fixes the boss, treasure and trap rooms, floor levels and affixes, in that
 * order. Only then does it write blocks: rooms (a WorldEdit schematic or a generated fallback),
 * tunnels between every pair of grid neighbours, room contents, and an outer deepslate box. Any
 * failure in that path drops to generateEmergencyDungeon, a fixed five-room row. One shared
 * unseeded Random drives every choice.
 */
package com.example.mythicdungeons.dungeon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class DungeonGenerator {
    /**
     * pickNormalTemplate rejects any template whose lowercased name contains one of these words,
     * so "starter_default" or a configured "old_boss_hall" is never given to a NORMAL room. The
     * same five words are the keywords pickTemplateForCategory passes to pickTemplate for the
     * special categories.
     */
    private static final List<String> RESERVED_TEMPLATE_KEYWORDS = List.of("starter", "corridor", "treasure", "trap", "boss");

    private final JavaPlugin plugin;
    /**
     * Shared by layout, categories, floors, affixes, decor and mob picks; it is created unseeded,
     * so the same tier gives a different dungeon each run and there is no seed to replay one.
     */
    private final Random random;
    /**
     * Filled by loadTiers. A tier with no section in dungeons.yml gets no entry here, which makes
     * generateDungeonInternal throw and generateDungeon build the emergency layout instead.
     */
    private final Map<DungeonTier, TierDefinition> tierDefinitions;
    /**
     * Replaced on every reload, so it is not final; only loadTiers reads it.
     */
    private FileConfiguration dungeonsConfig;
    /**
     * Resolved once from the roomsFolder setting under the data folder. reload creates the
     * directory if it is missing but never re-reads the folder name, and resolveSchematic looks up
     * templateId.schem or templateId.schematic here.
     */
    private final File roomsDirectory;

    public DungeonGenerator(JavaPlugin plugin) {
        this.plugin = plugin;
        this.random = new Random();
        this.tierDefinitions = new HashMap<>();
        this.roomsDirectory = new File(plugin.getDataFolder(), plugin.getConfig().getString("roomsFolder", "rooms"));
        // Loads the tiers during construction, so getTierDefinition and generateDungeon have data
        // before the first call.
        reload();
    }

    /**
     * Creates the folders, copies the bundled dungeons.yml only when none exists, parses it and
     * rebuilds the tier map. Any exception is logged at SEVERE and swallowed, so the caller keeps
     * running with whatever loadTiers managed to fill.
     */
    public void reload() {
        try {
            // A folder that cannot be created is only logged; loading goes on, and later file
            // access reports its own failure.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin data folder for dungeon data.");
            }
            if (!roomsDirectory.exists() && !roomsDirectory.mkdirs()) {
                plugin.getLogger().warning("Failed to create rooms directory: " + roomsDirectory.getAbsolutePath());
            }

            File file = new File(plugin.getDataFolder(), "dungeons.yml");
            if (!file.exists()) {
                // With replace set to false, the default from the plugin jar is written only here,
                // where the file is missing, so an edited dungeons.yml is never overwritten.
                plugin.saveResource("dungeons.yml", false);
            }

            this.dungeonsConfig = YamlConfiguration.loadConfiguration(file);
            loadTiers();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload dungeon configuration.", ex);
        }
    }

    /**
     * Clears the map first, so a tier removed from the file disappears on reload. Each DungeonTier
     * constant is looked up by its exact name(), for example a section named NOVICE under tiers.
     */
    private void loadTiers() {
        tierDefinitions.clear();
        ConfigurationSection tiers = dungeonsConfig.getConfigurationSection("tiers");
        // With no tiers section the map stays empty, and every generateDungeon call falls through
        // to the emergency layout.
        if (tiers == null) {
            plugin.getLogger().warning("No dungeon tiers found in dungeons.yml");
            return;
        }

        for (DungeonTier tier : DungeonTier.values()) {
            ConfigurationSection section = tiers.getConfigurationSection(tier.name());
            if (section == null) {
                continue;
            }

            String name = section.getString("name", tier.name());
            // minRooms is raised to at least 5, and maxRooms to at least minRooms, defaulting to
            // minRooms + 2. Example: a file with minRooms 3 and maxRooms 4 yields 5 and 5.
            int minRooms = Math.max(5, section.getInt("minRooms", 5));
            int maxRooms = Math.max(minRooms, section.getInt("maxRooms", minRooms + 2));
            List<String> roomPool = new ArrayList<>(section.getStringList("roomPool"));
            // A missing or empty list gets five defaults. Each holds one reserved keyword, so
            // pickTemplate finds a match for start, corridor, treasure, trap and boss rooms.
            if (roomPool.isEmpty()) {
                roomPool = new ArrayList<>(List.of("starter_default", "corridor_default", "treasure_default", "trap_default", "boss_default"));
            }
            // Drops blanks and duplicates and appends the tier's built-in variants, which are what
            // pickNormalTemplate can hand to NORMAL rooms.
            roomPool = ensureTierRoomVariety(tier, roomPool);
            int recommendedLevel = Math.max(1, section.getInt("recommendedLevel", 1));
            // The time limit is floored at 300 seconds (default 900) and the recommended level at
            // 1; generation here reads neither, and both are reached through TierDefinition
            // getters.
            long timeLimitSeconds = Math.max(300L, section.getLong("timeLimitSeconds", 900L));

            // A fresh copy is stored, so later changes to the local list cannot reach the
            // definition.
            tierDefinitions.put(tier, new TierDefinition(name, minRooms, maxRooms, new ArrayList<>(roomPool), recommendedLevel, timeLimitSeconds));
        }
    }

    /**
     * Keeps the first occurrence of each non-blank name in configured order, then appends the
     * tier's variants not already present. Example: [boss_default, boss_default, ""] for NOVICE
     * becomes boss_default followed by the nine NOVICE variants, ten entries in all.
     */
    private List<String> ensureTierRoomVariety(DungeonTier tier, List<String> roomPool) {
        ArrayList<String> merged = new ArrayList<>();
        for (String template : roomPool) {
            if (template == null || template.isBlank()) {
                continue;
            }
            if (!merged.contains(template)) {
                merged.add(template);
            }
        }

        // Every tier list below has at least seven names, so the merged pool is never empty. That
        // keeps random.nextInt(pool.size()) in pickTemplate and pickNormalTemplate from receiving
        // zero.
        for (String variant : getVariantTemplatesForTier(tier)) {
            if (merged.contains(variant)) {
                continue;
            }
            merged.add(variant);
        }
        return merged;
    }

    /**
     * The switch expression has no default, so it must name every DungeonTier constant, and adding
     * a tier needs a case here. None of these names contains a reserved keyword, so all are
     * eligible for NORMAL rooms, and each has its own branch in addTemplateVariantDecor.
     */
    private List<String> getVariantTemplatesForTier(DungeonTier tier) {
        return switch (tier) {
            case NOVICE -> List.of(
                    "crypt_cathedral",
                    "flooded_crypt",
                    "spider_nest",
                    "sunken_shrine",
                    "fungal_grotto",
                    "mossy_catacomb",
                    "ember_sanctuary",
                    "lantern_tomb",
                    "roots_sanctuary"
            );
            case APPRENTICE -> List.of(
                    "shattered_forge",
                    "bone_pit",
                    "abandoned_armory",
                    "candle_crypt",
                    "thorn_labyrinth",
                    "drowned_archive",
                    "golem_workshop",
                    "hanging_gardens"
            );
            case EXPERT -> List.of(
                    "spectral_gallery",
                    "blood_sanctum",
                    "plague_ward",
                    "runic_observatory",
                    "mirror_gallery",
                    "ashen_ossuary",
                    "void_chapel",
                    "ember_archive"
            );
            case MASTER -> List.of(
                    "frozen_vault",
                    "infernal_foundry",
                    "obsidian_catwalk",
                    "storm_cellar",
                    "clockwork_vault",
                    "abyssal_engine",
                    "frigid_observatory",
                    "thunder_foundry"
            );
            case LEGENDARY -> List.of(
                    "echo_hall",
                    "void_orrery",
                    "eldritch_nexus",
                    "celestial_maw",
                    "bloodforge_cistern",
                    "astral_crypt",
                    "harbinger_throne"
            );
        };
    }

    /**
     * Returns null for a tier with no section in dungeons.yml.
     */
    public TierDefinition getTierDefinition(DungeonTier tier) {
        return tierDefinitions.get(tier);
    }

    /**
     * Any exception from the full generator is logged and answered with the emergency layout,
     * which is built over the same origin. Blocks already placed by the failed attempt stay in the
     * world, and an exception inside generateEmergencyDungeon itself reaches the caller.
     */
    public GeneratedDungeon generateDungeon(World world, DungeonTier tier) {
        try {
            return generateDungeonInternal(world, tier);
        } catch (Exception ex) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "Primary dungeon generation failed for tier " + tier.name() + ". Falling back to emergency layout.",
                    ex
            );
            return generateEmergencyDungeon(world, tier);
        }
    }

    /**
     * The layout is decided entirely in the rooms map before any block is written. The
     * block-writing steps after it each depend on the ones before, as noted where they happen.
     */
    private GeneratedDungeon generateDungeonInternal(World world, DungeonTier tier) {
        TierDefinition definition = tierDefinitions.get(tier);
        if (definition == null) {
            throw new IllegalStateException("Tier definition missing for " + tier.name());
        }

        // Uniform in minRooms..maxRooms inclusive; the Math.max keeps nextInt's bound positive.
        // Example: min 5, max 7 gives 5 + nextInt(3), so 5, 6 or 7.
        int requestedRooms = definition.minRooms + random.nextInt(Math.max(1, definition.maxRooms - definition.minRooms + 1));
        int configuredHardCap = Math.max(5, plugin.getConfig().getInt("dungeonGeneration.maxRoomsHardCap", 11));
        // The hard cap never drops below minRooms, so roomCount always lies between minRooms and
        // the cap. Example: min 8, max 14, cap 11 gives requests of 8..14 trimmed to 11.
        int effectiveHardCap = Math.max(configuredHardCap, definition.minRooms);
        int roomCount = Math.min(requestedRooms, effectiveHardCap);
        // Distance in blocks between neighbouring grid centres, kept within 24..36 whatever the
        // config says.
        int spacing = clamp(plugin.getConfig().getInt("dungeonGeneration.roomSpacing", 28), 24, 36);
        int baseY = resolveBaseY(world);
        int floorHeight = Math.max(6, plugin.getConfig().getInt("dungeonGeneration.floorHeight", 8));
        // Default grows with tier level: 5 + max(0, level - 1) / 2, so level 3 gives 6. Any value
        // is raised to at least 3.
        int maxDistanceFromStart = Math.max(3, plugin.getConfig().getInt("dungeonGeneration.maxDistanceFromStart", 5 + Math.max(0, tier.getLevel() - 1) / 2));

        Map<GridPoint, DungeonRoom> rooms = new HashMap<>();
        GridPoint start = new GridPoint(0, 0);

        // Picked from pool names containing "starter", or from the whole pool if none do.
        String startTemplate = pickTemplate(definition.roomPool, "starter");
        DungeonRoom startRoom = new DungeonRoom(startTemplate, RoomCategory.START, start.x, start.z);
        rooms.put(start, startRoom);

        int attempts = 0;
        // The count includes the start room, so the loop adds roomCount - 1 further non-corridor
        // rooms. It gives up after 30 × roomCount attempts, and a crowded grid can then end with
        // fewer rooms.
        while (countNonCorridorRooms(rooms) < roomCount && attempts < roomCount * 30) {
            attempts++;
            ArrayList<GridPoint> anchors = new ArrayList<>(rooms.keySet());
            // Corridor cells are valid anchors too, so branches can grow from the middle of an
            // existing corridor.
            GridPoint anchor = anchors.get(random.nextInt(anchors.size()));

            // Targets are drawn from a square of half-side range. Example: roomCount 9 and
            // maxDistanceFromStart 5 give max(2, min(5, 4)) = 4, so x and z each fall in -4..4.
            int range = Math.max(2, Math.min(maxDistanceFromStart, roomCount / 3 + 1));
            GridPoint target = new GridPoint(random.nextInt(range * 2 + 1) - range, random.nextInt(range * 2 + 1) - range);
            // The Manhattan limit trims the square's corners: with limit 5, (4, 4) at distance 8
            // is rejected, while (4, 1) is kept.
            if (rooms.containsKey(target) || heuristic(start, target) > maxDistanceFromStart) {
                continue;
            }

            // The path may not cross any occupied cell except the goal, and the search stops after
            // 180 expanded nodes, returning null.
            List<GridPoint> path = findPathAStar(anchor, target, rooms.keySet(), 180);
            // The path holds both endpoints, so with maxDistanceFromStart 5 it may have at most 10
            // cells, that is 9 steps. A path of size 2 means the target touches the anchor and
            // needs no corridor.
            if (path == null || path.size() < 2 || path.size() > maxDistanceFromStart + 5) {
                continue;
            }

            // Only interior cells become corridors. The A* search never routes through occupied
            // cells, so these cells are new ones.
            for (int i = 1; i < path.size() - 1; i++) {
                GridPoint corridorPoint = path.get(i);
                if (!rooms.containsKey(corridorPoint)) {
                    String corridorTemplate = pickTemplate(definition.roomPool, "corridor");
                    rooms.put(corridorPoint, new DungeonRoom(corridorTemplate, RoomCategory.CORRIDOR, corridorPoint.x, corridorPoint.z));
                }
            }

            // Returns only TREASURE, TRAP or NORMAL; the boss is chosen later by assignBossRoom.
            RoomCategory category = pickRoomCategory();
            String template = pickTemplateForCategory(definition.roomPool, category);
            rooms.put(target, new DungeonRoom(template, category, target.x, target.z));
        }

        // Order matters here. The boss is assigned before treasure and trap conversion, so the
        // boss can't take over the only treasure or trap room, and floors are assigned after
        // that. The boss-floor adjustment and the floor-based room keys depend on final
        // categories.
        assignBossRoom(rooms, start, pickTemplateForCategory(definition.roomPool, RoomCategory.BOSS));
        ensureSpecialRooms(rooms, definition.roomPool);
        assignRoomFloors(rooms, start, tier);
        assignRoomAffixes(rooms.values(), tier);

        // The list follows the HashMap's iteration order, which is also the order rooms are built
        // and populated.
        ArrayList<DungeonRoom> roomList = new ArrayList<>(rooms.values());
        for (DungeonRoom room : roomList) {
            // Each floor level moves the room by floorHeight blocks. Example: baseY 24, level 1,
            // floorHeight 8 puts the floor layer at y 32; level -1 puts it at 16.
            int roomY = baseY + room.getFloorLevel() * floorHeight;
            Location center = new Location(world, room.getGridX() * spacing, roomY, room.getGridZ() * spacing);
            // The stored location sits one block above the floor, centred in the block; roomFloorY
            // subtracts that 1 again to find the floor layer.
            room.setWorldLocation(center.clone().add(0.5, 1.0, 0.5));
            placeRoom(world, room, center);
        }

        // Tunnels are carved only after every room is built. buildRockShell fills stone up to
        // three blocks beyond each room's walls by default, so a tunnel cut earlier would be
        // refilled by the next room's shell.
        carveRoomConnections(world, rooms, spacing);
        // Needs each room's world location, set in the loop above, to find its floor height.
        populateRooms(world, roomList, spacing, tier);
        // Runs last because its bounds come from every room's grid position and floor level.
        sealDungeonPerimeter(world, roomList, spacing, baseY, floorHeight);

        // If no room was made BOSS, for example when the loop placed nothing beyond the start, the
        // start room doubles as the boss room.
        DungeonRoom bossRoom = roomList.stream()
                .filter(r -> r.getCategory() == RoomCategory.BOSS)
                .findFirst()
                .orElse(startRoom);

        // The seed is two blocks above the floor; findSafeSpawn scans down from there to a
        // standable cell.
        Location startSpawn = findSafeSpawn(startRoom.getWorldLocation().clone().add(0, 1, 0));
        Location bossSpawn = findSafeSpawn(bossRoom.getWorldLocation().clone().add(0, 1, 0));

        // Loads the 3×3 chunk square around each spawn, generating chunks if needed, so arrival
        // points are in memory.
        preloadChunkRing(startSpawn, 1);
        preloadChunkRing(bossSpawn, 1);

        return new GeneratedDungeon(roomList, startSpawn, bossSpawn);
    }

    /**
     * Needs no tier definition, pool or A* search: five rooms on grid cells (0,0) to (4,0), each
     * built with buildFallbackRoom, so schematics are never used here.
     */
    public GeneratedDungeon generateEmergencyDungeon(World world, DungeonTier tier) {
        int spacing = clamp(plugin.getConfig().getInt("dungeonGeneration.roomSpacing", 28), 24, 36);
        int baseY = resolveBaseY(world);
        int floorHeight = Math.max(6, plugin.getConfig().getInt("dungeonGeneration.floorHeight", 8));

        DungeonRoom start = new DungeonRoom("starter_emergency", RoomCategory.START, 0, 0);
        DungeonRoom hallA = new DungeonRoom("hall_emergency_a", RoomCategory.NORMAL, 1, 0);
        DungeonRoom hallB = new DungeonRoom("hall_emergency_b", RoomCategory.TRAP, 2, 0);
        DungeonRoom treasure = new DungeonRoom("treasure_emergency", RoomCategory.TREASURE, 3, 0);
        DungeonRoom boss = new DungeonRoom("boss_emergency", RoomCategory.BOSS, 4, 0);

        // The floors run 0, 0, 1, 1, 0, so each neighbouring pair differs by at most one floor, as
        // the normal path's floor pass also ensures.
        start.setFloorLevel(0);
        hallA.setFloorLevel(0);
        hallB.setFloorLevel(1);
        treasure.setFloorLevel(1);
        boss.setFloorLevel(0);
        // The start room is left out, so it keeps whatever affix DungeonRoom starts with.
        assignRoomAffixes(List.of(hallA, hallB, treasure, boss), tier);

        List<DungeonRoom> rooms = List.of(start, hallA, hallB, treasure, boss);
        // Keyed like the main layout, so carveRoomConnections joins the four neighbouring pairs
        // along x.
        Map<GridPoint, DungeonRoom> byGrid = new HashMap<>();
        for (DungeonRoom room : rooms) {
            byGrid.put(new GridPoint(room.getGridX(), room.getGridZ()), room);
            int roomY = baseY + room.getFloorLevel() * floorHeight;
            Location center = new Location(world, room.getGridX() * spacing, roomY, room.getGridZ() * spacing);
            room.setWorldLocation(center.clone().add(0.5, 1.0, 0.5));
            buildFallbackRoom(world, room, center);
        }

        carveRoomConnections(world, byGrid, spacing);
        populateRooms(world, rooms, spacing, tier);
        sealDungeonPerimeter(world, rooms, spacing, baseY, floorHeight);

        Location startSpawn = findSafeSpawn(start.getWorldLocation().clone().add(0, 1, 0));
        Location bossSpawn = findSafeSpawn(boss.getWorldLocation().clone().add(0, 1, 0));
        preloadChunkRing(startSpawn, 1);
        preloadChunkRing(bossSpawn, 1);

        return new GeneratedDungeon(rooms, startSpawn, bossSpawn);
    }

    /**
     * Clamps the configured base between minHeight + 10 and min(seaLevel - 8, 72), and the top
     * bound is never below bottom + 8. Example: minHeight -64 and sea level 63 give the range
     * -54..55, so the default 24 is kept.
     */
    private int resolveBaseY(World world) {
        int configured = plugin.getConfig().getInt("dungeonGeneration.baseY", 24);
        int min = world.getMinHeight() + 10;
        int max = Math.max(min + 8, Math.min(world.getSeaLevel() - 8, 72));
        return Math.max(min, Math.min(max, configured));
    }

    /**
     * Joins every pair of grid-adjacent rooms, not only the steps of the A* paths, so rooms at
     * (0,0), (1,0), (0,1) and (1,1) get four tunnels forming a loop. Checking only east and south
     * visits each pair once.
     */
    private void carveRoomConnections(World world, Map<GridPoint, DungeonRoom> rooms, int spacing) {
        // The half width is at least 1, so a tunnel is at least three blocks wide.
        int corridorHalfWidth = Math.max(1, plugin.getConfig().getInt("dungeonGeneration.corridorHalfWidth", 1));
        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            GridPoint point = entry.getKey();
            DungeonRoom room = entry.getValue();

            GridPoint east = new GridPoint(point.x + 1, point.z);
            DungeonRoom eastRoom = rooms.get(east);
            if (eastRoom != null) {
                carveConnection(world, room, eastRoom, true, spacing, corridorHalfWidth);
            }

            GridPoint south = new GridPoint(point.x, point.z + 1);
            DungeonRoom southRoom = rooms.get(south);
            if (southRoom != null) {
                carveConnection(world, room, southRoom, false, spacing, corridorHalfWidth);
            }
        }
    }

    /**
     * The tunnel runs from wall to wall. Example: spacing 28, a NORMAL room (half 7) at grid x 0
     * and a BOSS room (half 10) at grid x 1 give from 7 and to 18, twelve slices that also cut
     * through both walls.
     */
    private void carveConnection(World world, DungeonRoom first, DungeonRoom second, boolean alongX, int spacing, int corridorHalfWidth) {
        int x1 = first.getGridX() * spacing;
        int z1 = first.getGridZ() * spacing;
        int x2 = second.getGridX() * spacing;
        int z2 = second.getGridZ() * spacing;
        // Both rooms need their world locations set; otherwise roomFloorY falls back to the raw
        // configured baseY.
        int y1 = roomFloorY(first);
        int y2 = roomFloorY(second);

        int firstHalf = getRoomSize(first.getCategory()) / 2;
        int secondHalf = getRoomSize(second.getCategory()) / 2;

        if (alongX) {
            int direction = Integer.compare(x2, x1);
            int from = x1 + (direction * firstHalf);
            int to = x2 - (direction * secondHalf);
            carveAxisTunnel(world, from, to, z1, true, y1, y2, corridorHalfWidth);
        } else {
            int direction = Integer.compare(z2, z1);
            int from = z1 + (direction * firstHalf);
            int to = z2 - (direction * secondHalf);
            carveAxisTunnel(world, from, to, x1, false, y1, y2, corridorHalfWidth);
        }
    }

    /**
     * Floor height is interpolated linearly along the tunnel and rounded per slice. Example: from
     * 7 to 18 (12 slices) rising from y 24 to 32 moves about 0.73 blocks per slice, so most slices
     * step up one block and get a stair.
     */
    private void carveAxisTunnel(World world, int from, int to, int fixed, boolean alongX, int fromY, int toY, int corridorHalfWidth) {
        int stepDirection = Integer.compare(to, from);
        // Zero length happens only when the two walls meet. That one slice gets the first room's
        // height and is never sloped.
        if (stepDirection == 0) {
            carveTunnelSlice(world, from, fixed, alongX, fromY, corridorHalfWidth, false, BlockFace.NORTH);
            return;
        }

        int length = Math.abs(to - from) + 1;
        int cursor = from;
        int previousY = fromY;
        for (int step = 0; step < length; step++) {
            // Runs from 0 on the first slice to 1 on the last, so the tunnel starts at fromY and
            // ends at toY exactly.
            double progress = length <= 1 ? 1.0D : (double) step / (length - 1);
            int currentY = (int) Math.round(fromY + ((toY - fromY) * progress));
            // The first slice is never sloped, because previousY starts at fromY and progress 0
            // yields fromY.
            boolean sloped = currentY != previousY;
            BlockFace face = resolveSlopeFacing(alongX, stepDirection, currentY > previousY);
            carveTunnelSlice(world, cursor, fixed, alongX, currentY, corridorHalfWidth, sloped, face);
            previousY = currentY;
            cursor += stepDirection;
        }
    }

    /**
     * Cuts one cross-section 2 × halfWidth + 1 blocks wide: floor plus deepslate underneath, four
     * blocks of air, tile ceiling at +5. It then writes wall columns just outside the opening.
     */
    private void carveTunnelSlice(World world, int cursor, int fixed, boolean alongX, int floorY, int corridorHalfWidth, boolean sloped, BlockFace slopeFacing) {
        for (int side = -corridorHalfWidth; side <= corridorHalfWidth; side++) {
            int x = alongX ? cursor : fixed + side;
            int z = alongX ? fixed + side : cursor;

            setTunnelFloor(world, x, floorY, z, sloped, slopeFacing);

            // Walkable clearance.
            for (int h = 1; h <= 4; h++) {
                world.getBlockAt(x, floorY + h, z).setType(Material.AIR, false);
            }

            // Ceiling and architectural accents.
            world.getBlockAt(x, floorY + 5, z).setType(Material.DEEPSLATE_TILES, false);
        }

        // With the default half width 1, the opening covers offsets -1..1 and the walls stand at
        // -2 and 2.
        int wallOffset = corridorHalfWidth + 1;
        for (int wallSide : new int[]{-wallOffset, wallOffset}) {
            int x = alongX ? cursor : fixed + wallSide;
            int z = alongX ? fixed + wallSide : cursor;
            for (int h = 1; h <= 4; h++) {
                Material wallMat = Material.DEEPSLATE_BRICKS;
                // Two independent rolls: 20% cracked, then 10% of the rest chiseled, so about 8%
                // chiseled and 72% plain bricks.
                if (random.nextDouble() < 0.20D) {
                    wallMat = Material.CRACKED_DEEPSLATE_BRICKS;
                } else if (random.nextDouble() < 0.10D) {
                    wallMat = Material.CHISELED_DEEPSLATE;
                }
                world.getBlockAt(x, floorY + h, z).setType(wallMat, false);
            }

            // Every sixth cursor position on flat slices gets a torch on each side, at height 3.
            // It is moved one block toward the centre, into the outer air cell next to the wall.
            // Example: wallSide -2 becomes -1.
            if (Math.abs(cursor) % 6 == 0 && !sloped) {
                world.getBlockAt(alongX ? cursor : fixed + wallSide - Integer.signum(wallSide), floorY + 3, alongX ? fixed + wallSide - Integer.signum(wallSide) : cursor)
                        .setType(Material.WALL_TORCH, false);
            }
        }
    }

    /**
     * Returns the direction in which the floor rises, for the stairs' facing. Example: stepping
     * west (along x, direction -1) while climbing gives WEST, and while descending gives EAST.
     */
    private BlockFace resolveSlopeFacing(boolean alongX, int direction, boolean ascending) {
        if (alongX) {
            if (direction > 0) {
                return ascending ? BlockFace.EAST : BlockFace.WEST;
            }
            return ascending ? BlockFace.WEST : BlockFace.EAST;
        }
        if (direction > 0) {
            return ascending ? BlockFace.SOUTH : BlockFace.NORTH;
        }
        return ascending ? BlockFace.NORTH : BlockFace.SOUTH;
    }

    /**
     * worldLocation was set one block above the floor, so subtracting 1 gives the floor layer.
     * Without a location it returns the configured baseY (default 30), which is not clamped the
     * way resolveBaseY clamps it.
     */
    private int roomFloorY(DungeonRoom room) {
        if (room == null || room.getWorldLocation() == null) {
            return plugin.getConfig().getInt("dungeonGeneration.baseY", 30);
        }
        return room.getWorldLocation().getBlockY() - 1;
    }

    /**
     * Sloped slices get bottom-half brick stairs facing uphill. The instanceof guard falls back to
     * full bricks if the created data is not Stairs, and the layer below is always deepslate so
     * the floor never hangs over a void.
     */
    private void setTunnelFloor(World world, int x, int y, int z, boolean sloped, BlockFace slopeFacing) {
        Block floorBlock = world.getBlockAt(x, y, z);
        if (sloped) {
            BlockData data = Material.DEEPSLATE_BRICK_STAIRS.createBlockData();
            if (data instanceof Stairs stairs) {
                stairs.setFacing(slopeFacing);
                stairs.setHalf(Bisected.Half.BOTTOM);
                floorBlock.setBlockData(stairs, false);
            } else {
                floorBlock.setType(Material.DEEPSLATE_BRICKS, false);
            }
        } else {
            floorBlock.setType(Material.DEEPSLATE_BRICKS, false);
        }
        world.getBlockAt(x, y - 1, z).setType(Material.DEEPSLATE, false);
    }

    /**
     * y is the first air layer above the floor, where mobs stand and chests sit.
     */
    private void populateRooms(World world, List<DungeonRoom> rooms, int spacing, DungeonTier tier) {
        for (DungeonRoom room : rooms) {
            int centerX = room.getGridX() * spacing;
            int centerZ = room.getGridZ() * spacing;
            int y = roomFloorY(room) + 1;

            spawnRoomMobs(world, room, centerX, y, centerZ, tier);
            populateRoomLoot(world, room, centerX, y, centerZ);
        }
    }

    /**
     * An arithmetic shift by 4 floor-divides by 16, so block x -1 maps to chunk -1, not 0. Radius
     * 1 loads a 3×3 square, and load(true) generates chunks that do not exist yet.
     */
    private void preloadChunkRing(Location location, int radius) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                world.getChunkAt(chunkX + dx, chunkZ + dz).load(true);
            }
        }
    }

    /**
     * Scans growing squares up to radius 4 around the seed, and each column top-down from +2 to
     * -3. The first standable cell found wins. Example: the boss room has a lodestone at floor + 1
     * in its centre. With floor 24 the seed is y 26, and the scan returns y 26.1, standing on the
     * lodestone.
     */
    private Location findSafeSpawn(Location seed) {
        if (seed == null || seed.getWorld() == null) {
            return seed;
        }

        World world = seed.getWorld();
        int originX = seed.getBlockX();
        int originY = seed.getBlockY();
        int originZ = seed.getBlockZ();

        // Each larger radius rescans the inner cells as well, so a nearer column can still be
        // returned late; the first hit in this order is the result.
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int x = originX + dx;
                    int z = originZ + dz;
                    // Scanning from dy 2 down prefers higher cells within a column; y + 0.1 keeps
                    // the returned position just above the block surface.
                    for (int dy = 2; dy >= -3; dy--) {
                        int y = originY + dy;
                        if (isSafeSpawn(world, x, y, z)) {
                            return new Location(world, x + 0.5D, y + 0.1D, z + 0.5D, seed.getYaw(), seed.getPitch());
                        }
                    }
                }
            }
        }

        // Last-resort carve to avoid spawning inside geometry.
        ensureSafeSpot(world, originX, originY, originZ);
        return new Location(world, originX + 0.5D, originY + 0.1D, originZ + 0.5D, seed.getYaw(), seed.getPitch());
    }

    /**
     * Needs a solid block below and two free blocks for feet and head; air or any passable block,
     * such as a torch or a cobweb, counts as free.
     */
    private boolean isSafeSpawn(World world, int x, int y, int z) {
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block below = world.getBlockAt(x, y - 1, z);
        return below.getType().isSolid()
                && (feet.getType() == Material.AIR || feet.isPassable())
                && (head.getType() == Material.AIR || head.isPassable());
    }

    /**
     * Forces a standable cell at the seed by writing a brick floor and clearing two blocks,
     * whatever was there.
     */
    private void ensureSafeSpot(World world, int x, int y, int z) {
        world.getBlockAt(x, y - 1, z).setType(Material.DEEPSLATE_BRICKS, false);
        world.getBlockAt(x, y, z).setType(Material.AIR, false);
        world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
    }

    /**
     * Breadth-first from the start room over grid-adjacent rooms. Each newly reached room takes
     * its parent's level plus a random -1, 0 or +1, clamped to ±maxVertical, so a parent and child
     * never differ by more than one floor.
     */
    private void assignRoomFloors(Map<GridPoint, DungeonRoom> rooms, GridPoint start, DungeonTier tier) {
        if (rooms.isEmpty()) {
            return;
        }

        // Defaults to 2 from tier level 4 upward and to 1 below it, and is never less than 1.
        int maxVertical = Math.max(1, plugin.getConfig().getInt("dungeonGeneration.maxVerticalLevel", tier.getLevel() >= 4 ? 2 : 1));
        Map<GridPoint, Integer> levels = new HashMap<>();
        ArrayDeque<GridPoint> queue = new ArrayDeque<>();
        levels.put(start, 0);
        queue.add(start);

        while (!queue.isEmpty()) {
            GridPoint current = queue.poll();
            int base = levels.getOrDefault(current, 0);
            for (GridPoint neighbor : neighbors(current)) {
                if (!rooms.containsKey(neighbor) || levels.containsKey(neighbor)) {
                    continue;
                }

                int delta = pickLevelDelta(tier);
                // Example: maxVertical 1, parent at 1, delta +1 gives clamp(2, -1, 1) = 1.
                int level = clamp(base + delta, -maxVertical, maxVertical);
                levels.put(neighbor, level);
                queue.add(neighbor);
            }
        }

        // Every adjacent pair is joined by a tunnel that climbs one floor at most, but rooms
        // reached through different parents can end up further apart. A room more than one floor
        // above a neighbour is lowered to one above it, until no such pair is left.
        boolean lowered = true;
        // Levels only ever fall, and each lowered room ends exactly one above a neighbour, so the
        // loop stops. Example: a room at 1 beside one at -1 drops to 0.
        while (lowered) {
            lowered = false;
            for (Map.Entry<GridPoint, Integer> entry : levels.entrySet()) {
                for (GridPoint adjacent : neighbors(entry.getKey())) {
                    Integer adjacentLevel = levels.get(adjacent);
                    if (adjacentLevel != null && entry.getValue() > adjacentLevel + 1) {
                        entry.setValue(adjacentLevel + 1);
                        lowered = true;
                    }
                }
            }
        }

        // Every room is reached because each one was placed at the end of a path from an existing
        // cell; getOrDefault would give 0 otherwise.
        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            int level = levels.getOrDefault(entry.getKey(), 0);
            entry.getValue().setFloorLevel(level);
        }

        // From tier level 2 upward, a boss on level 0 is moved to +1 or -1, towards a side where
        // no neighbour sits a floor the other way; with neighbours on both floors it stays on 0.
        // This can exceed maxVertical only when maxVertical is already 1, so the result stays
        // within that range.
        if (tier.getLevel() >= 2) {
            // Move the boss room off the ground floor on higher tiers.
            for (DungeonRoom room : rooms.values()) {
                if (room.getCategory() != RoomCategory.BOSS) {
                    continue;
                }
                if (room.getFloorLevel() == 0) {
                    int bossLevel = random.nextBoolean() ? 1 : -1;
                    Set<Integer> besideLevels = new HashSet<>();
                    for (GridPoint adjacent : neighbors(new GridPoint(room.getGridX(), room.getGridZ()))) {
                        if (rooms.containsKey(adjacent)) {
                            besideLevels.add(rooms.get(adjacent).getFloorLevel());
                        }
                    }
                    if (besideLevels.contains(-bossLevel)) {
                        bossLevel = besideLevels.contains(bossLevel) ? 0 : -bossLevel;
                    }
                    room.setFloorLevel(bossLevel);
                }
                // The break ends the loop after the first BOSS room, whether or not it was moved.
                break;
            }
        }
    }

    /**
     * Chance of leaving the parent's level: 15% up to tier level 1, 30% up to level 3, 45% above.
     * Each case splits evenly between up and down.
     */
    private int pickLevelDelta(DungeonTier tier) {
        double roll = random.nextDouble();
        if (tier.getLevel() <= 1) {
            if (roll < 0.15D) {
                return random.nextBoolean() ? 1 : -1;
            }
            return 0;
        }
        if (tier.getLevel() <= 3) {
            if (roll < 0.30D) {
                return random.nextBoolean() ? 1 : -1;
            }
            return 0;
        }
        if (roll < 0.45D) {
            return random.nextBoolean() ? 1 : -1;
        }
        return 0;
    }

    /**
     * Each room's chance is the global percentage times a category factor (corridor and boss from
     * config, 0.9 for treasure), plus 0.1 from tier level 4, capped at 1. Example with defaults at
     * level 4: corridor 1.0 × 0.75 + 0.1 = 0.85.
     */
    private void assignRoomAffixes(Iterable<DungeonRoom> rooms, DungeonTier tier) {
        if (rooms == null) {
            return;
        }

        // Percentages are clamped to 0..100 before dividing, so a config value of 150 acts as 100.
        double enabledChance = clamp(plugin.getConfig().getInt("roomAffixes.enabledChancePercent", 100), 0, 100) / 100.0D;
        double corridorChance = clamp(plugin.getConfig().getInt("roomAffixes.corridorChancePercent", 75), 0, 100) / 100.0D;
        double bossChance = clamp(plugin.getConfig().getInt("roomAffixes.bossChancePercent", 60), 0, 100) / 100.0D;
        boolean allowStart = plugin.getConfig().getBoolean("roomAffixes.allowStartRoom", false);

        for (DungeonRoom room : rooms) {
            if (room == null) {
                continue;
            }
            // Unless allowStartRoom is set, the start room always gets NONE.
            if (room.getCategory() == RoomCategory.START && !allowStart) {
                room.setAffix(RoomAffix.NONE);
                continue;
            }

            double roomChance = enabledChance;
            if (room.getCategory() == RoomCategory.CORRIDOR) {
                roomChance *= corridorChance;
            } else if (room.getCategory() == RoomCategory.BOSS) {
                roomChance *= bossChance;
            } else if (room.getCategory() == RoomCategory.TREASURE) {
                roomChance *= 0.9D;
            }

            if (tier != null && tier.getLevel() >= 4) {
                roomChance = Math.min(1.0D, roomChance + 0.1D);
            }

            // A roll above the chance means no affix; with a chance of 1.0 every room passing this
            // point gets one.
            if (random.nextDouble() > roomChance) {
                room.setAffix(RoomAffix.NONE);
                continue;
            }

            room.setAffix(RoomAffix.randomPlayable(random));
        }
    }

    /**
     * Bounds min and max are inclusive; callers pass min ≤ max.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Start and boss rooms get no loot here. Treasure rooms always get up to three chests on a
     * diagonal, and other rooms roll once for a single chest.
     */
    private void populateRoomLoot(World world, DungeonRoom room, int centerX, int y, int centerZ) {
        RoomCategory category = room.getCategory();
        if (category == RoomCategory.START || category == RoomCategory.BOSS) {
            return;
        }

        if (category == RoomCategory.TREASURE) {
            placeChestIfPossible(world, centerX, y, centerZ, room);
            placeChestIfPossible(world, centerX + 2, y, centerZ + 2, room);
            placeChestIfPossible(world, centerX - 2, y, centerZ - 2, room);
            return;
        }

        // One chest at most: 22% for NORMAL, 35% for TRAP, 10% for CORRIDOR.
        double chance = switch (category) {
            case NORMAL -> 0.22D;
            case TRAP -> 0.35D;
            case CORRIDOR -> 0.10D;
            default -> 0.0D;
        };

        if (random.nextDouble() > chance) {
            return;
        }

        // Example: NORMAL size 15 gives max(3, 7 - 2) = 5, so x and z offsets fall in -5..5.
        // CORRIDOR size 9 gives max(3, 2) = 3.
        int half = Math.max(3, getRoomSize(category) / 2 - 2);
        int x = centerX + randomBetween(-half, half);
        int z = centerZ + randomBetween(-half, half);
        placeChestIfPossible(world, x, y, z, room);
    }

    /**
     * A non-solid floor is first replaced with bricks. The chest is placed only into air or a
     * passable block, so one aimed at a pillar or table is skipped.
     */
    private void placeChestIfPossible(World world, int x, int y, int z, DungeonRoom room) {
        Block target = world.getBlockAt(x, y, z);
        Block floor = world.getBlockAt(x, y - 1, z);
        if (!floor.getType().isSolid()) {
            floor.setType(Material.DEEPSLATE_BRICKS, false);
        }
        if (target.getType() == Material.AIR || target.isPassable()) {
            target.setType(Material.CHEST, false);
            if (room != null) {
                // The key ties the chest to its room in the same form the room's mobs carry, for
                // example "2:-1:1".
                target.setMetadata("md_room_key", new FixedMetadataValue(plugin, buildRoomKey(room)));
            }
        }
    }

    /**
     * Start and boss rooms get no mobs here. Others get a base count by category, plus affix
     * extras, a random 0 or 1 and a tier bonus, capped at 6.
     */
    private void spawnRoomMobs(World world, DungeonRoom room, int centerX, int y, int centerZ, DungeonTier tier) {
        RoomCategory category = room.getCategory();
        if (category == RoomCategory.START || category == RoomCategory.BOSS) {
            return;
        }

        int baseCount = switch (category) {
            case NORMAL -> 2;
            case TRAP -> 3;
            case CORRIDOR -> 1;
            case TREASURE -> 2;
            default -> 0;
        };
        if (baseCount <= 0) {
            return;
        }

        RoomAffix affix = room.getAffix();
        if (affix == RoomAffix.BLOOD_RITUAL) {
            baseCount += 1;
        } else if (affix == RoomAffix.CURSED_FOG) {
            baseCount += random.nextBoolean() ? 1 : 0;
        }

        // Example: level 3 gives (3 - 2) / 2 = 0; levels 4 and 5 give 1.
        int tierBonus = Math.max(0, tier.getLevel() - 2) / 2;
        // Example: a TRAP room with BLOOD_RITUAL at level 5 gives 3 + 1 + 1 + up to 1 = 6, exactly
        // the cap.
        int spawnCount = Math.min(6, baseCount + random.nextInt(2) + tierBonus);
        // Spawn spread matches the loot spread, so a NORMAL room places mobs within 5 blocks of
        // centre on each axis.
        int half = Math.max(3, getRoomSize(category) / 2 - 2);
        String roomKey = buildRoomKey(room);
        for (int mobIndex = 0; mobIndex < spawnCount; mobIndex++) {
            EntityType type = pickRoomMob(category, tier);
            // pickRoomMob returns null only for categories already filtered above; isAlive drops
            // any non-living type.
            if (type == null || !type.isAlive()) {
                continue;
            }

            Location spawn = new Location(world,
                    centerX + randomBetween(-half, half) + 0.5,
                    y,
                    centerZ + randomBetween(-half, half) + 0.5);
            Block feet = spawn.getBlock();
            Block head = world.getBlockAt(spawn.getBlockX(), spawn.getBlockY() + 1, spawn.getBlockZ());
            Block below = world.getBlockAt(spawn.getBlockX(), spawn.getBlockY() - 1, spawn.getBlockZ());
            // The cell is forced standable (solid below, two air blocks) before spawning, so decor
            // in that spot is replaced.
            if (!below.getType().isSolid()) {
                below.setType(Material.DEEPSLATE_BRICKS, false);
            }
            feet.setType(Material.AIR, false);
            head.setType(Material.AIR, false);

            try {
                Entity entity = world.spawnEntity(spawn, type);
                // Only Monster instances are made persistent and tagged with md_room_mob and the
                // room key; other living types still get the health scaling below.
                if (entity instanceof Monster monster) {
                    monster.setPersistent(true);
                    monster.setRemoveWhenFarAway(false);
                    monster.setMetadata("md_room_mob", new FixedMetadataValue(plugin, true));
                    monster.setMetadata("md_room_key", new FixedMetadataValue(plugin, roomKey));
                }
                if (entity instanceof LivingEntity living) {
                    // Health scales by 20% per tier level above 1, so level 3 gives ×1.4. The
                    // result is never below 6. Current health is raised to the new maximum.
                    double healthMultiplier = 1.0D + (0.20D * Math.max(0, tier.getLevel() - 1));
                    AttributeInstance maxHealth = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    if (maxHealth != null) {
                        double scaled = Math.max(6.0D, maxHealth.getValue() * healthMultiplier);
                        maxHealth.setBaseValue(scaled);
                        living.setHealth(scaled);
                    }
                }
            } catch (Exception ex) {
                plugin.getLogger().fine("Failed to spawn room mob: " + type.name());
            }
        }
    }

    /**
     * Each category has its own pool; START, BOSS and others get an empty pool and so null.
     */
    private EntityType pickRoomMob(RoomCategory category, DungeonTier tier) {
        List<EntityType> pool = switch (category) {
            case NORMAL -> List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.HUSK, EntityType.STRAY);
            case TRAP -> List.of(EntityType.WITHER_SKELETON, EntityType.CAVE_SPIDER, EntityType.HUSK, EntityType.STRAY);
            case TREASURE -> List.of(EntityType.ZOMBIE, EntityType.STRAY, EntityType.SKELETON);
            case CORRIDOR -> List.of(EntityType.ZOMBIE, EntityType.SPIDER, EntityType.SILVERFISH, EntityType.SKELETON);
            default -> Collections.emptyList();
        };
        if (pool.isEmpty()) {
            return null;
        }

        // From tier level 4, trap rooms swap in a blaze 5% of the time before the uniform pick.
        if (tier.getLevel() >= 4 && category == RoomCategory.TRAP && random.nextDouble() < 0.05D) {
            return EntityType.BLAZE;
        }
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * Inclusive on both ends; a range with max ≤ min gives min, so narrow rooms never pass a
     * non-positive bound to nextInt. Example: randomBetween(-2, 2) returns one of five values.
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((max - min) + 1);
    }

    /**
     * Grid x, grid z and floor joined by colons, for example "3:0:-1". It must be built after
     * assignRoomFloors, or the floor part would be stale.
     */
    private String buildRoomKey(DungeonRoom room) {
        if (room == null) {
            return "unknown";
        }
        return room.getGridX() + ":" + room.getGridZ() + ":" + room.getFloorLevel();
    }

    /**
     * Odd sizes put the centre on one block: halves of 4 for corridors, 10 for boss rooms and 7
     * for the rest.
     */
    private int getRoomSize(RoomCategory category) {
        return switch (category) {
            case CORRIDOR -> 9;
            case BOSS -> 21;
            default -> 15;
        };
    }

    /**
     * Ensures at least one treasure and one trap room by converting a random NORMAL room for each
     * one missing. When no NORMAL room is left, the dungeon keeps the gap.
     */
    private void ensureSpecialRooms(Map<GridPoint, DungeonRoom> rooms, List<String> roomPool) {
        boolean hasTreasure = rooms.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TREASURE);
        boolean hasTrap = rooms.values().stream().anyMatch(r -> r.getCategory() == RoomCategory.TRAP);

        if (!hasTreasure) {
            // The treasure conversion runs first, so it can take the NORMAL room that the trap
            // check would have used.
            convertRandomNormalRoom(rooms, RoomCategory.TREASURE, pickTemplateForCategory(roomPool, RoomCategory.TREASURE));
        }
        if (!hasTrap) {
            convertRandomNormalRoom(rooms, RoomCategory.TRAP, pickTemplateForCategory(roomPool, RoomCategory.TRAP));
        }
    }

    /**
     * Only NORMAL rooms qualify, so start, corridor, boss and already special rooms are never
     * converted. The template is replaced along with the category.
     */
    private void convertRandomNormalRoom(Map<GridPoint, DungeonRoom> rooms, RoomCategory newCategory, String newTemplate) {
        ArrayList<Map.Entry<GridPoint, DungeonRoom>> candidates = new ArrayList<>();
        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category != RoomCategory.NORMAL) {
                continue;
            }
            candidates.add(entry);
        }

        if (candidates.isEmpty()) {
            return;
        }

        Map.Entry<GridPoint, DungeonRoom> chosen = candidates.get(random.nextInt(candidates.size()));
        DungeonRoom room = chosen.getValue();
        room.setCategory(newCategory);
        room.setTemplateId(newTemplate);
    }

    /**
     * Picks the non-corridor, non-start room with the largest Manhattan grid distance from the
     * start, measured on the grid, not along paths.
     */
    private void assignBossRoom(Map<GridPoint, DungeonRoom> rooms, GridPoint start, String bossTemplate) {
        GridPoint farthest = null;
        int farthestDistance = Integer.MIN_VALUE;

        for (Map.Entry<GridPoint, DungeonRoom> entry : rooms.entrySet()) {
            RoomCategory category = entry.getValue().getCategory();
            if (category == RoomCategory.CORRIDOR || category == RoomCategory.START) {
                continue;
            }

            int distance = Math.abs(entry.getKey().x - start.x) + Math.abs(entry.getKey().z - start.z);
            // The strict comparison keeps the first room found at the greatest distance, so a tie
            // goes to the HashMap's iteration order.
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthest = entry.getKey();
            }
        }

        // With only the start and corridors, there is no candidate and no boss.
        if (farthest == null) {
            return;
        }

        // Any earlier BOSS becomes NORMAL but keeps its old template; only the chosen room gets
        // the boss template.
        for (DungeonRoom room : rooms.values()) {
            if (room.getCategory() == RoomCategory.BOSS) {
                room.setCategory(RoomCategory.NORMAL);
            }
        }

        DungeonRoom bossRoom = rooms.get(farthest);
        if (bossRoom != null) {
            bossRoom.setCategory(RoomCategory.BOSS);
            bossRoom.setTemplateId(bossTemplate);
        }
    }

    /**
     * The start room counts; corridors never do.
     */
    private int countNonCorridorRooms(Map<GridPoint, DungeonRoom> rooms) {
        int count = 0;
        for (DungeonRoom room : rooms.values()) {
            if (room.getCategory() == RoomCategory.CORRIDOR) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * 18% treasure, 17% trap, 65% normal.
     */
    private RoomCategory pickRoomCategory() {
        double roll = random.nextDouble();
        if (roll < 0.18D) {
            return RoomCategory.TREASURE;
        }
        if (roll < 0.35D) {
            return RoomCategory.TRAP;
        }
        return RoomCategory.NORMAL;
    }

    /**
     * Case-insensitive substring match. Example: keyword "trap" matches "Trap_Default". With no
     * match, a template is drawn from the whole pool, so a special room may get an unrelated
     * template.
     */
    private String pickTemplate(List<String> pool, String keyword) {
        ArrayList<String> filtered = new ArrayList<>();
        for (String name : pool) {
            if (name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                filtered.add(name);
            }
        }
        if (filtered.isEmpty()) {
            return pool.get(random.nextInt(pool.size()));
        }
        return filtered.get(random.nextInt(filtered.size()));
    }

    /**
     * The switch covers all six categories with no default, so a new RoomCategory constant needs a
     * case here.
     */
    private String pickTemplateForCategory(List<String> pool, RoomCategory category) {
        return switch (category) {
            case START -> pickTemplate(pool, "starter");
            case CORRIDOR -> pickTemplate(pool, "corridor");
            case TREASURE -> pickTemplate(pool, "treasure");
            case TRAP -> pickTemplate(pool, "trap");
            case BOSS -> pickTemplate(pool, "boss");
            case NORMAL -> pickNormalTemplate(pool);
        };
    }

    /**
     * Picks among non-blank names without a reserved keyword. If every name is reserved, it falls
     * back to the whole pool.
     */
    private String pickNormalTemplate(List<String> pool) {
        ArrayList<String> filtered = new ArrayList<>();
        for (String template : pool) {
            if (template == null || template.isBlank()) {
                continue;
            }
            String lower = template.toLowerCase(Locale.ROOT);
            if (isReservedTemplate(lower)) {
                continue;
            }
            filtered.add(template);
        }
        if (filtered.isEmpty()) {
            return pool.get(random.nextInt(pool.size()));
        }
        return filtered.get(random.nextInt(filtered.size()));
    }

    /**
     * Expects an already lowercased name, because the keywords are lowercase.
     */
    private boolean isReservedTemplate(String templateLower) {
        for (String keyword : RESERVED_TEMPLATE_KEYWORDS) {
            if (templateLower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schematic pasting is used only when useSchematics is true and a file exists for the
     * template. Every other outcome, including exceptions, builds the generated room in the same
     * spot.
     */
    private void placeRoom(World world, DungeonRoom room, Location center) {
        try {
            boolean pasted = false;
            if (plugin.getConfig().getBoolean("dungeonGeneration.useSchematics", false)) {
                File schematic = resolveSchematic(room.getTemplateId());
                if (schematic != null) {
                    // The paste target is 8 blocks west and north of the centre, at floor height.
                    pasted = pasteSchematic(world, schematic, center.clone().subtract(8, 0, 8));
                }
            }
            if (!pasted) {
                buildFallbackRoom(world, room, center);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed placing room " + room.getTemplateId() + ". Building fallback.", ex);
            buildFallbackRoom(world, room, center);
        }
    }

    /**
     * A .schem file wins over a .schematic file of the same name; null or blank ids yield null.
     */
    private File resolveSchematic(String templateId) {
        if (templateId == null || templateId.isBlank()) {
            return null;
        }

        File schem = new File(roomsDirectory, templateId + ".schem");
        if (schem.exists()) {
            return schem;
        }

        File schematic = new File(roomsDirectory, templateId + ".schematic");
        if (schematic.exists()) {
            return schematic;
        }

        return null;
    }

    /**
     * Every WorldEdit type is reached by reflection, so this class runs without WorldEdit on the
     * classpath; the enabled check below returns false first when the plugin is absent. Returns
     * true only after the paste operation has run.
     */
    private boolean pasteSchematic(World world, File file, Location location) {
        if (world == null || file == null || location == null) {
            return false;
        }
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("WorldEdit")) {
            return false;
        }

        Object editSession = null;
        try {
            // Converts the Bukkit world into WorldEdit's world type, needed for the edit session.
            Object weWorld = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter")
                    .getMethod("adapt", World.class)
                    .invoke(null, world);

            // Chooses a clipboard format from the file; null means WorldEdit knows no format for
            // it.
            Object format = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats")
                    .getMethod("findByFile", File.class)
                    .invoke(null, file);
            if (format == null) {
                return false;
            }

            Object clipboard;
            // The stream stays open only while the clipboard is read, and try-with-resources
            // closes it afterwards.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                // Looked up on the interface, since a format constant's own class is not public.
                Method getReader = Class.forName("com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat")
                        .getMethod("getReader", InputStream.class);
                Object reader = getReader.invoke(format, in);
                clipboard = reader.getClass().getMethod("read").invoke(reader);
            }

            if (clipboard == null) {
                return false;
            }

            // The edit session is built for the target world and holds the paste's block changes.
            Object worldEdit = Class.forName("com.sk89q.worldedit.WorldEdit").getMethod("getInstance").invoke(null);
            Object builder = worldEdit.getClass().getMethod("newEditSessionBuilder").invoke(worldEdit);
            Method worldMethod = builder.getClass().getMethod("world", Class.forName("com.sk89q.worldedit.world.World"));
            worldMethod.invoke(builder, weWorld);
            editSession = builder.getClass().getMethod("build").invoke(builder);

            Class<?> clipboardClass = Class.forName("com.sk89q.worldedit.extent.clipboard.Clipboard");
            Class<?> clipboardHolderClass = Class.forName("com.sk89q.worldedit.session.ClipboardHolder");
            Constructor<?> holderCtor = clipboardHolderClass.getConstructor(clipboardClass);
            Object holder = holderCtor.newInstance(clipboard);

            // createPaste takes any Extent, and the EditSession is one.
            Method createPaste = clipboardHolderClass.getMethod("createPaste", Class.forName("com.sk89q.worldedit.extent.Extent"));
            Object pasteBuilder = createPaste.invoke(holder, editSession);

            Class<?> blockVector3Class = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            Object to = blockVector3Class.getMethod("at", int.class, int.class, int.class)
                    .invoke(null, location.getBlockX(), location.getBlockY(), location.getBlockZ());

            pasteBuilder.getClass().getMethod("to", blockVector3Class).invoke(pasteBuilder, to);
            // With ignoreAirBlocks false, air in the schematic overwrites what is already there,
            // clearing the room's interior.
            pasteBuilder.getClass().getMethod("ignoreAirBlocks", boolean.class).invoke(pasteBuilder, false);
            Object operation = pasteBuilder.getClass().getMethod("build").invoke(pasteBuilder);

            // Runs the paste to completion on the calling thread.
            Class.forName("com.sk89q.worldedit.function.operation.Operations")
                    .getMethod("complete", Class.forName("com.sk89q.worldedit.function.operation.Operation"))
                    .invoke(null, operation);
            return true;
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.FINE, "Failed to paste schematic " + file.getName() + " (falling back to generated room): " + ex.getMessage());
            return false;
        } finally {
            // Runs on every exit once the session exists, including the successful return.
            closeQuietly(editSession);
        }
    }

    /**
     * Closes the object only if it is AutoCloseable; any other object is ignored, and close
     * failures are logged at FINE.
     */
    private void closeQuietly(Object closeable) {
        if (closeable == null) {
            return;
        }
        try {
            if (closeable instanceof AutoCloseable autoCloseable) {
                autoCloseable.close();
            }
        } catch (Exception ex) {
            plugin.getLogger().fine("Failed to close resource: " + ex.getMessage());
        }
    }

    /**
     * Floor at the centre's y and a shell of walls from y + 1 to y + 5, with the ceiling at y + 5
     * and air inside. Extras follow, then the rock shell, lights and three decor passes.
     */
    private void buildFallbackRoom(World world, DungeonRoom room, Location center) {
        RoomCategory category = room.getCategory();
        int size = getRoomSize(category);
        int half = size / 2;
        int y = center.getBlockY();

        Material floor = switch (category) {
            case START -> Material.SMOOTH_STONE;
            case NORMAL -> Material.STONE_BRICKS;
            case TRAP -> Material.POLISHED_BLACKSTONE_BRICKS;
            case TREASURE -> Material.GILDED_BLACKSTONE;
            case BOSS -> Material.CRYING_OBSIDIAN;
            case CORRIDOR -> Material.DEEPSLATE_BRICKS;
        };

        Material wall = switch (category) {
            case START -> Material.COBBLESTONE;
            case NORMAL -> Material.STONE_BRICKS;
            case TRAP -> Material.MOSSY_STONE_BRICKS;
            case TREASURE -> Material.DEEPSLATE_TILES;
            case BOSS -> Material.POLISHED_BLACKSTONE;
            case CORRIDOR -> Material.DEEPSLATE;
        };

        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(floor, false);

                for (int h = 1; h <= 5; h++) {
                    Block block = world.getBlockAt(center.getBlockX() + x, y + h, center.getBlockZ() + z);
                    // Example: NORMAL has half 7, so x or z of ±7 is wall, leaving a 13×13
                    // interior, four blocks high.
                    boolean edge = Math.abs(x) == half || Math.abs(z) == half || h == 5;
                    if (edge) {
                        block.setType(wall, false);
                    } else {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }

        // Places magma at y + 1 on the 5×5 centre cells where x + z is even, 13 blocks. Java's %
        // gives 0 only for even sums, even when negative.
        if (category == RoomCategory.TRAP) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if ((x + z) % 2 == 0) {
                        world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ() + z).setType(Material.MAGMA_BLOCK, false);
                    }
                }
            }
        }

        if (category == RoomCategory.BOSS) {
            world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.LODESTONE, false);
        }

        // The shell first, so the decor passes can write over it. Affix decor runs last and can
        // replace variant decor at the same positions, such as the centre block.
        buildRockShell(world, center, half, y);
        addAmbientLighting(world, center, y, half, category);
        addHorrorDecor(world, room, center, y, half);
        addTemplateVariantDecor(world, room, center, y, half);
        addAffixDecor(world, room, center, y, half);
    }

    /**
     * Fills stone and deepslate around the room: two layers under the whole footprint, walls up to
     * shellThickness beyond the room at floor to ceiling height, and a roof of roofThickness
     * layers above the ceiling. Cells inside the room at dy 0..5 are not touched.
     */
    private void buildRockShell(World world, Location center, int half, int y) {
        int shellThickness = Math.max(2, plugin.getConfig().getInt("dungeonGeneration.rockShellThickness", 3));
        int roofThickness = Math.max(4, plugin.getConfig().getInt("dungeonGeneration.rockRoofThickness", 8));
        int outer = half + shellThickness;

        for (int x = -outer; x <= outer; x++) {
            for (int z = -outer; z <= outer; z++) {
                boolean insideRoom = Math.abs(x) <= half && Math.abs(z) <= half;
                for (int dy = -2; dy <= 5 + roofThickness; dy++) {
                    int worldX = center.getBlockX() + x;
                    int worldY = y + dy;
                    int worldZ = center.getBlockZ() + z;
                    Block block = world.getBlockAt(worldX, worldY, worldZ);

                    boolean sideShell = !insideRoom && dy >= 0 && dy <= 5;
                    boolean roof = dy > 5;
                    boolean underRock = dy < 0;
                    if (sideShell || roof || underRock) {
                        // Layers below the floor are deepslate; layers from floor height up are
                        // stone.
                        Material material = worldY <= y - 1 ? Material.DEEPSLATE : Material.STONE;
                        block.setType(material, false);
                    }
                }
            }
        }
    }

    /**
     * Four lights one block in from each corner, at y + 4, just under the ceiling.
     */
    private void addAmbientLighting(World world, Location center, int y, int half, RoomCategory category) {
        Material light = switch (category) {
            case BOSS -> Material.SOUL_LANTERN;
            case TREASURE, START -> Material.LANTERN;
            default -> Material.REDSTONE_LAMP;
        };

        int[][] corners = new int[][]{
                {half - 1, half - 1},
                {half - 1, -(half - 1)},
                {-(half - 1), half - 1},
                {-(half - 1), -(half - 1)}
        };

        for (int[] c : corners) {
            world.getBlockAt(center.getBlockX() + c[0], y + 4, center.getBlockZ() + c[1]).setType(light, false);
        }
    }

    /**
     * The start room gets none. Others get floor blood patches by category and cobwebs at y +
     * 2..4, placed only into air. A sign follows 70% of the time.
     */
    private void addHorrorDecor(World world, DungeonRoom room, Location center, int y, int half) {
        if (room.getCategory() == RoomCategory.START) {
            return;
        }

        int bloodPatches = switch (room.getCategory()) {
            case TRAP -> 6;
            case TREASURE -> 3;
            case BOSS -> 8;
            default -> 4;
        };
        for (int patchIndex = 0; patchIndex < bloodPatches; patchIndex++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            paintBloodPatch(world, x, y, z);
        }

        int cobwebs = room.getCategory() == RoomCategory.BOSS ? 6 : 3;
        for (int webIndex = 0; webIndex < cobwebs; webIndex++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            Block block = world.getBlockAt(x, y + randomBetween(2, 4), z);
            if (block.getType() == Material.AIR) {
                block.setType(Material.COBWEB, false);
            }
        }

        if (random.nextDouble() < 0.7D) {
            placeHorrorSign(world, center, y, half, room.getCategory());
        }
    }

    /**
     * A non-solid floor is first turned into bricks. A 30% roll then makes the floor red nether
     * brick, and an 18% roll swaps the wire above for a redstone torch.
     */
    private void paintBloodPatch(World world, int x, int floorY, int z) {
        Block floor = world.getBlockAt(x, floorY, z);
        if (!floor.getType().isSolid()) {
            floor.setType(Material.DEEPSLATE_BRICKS, false);
        }
        Block marker = world.getBlockAt(x, floorY + 1, z);
        if (marker.getType() == Material.AIR || marker.isPassable()) {
            marker.setType(Material.REDSTONE_WIRE, false);
        }
        if (random.nextDouble() < 0.30D) {
            world.getBlockAt(x, floorY, z).setType(Material.RED_NETHER_BRICKS, false);
        }
        if (random.nextDouble() < 0.18D) {
            world.getBlockAt(x, floorY + 1, z).setType(Material.REDSTONE_TORCH, false);
        }
    }

    /**
     * Position is anywhere inside the walls, offsets ±(half - 1). The sign is placed only if the
     * cell above the floor is air or passable, and its text is set only when the resulting state
     * is a Sign.
     */
    private void placeHorrorSign(World world, Location center, int y, int half, RoomCategory category) {
        int x = center.getBlockX() + randomBetween(-half + 1, half - 1);
        int z = center.getBlockZ() + randomBetween(-half + 1, half - 1);
        Block base = world.getBlockAt(x, y, z);
        if (!base.getType().isSolid()) {
            base.setType(Material.DEEPSLATE_BRICKS, false);
        }

        Block signBlock = world.getBlockAt(x, y + 1, z);
        if (signBlock.getType() != Material.AIR && !signBlock.isPassable()) {
            return;
        }

        signBlock.setType(Material.DARK_OAK_SIGN, false);
        if (!(signBlock.getState() instanceof Sign sign)) {
            return;
        }

        // Every entry has exactly four strings, matching the four setLine calls below.
        List<String[]> lines = switch (category) {
            case TRAP -> List.of(
                    new String[]{ChatColor.DARK_RED + "DO NOT", ChatColor.RED + "STEP", ChatColor.RED + "AHEAD", ""},
                    new String[]{ChatColor.DARK_RED + "SCREAMS", ChatColor.RED + "IN THE", ChatColor.RED + "WALLS", ""}
            );
            case BOSS -> List.of(
                    new String[]{ChatColor.DARK_RED + "RUN", ChatColor.RED + "HE IS", ChatColor.RED + "BELOW", ""},
                    new String[]{ChatColor.DARK_RED + "NO LIGHT", ChatColor.RED + "ONLY", ChatColor.RED + "EYES", ""}
            );
            default -> List.of(
                    new String[]{ChatColor.DARK_RED + "TURN", ChatColor.RED + "BACK", "", ""},
                    new String[]{ChatColor.DARK_RED + "BLOOD", ChatColor.RED + "MARKS", ChatColor.RED + "THE WAY", ""}
            );
        };
        String[] chosen = lines.get(random.nextInt(lines.size()));
        for (int i = 0; i < 4; i++) {
            sign.setLine(i, chosen[i]);
        }
        // Writes the changed lines back to the block; without update they are not applied.
        sign.update();
    }

    /**
     * Adds blocks for three affixes; NONE returns at once, and other affixes add none.
     */
    private void addAffixDecor(World world, DungeonRoom room, Location center, int y, int half) {
        RoomAffix affix = room.getAffix();
        if (affix == RoomAffix.NONE) {
            return;
        }

        switch (affix) {
            case CURSED_FOG -> {
                world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SOUL_CAMPFIRE, false);
                world.getBlockAt(center.getBlockX() + 1, y + 1, center.getBlockZ()).setType(Material.SOUL_TORCH, false);
                world.getBlockAt(center.getBlockX() - 1, y + 1, center.getBlockZ()).setType(Material.SOUL_TORCH, false);
            }
            case BLOOD_RITUAL -> {
                // Example: half 7 gives min(4, 5) = 4, corridors with half 4 give max(2, 2) = 2.
                // Eighteen points at 20° steps are rounded onto the circle.
                int ritualRadius = Math.max(2, Math.min(4, half - 2));
                for (int angle = 0; angle < 360; angle += 20) {
                    double radians = Math.toRadians(angle);
                    int x = center.getBlockX() + (int) Math.round(Math.cos(radians) * ritualRadius);
                    int z = center.getBlockZ() + (int) Math.round(Math.sin(radians) * ritualRadius);
                    Block floor = world.getBlockAt(x, y, z);
                    floor.setType(Material.RED_NETHER_BRICKS, false);
                    Block marker = world.getBlockAt(x, y + 1, z);
                    if (marker.getType() == Material.AIR || marker.isPassable()) {
                        marker.setType(Material.REDSTONE_WIRE, false);
                    }
                }
                Block centerBlock = world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ());
                if (centerBlock.getType() == Material.AIR || centerBlock.isPassable()) {
                    centerBlock.setType(Material.REDSTONE_TORCH, false);
                }
            }
            case FROZEN_FLOOR -> {
                // Ten random floor cells become blue ice, only where the floor is solid.
                int patches = 10;
                for (int i = 0; i < patches; i++) {
                    int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
                    int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
                    Block floor = world.getBlockAt(x, y, z);
                    if (floor.getType().isSolid()) {
                        floor.setType(Material.BLUE_ICE, false);
                    }
                }
            }
            default -> {
                // Other affixes add no decor.
            }
        }
    }

    /**
     * Matches lowercased template ids by substring in this fixed order; the first hit wins, and
     * ids matching nothing get no variant decor.
     */
    private void addTemplateVariantDecor(World world, DungeonRoom room, Location center, int y, int half) {
        if (room == null || room.getTemplateId() == null) {
            return;
        }

        String template = room.getTemplateId().toLowerCase(Locale.ROOT);
        if (template.contains("crypt_cathedral")) {
            decorateCryptCathedral(world, center, y, half);
            return;
        }
        if (template.contains("flooded_crypt")) {
            decorateFloodedCrypt(world, center, y, half);
            return;
        }
        if (template.contains("spider_nest")) {
            decorateSpiderNest(world, center, y, half);
            return;
        }
        if (template.contains("sunken_shrine")) {
            decorateSunkenShrine(world, center, y, half);
            return;
        }
        if (template.contains("fungal_grotto")) {
            decorateFungalGrotto(world, center, y, half);
            return;
        }
        if (template.contains("mossy_catacomb")) {
            decorateMossyCatacomb(world, center, y, half);
            return;
        }
        if (template.contains("ember_sanctuary")) {
            decorateEmberSanctuary(world, center, y, half);
            return;
        }
        if (template.contains("lantern_tomb")) {
            decorateLanternTomb(world, center, y, half);
            return;
        }
        if (template.contains("roots_sanctuary")) {
            decorateRootsSanctuary(world, center, y, half);
            return;
        }
        if (template.contains("shattered_forge")) {
            decorateShatteredForge(world, center, y, half);
            return;
        }
        if (template.contains("bone_pit")) {
            decorateBonePit(world, center, y, half);
            return;
        }
        if (template.contains("abandoned_armory")) {
            decorateAbandonedArmory(world, center, y, half);
            return;
        }
        if (template.contains("candle_crypt")) {
            decorateCandleCrypt(world, center, y, half);
            return;
        }
        if (template.contains("thorn_labyrinth")) {
            decorateThornLabyrinth(world, center, y, half);
            return;
        }
        if (template.contains("drowned_archive")) {
            decorateDrownedArchive(world, center, y, half);
            return;
        }
        if (template.contains("golem_workshop")) {
            decorateGolemWorkshop(world, center, y, half);
            return;
        }
        if (template.contains("hanging_gardens")) {
            decorateHangingGardens(world, center, y, half);
            return;
        }
        if (template.contains("spectral_gallery")) {
            decorateSpectralGallery(world, center, y, half);
            return;
        }
        if (template.contains("blood_sanctum")) {
            decorateBloodSanctum(world, center, y, half);
            return;
        }
        if (template.contains("plague_ward")) {
            decoratePlagueWard(world, center, y, half);
            return;
        }
        if (template.contains("runic_observatory")) {
            decorateRunicObservatory(world, center, y, half);
            return;
        }
        if (template.contains("mirror_gallery")) {
            decorateMirrorGallery(world, center, y, half);
            return;
        }
        if (template.contains("ashen_ossuary")) {
            decorateAshenOssuary(world, center, y, half);
            return;
        }
        if (template.contains("void_chapel")) {
            decorateVoidChapel(world, center, y, half);
            return;
        }
        if (template.contains("ember_archive")) {
            decorateEmberArchive(world, center, y, half);
            return;
        }
        if (template.contains("frozen_vault")) {
            decorateFrozenVault(world, center, y, half);
            return;
        }
        if (template.contains("infernal_foundry")) {
            decorateInfernalFoundry(world, center, y, half);
            return;
        }
        if (template.contains("obsidian_catwalk")) {
            decorateObsidianCatwalk(world, center, y, half);
            return;
        }
        if (template.contains("storm_cellar")) {
            decorateStormCellar(world, center, y, half);
            return;
        }
        if (template.contains("clockwork_vault")) {
            decorateClockworkVault(world, center, y, half);
            return;
        }
        if (template.contains("abyssal_engine")) {
            decorateAbyssalEngine(world, center, y, half);
            return;
        }
        if (template.contains("frigid_observatory")) {
            decorateFrigidObservatory(world, center, y, half);
            return;
        }
        if (template.contains("thunder_foundry")) {
            decorateThunderFoundry(world, center, y, half);
            return;
        }
        if (template.contains("echo_hall")) {
            decorateEchoHall(world, center, y, half);
            return;
        }
        if (template.contains("void_orrery")) {
            decorateVoidOrrery(world, center, y, half);
            return;
        }
        if (template.contains("eldritch_nexus")) {
            decorateEldritchNexus(world, center, y, half);
            return;
        }
        if (template.contains("celestial_maw")) {
            decorateCelestialMaw(world, center, y, half);
            return;
        }
        if (template.contains("bloodforge_cistern")) {
            decorateBloodforgeCistern(world, center, y, half);
            return;
        }
        if (template.contains("astral_crypt")) {
            decorateAstralCrypt(world, center, y, half);
            return;
        }
        if (template.contains("harbinger_throne")) {
            decorateHarbingerThrone(world, center, y, half);
            return;
        }
        // These three names are in no built-in tier list and are reached only when a configured
        // room pool names them.
        if (template.contains("cursed_library")) {
            decorateCursedLibrary(world, center, y, half);
            return;
        }
        if (template.contains("ritual_chamber")) {
            decorateRitualChamber(world, center, y, half);
            return;
        }
        if (template.contains("chaos_laboratory")) {
            decorateChaosLaboratory(world, center, y, half);
        }
    }

    /**
     * Pillar offset is max(3, half - 3): 4 in NORMAL rooms, 7 in boss rooms, 3 in corridors,
     * beside the walls. Each pillar is four blocks high, and the candle takes the y + 5 block
     * above it.
     */
    private void decorateCryptCathedral(World world, Location center, int y, int half) {
        int pillarOffset = Math.max(3, half - 3);
        int[][] pillars = new int[][]{
                {pillarOffset, pillarOffset},
                {pillarOffset, -pillarOffset},
                {-pillarOffset, pillarOffset},
                {-pillarOffset, -pillarOffset}
        };
        for (int[] p : pillars) {
            int x = center.getBlockX() + p[0];
            int z = center.getBlockZ() + p[1];
            for (int h = 1; h <= 4; h++) {
                world.getBlockAt(x, y + h, z).setType(Material.POLISHED_DEEPSLATE, false);
            }
            world.getBlockAt(x, y + 5, z).setType(Material.CANDLE, false);
        }
    }

    /**
     * Radius is max(2, min(3, half - 4)), 3 in a NORMAL room: a 7×7 water pool on dark prismarine,
     * one ring of prismarine floor, then a two-high rim at distance 5.
     */
    private void decorateFloodedCrypt(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(3, half - 4));
        int shell = radius + 2;
        for (int x = -shell; x <= shell; x++) {
            for (int z = -shell; z <= shell; z++) {
                int worldX = center.getBlockX() + x;
                int worldZ = center.getBlockZ() + z;
                int edge = Math.max(Math.abs(x), Math.abs(z));
                if (edge == shell) {
                    world.getBlockAt(worldX, y + 1, worldZ).setType(Material.PRISMARINE_BRICKS, false);
                    world.getBlockAt(worldX, y + 2, worldZ).setType(Material.PRISMARINE_WALL, false);
                } else if (edge <= radius) {
                    world.getBlockAt(worldX, y, worldZ).setType(Material.DARK_PRISMARINE, false);
                    world.getBlockAt(worldX, y + 1, worldZ).setType(Material.WATER, false);
                } else {
                    world.getBlockAt(worldX, y, worldZ).setType(Material.PRISMARINE_BRICKS, false);
                }
            }
        }
        // The sea lantern replaces the pool's centre water block.
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SEA_LANTERN, false);
    }

    /**
     * Water covers only cells strictly inside the radius (5×5 when the radius is 3), so the dark
     * prismarine border and corner pillars surround it.
     */
    private void decorateSunkenShrine(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(3, half - 4));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int worldX = center.getBlockX() + x;
                int worldZ = center.getBlockZ() + z;
                world.getBlockAt(worldX, y, worldZ).setType(Material.DARK_PRISMARINE, false);
                if (Math.abs(x) < radius && Math.abs(z) < radius) {
                    world.getBlockAt(worldX, y + 1, worldZ).setType(Material.WATER, false);
                }
            }
        }

        int[][] pillars = new int[][]{
                {radius, radius},
                {radius, -radius},
                {-radius, radius},
                {-radius, -radius}
        };
        for (int[] pillar : pillars) {
            int px = center.getBlockX() + pillar[0];
            int pz = center.getBlockZ() + pillar[1];
            for (int h = 1; h <= 3; h++) {
                world.getBlockAt(px, y + h, pz).setType(Material.PRISMARINE_BRICKS, false);
            }
            world.getBlockAt(px, y + 4, pz).setType(Material.SEA_LANTERN, false);
        }
    }

    /**
     * 22 random floor cells become moss or mycelium. Free cells above get 35% red mushroom, 35%
     * brown, 30% shroomlight.
     */
    private void decorateFungalGrotto(World world, Location center, int y, int half) {
        for (int i = 0; i < 22; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(random.nextBoolean() ? Material.MOSS_BLOCK : Material.MYCELIUM, false);

            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                double roll = random.nextDouble();
                if (roll < 0.35D) {
                    top.setType(Material.RED_MUSHROOM, false);
                } else if (roll < 0.7D) {
                    top.setType(Material.BROWN_MUSHROOM, false);
                } else {
                    top.setType(Material.SHROOMLIGHT, false);
                }
            }
        }
    }

    /**
     * Iron bars run along the inner rows next to the north and south walls, every 3 blocks. In a
     * NORMAL room they stand at x offsets -5, -2, 1 and 4.
     */
    private void decorateAbandonedArmory(World world, Location center, int y, int half) {
        for (int side = -half + 2; side <= half - 2; side += 3) {
            world.getBlockAt(center.getBlockX() + side, y + 1, center.getBlockZ() - half + 1).setType(Material.IRON_BARS, false);
            world.getBlockAt(center.getBlockX() + side, y + 1, center.getBlockZ() + half - 1).setType(Material.IRON_BARS, false);
        }
        world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ()).setType(Material.SMITHING_TABLE, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.BLAST_FURNACE, false);
        world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ()).setType(Material.CHIPPED_ANVIL, false);
    }

    /**
     * Along the centre row, every 2 blocks from -half + 2, a bone block replaces the floor under a
     * candle. In a NORMAL room that is offsets -5, -3, -1, 1, 3, 5.
     */
    private void decorateCandleCrypt(World world, Location center, int y, int half) {
        for (int i = -half + 2; i <= half - 2; i += 2) {
            world.getBlockAt(center.getBlockX() + i, y, center.getBlockZ()).setType(Material.BONE_BLOCK, false);
            world.getBlockAt(center.getBlockX() + i, y + 1, center.getBlockZ()).setType(Material.CANDLE, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() - 2).setType(Material.SOUL_LANTERN, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + 2).setType(Material.SOUL_LANTERN, false);
    }

    /**
     * 18 random cells become soul sand, with a dead bush above where the cell is free.
     */
    private void decoratePlagueWard(World world, Location center, int y, int half) {
        for (int i = 0; i < 18; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.SOUL_SAND, false);
            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                top.setType(Material.DEAD_BUSH, false);
            }
        }
        world.getBlockAt(center.getBlockX() - 1, y + 1, center.getBlockZ()).setType(Material.CAULDRON, false);
        world.getBlockAt(center.getBlockX() + 1, y + 1, center.getBlockZ()).setType(Material.WATER_CAULDRON, false);
    }

    /**
     * Radius is max(3, half - 4), 3 in a NORMAL room: 24 floor points at 15° steps, with end rods
     * on every 45°, so 8 rods.
     */
    private void decorateRunicObservatory(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 4);
        for (int angle = 0; angle < 360; angle += 15) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.END_STONE_BRICKS, false);
            if (angle % 45 == 0) {
                world.getBlockAt(x, y + 1, z).setType(Material.END_ROD, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.ENCHANTING_TABLE, false);
    }

    /**
     * A one-block-high obsidian line runs across the room's centre row at y + 1, with chains
     * beside it at y + 2 wherever the offset is a multiple of 3.
     */
    private void decorateObsidianCatwalk(World world, Location center, int y, int half) {
        for (int step = -half + 2; step <= half - 2; step++) {
            world.getBlockAt(center.getBlockX() + step, y + 1, center.getBlockZ()).setType(Material.OBSIDIAN, false);
            if (Math.abs(step) % 3 == 0) {
                world.getBlockAt(center.getBlockX() + step, y + 2, center.getBlockZ() + 1).setType(Material.CHAIN, false);
                world.getBlockAt(center.getBlockX() + step, y + 2, center.getBlockZ() - 1).setType(Material.CHAIN, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.CRYING_OBSIDIAN, false);
    }

    /**
     * A plus of cut copper, five blocks per arm, is topped with water at y + 1; lightning rods sit
     * three blocks east and west of centre.
     */
    private void decorateStormCellar(World world, Location center, int y, int half) {
        for (int i = -2; i <= 2; i++) {
            world.getBlockAt(center.getBlockX() + i, y, center.getBlockZ()).setType(Material.CUT_COPPER, false);
            world.getBlockAt(center.getBlockX(), y, center.getBlockZ() + i).setType(Material.CUT_COPPER, false);
            world.getBlockAt(center.getBlockX() + i, y + 1, center.getBlockZ()).setType(Material.WATER, false);
            world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + i).setType(Material.WATER, false);
        }
        world.getBlockAt(center.getBlockX() - 3, y + 1, center.getBlockZ()).setType(Material.LIGHTNING_ROD, false);
        world.getBlockAt(center.getBlockX() + 3, y + 1, center.getBlockZ()).setType(Material.LIGHTNING_ROD, false);
    }

    /**
     * Eighteen points at 20° on radius max(3, half - 4), each with an end rod; the lodestone marks
     * the centre.
     */
    private void decorateVoidOrrery(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 4);
        for (int angle = 0; angle < 360; angle += 20) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.CRYING_OBSIDIAN, false);
            world.getBlockAt(x, y + 1, z).setType(Material.END_ROD, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.LODESTONE, false);
    }

    /**
     * 20 random cells become sculk; free cells above get a sculk vein 40% of the time, else a
     * small amethyst bud.
     */
    private void decorateEldritchNexus(World world, Location center, int y, int half) {
        for (int i = 0; i < 20; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.SCULK, false);
            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                top.setType(random.nextDouble() < 0.4D ? Material.SCULK_VEIN : Material.SMALL_AMETHYST_BUD, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.RESPAWN_ANCHOR, false);
    }

    /**
     * Encloses every room in a deepslate box. The walls stand padding blocks beyond each room's
     * reach, and the floor and roof are added only when the footprint is at most 90,000 blocks.
     */
    private void sealDungeonPerimeter(World world, List<DungeonRoom> rooms, int spacing, int baseY, int floorHeight) {
        if (world == null || rooms == null || rooms.isEmpty()) {
            return;
        }

        int padding = Math.max(6, plugin.getConfig().getInt("dungeonGeneration.boundaryPadding", 10));
        int wallThickness = Math.max(1, plugin.getConfig().getInt("dungeonGeneration.boundaryThickness", 2));
        int verticalPadding = Math.max(8, plugin.getConfig().getInt("dungeonGeneration.boundaryVerticalPadding", 14));

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (DungeonRoom room : rooms) {
            if (room == null) {
                continue;
            }
            // Each room's reach is max(4, size / 2 + 2): 9 for NORMAL, 6 for corridors, 12 for the
            // boss room.
            int half = Math.max(4, getRoomSize(room.getCategory()) / 2 + 2);
            int centerX = room.getGridX() * spacing;
            int centerZ = room.getGridZ() * spacing;
            int roomY = baseY + room.getFloorLevel() * floorHeight;

            minX = Math.min(minX, centerX - half - padding);
            maxX = Math.max(maxX, centerX + half + padding);
            minZ = Math.min(minZ, centerZ - half - padding);
            maxZ = Math.max(maxZ, centerZ + half + padding);
            minY = Math.min(minY, roomY - verticalPadding);
            // The vertical span runs from verticalPadding below the lowest floor to 8 +
            // verticalPadding above the highest.
            maxY = Math.max(maxY, roomY + 8 + verticalPadding);
        }

        // Reached only when every entry in the list is null.
        if (minX == Integer.MAX_VALUE || minZ == Integer.MAX_VALUE) {
            return;
        }

        int worldMinY = world.getMinHeight() + 2;
        int worldMaxY = world.getMaxHeight() - 2;
        // Kept two blocks inside the world's build limits.
        minY = Math.max(worldMinY, minY);
        maxY = Math.min(worldMaxY, maxY);

        // Each extra layer steps one block outward, so thickness 2 gives walls two blocks thick.
        for (int layer = 0; layer < wallThickness; layer++) {
            int wallMinX = minX - layer;
            int wallMaxX = maxX + layer;
            int wallMinZ = minZ - layer;
            int wallMaxZ = maxZ + layer;

            for (int y = minY; y <= maxY; y++) {
                for (int x = wallMinX; x <= wallMaxX; x++) {
                    world.getBlockAt(x, y, wallMinZ).setType(Material.DEEPSLATE, false);
                    world.getBlockAt(x, y, wallMaxZ).setType(Material.DEEPSLATE, false);
                }
                for (int z = wallMinZ; z <= wallMaxZ; z++) {
                    world.getBlockAt(wallMinX, y, z).setType(Material.DEEPSLATE, false);
                    world.getBlockAt(wallMaxX, y, z).setType(Material.DEEPSLATE, false);
                }
            }
        }

        long width = (long) maxX - minX + 1L;
        long depth = (long) maxZ - minZ + 1L;
        // Example: spacing 28, rooms from grid -3 to 3 and NORMAL reach 9 with padding 10 give x
        // from -103 to 103, width 207. A square of that size is 42,849, so it gets a floor and
        // roof.
        if (width * depth <= 90_000L) {
            // The floor lies one below the lowest wall layer and the roof one above the highest;
            // both cover only the inner rectangle, not the outer wall layers.
            int floorY = Math.max(world.getMinHeight() + 1, minY - 1);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    world.getBlockAt(x, floorY, z).setType(Material.DEEPSLATE, false);
                }
            }

            if (plugin.getConfig().getBoolean("dungeonGeneration.boundaryHardRoof", true)) {
                int roofY = Math.min(world.getMaxHeight() - 1, maxY + 1);
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        world.getBlockAt(x, roofY, z).setType(Material.DEEPSLATE_TILES, false);
                    }
                }
            }
        }
    }

    /**
     * Twenty attempts place cobwebs at y + 1..4, only where the cell is free; mossy cobblestone
     * marks the centre.
     */
    private void decorateSpiderNest(World world, Location center, int y, int half) {
        int webs = 20;
        for (int i = 0; i < webs; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            int py = y + randomBetween(1, 4);
            Block block = world.getBlockAt(x, py, z);
            if (block.getType() == Material.AIR || block.isPassable()) {
                block.setType(Material.COBWEB, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.MOSSY_COBBLESTONE, false);
    }

    /**
     * On the centre row, every even offset gets a blackstone floor with lava above. A NORMAL room
     * gets five lava blocks at -4, -2, 0, 2 and 4.
     */
    private void decorateShatteredForge(World world, Location center, int y, int half) {
        for (int x = -half + 2; x <= half - 2; x++) {
            if (Math.abs(x) % 2 == 0) {
                world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ()).setType(Material.BLACKSTONE, false);
                world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ()).setType(Material.LAVA, false);
            }
        }
        world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ() + 2).setType(Material.ANVIL, false);
        world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ() - 2).setType(Material.CHIPPED_ANVIL, false);
    }

    /**
     * Twelve random floor cells become bone blocks; a skeleton skull sits at the centre.
     */
    private void decorateBonePit(World world, Location center, int y, int half) {
        for (int i = 0; i < 12; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.BONE_BLOCK, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SKELETON_SKULL, false);
    }

    /**
     * Soul lanterns at y + 2 along the inner rows next to the north and south walls, every 2
     * blocks.
     */
    private void decorateSpectralGallery(World world, Location center, int y, int half) {
        for (int side = -half + 2; side <= half - 2; side += 2) {
            world.getBlockAt(center.getBlockX() + side, y + 2, center.getBlockZ() + half - 1).setType(Material.SOUL_LANTERN, false);
            world.getBlockAt(center.getBlockX() + side, y + 2, center.getBlockZ() - half + 1).setType(Material.SOUL_LANTERN, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.BLUE_STAINED_GLASS, false);
    }

    /**
     * Radius is clamped from half - 2 into 2..4, so 4 in a NORMAL room: 24 points at 15° of
     * crimson nylium, with roots above where free.
     */
    private void decorateBloodSanctum(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(4, half - 2));
        for (int angle = 0; angle < 360; angle += 15) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.CRIMSON_NYLIUM, false);
            Block up = world.getBlockAt(x, y + 1, z);
            if (up.getType() == Material.AIR || up.isPassable()) {
                up.setType(Material.CRIMSON_ROOTS, false);
            }
        }
    }

    /**
     * Sixteen random floor cells become packed ice with a snow layer above where free.
     */
    private void decorateFrozenVault(World world, Location center, int y, int half) {
        for (int i = 0; i < 16; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.PACKED_ICE, false);
            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                top.setType(Material.SNOW, false);
            }
        }
    }

    /**
     * Two five-block magma rows two blocks north and south of centre, with a lava cauldron and a
     * soul campfire beside the centre.
     */
    private void decorateInfernalFoundry(World world, Location center, int y, int half) {
        for (int i = -2; i <= 2; i++) {
            world.getBlockAt(center.getBlockX() + i, y, center.getBlockZ() + 2).setType(Material.MAGMA_BLOCK, false);
            world.getBlockAt(center.getBlockX() + i, y, center.getBlockZ() - 2).setType(Material.MAGMA_BLOCK, false);
        }
        world.getBlockAt(center.getBlockX() - 1, y + 1, center.getBlockZ()).setType(Material.LAVA_CAULDRON, false);
        world.getBlockAt(center.getBlockX() + 1, y + 1, center.getBlockZ()).setType(Material.SOUL_CAMPFIRE, false);
    }

    /**
     * Fourteen random cells become sculk, with a vein at a random height 1..3 above in the same
     * column where free.
     */
    private void decorateEchoHall(World world, Location center, int y, int half) {
        for (int i = 0; i < 14; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.SCULK, false);
            Block wall = world.getBlockAt(x, y + randomBetween(1, 3), z);
            if (wall.getType() == Material.AIR || wall.isPassable()) {
                wall.setType(Material.SCULK_VEIN, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SCULK_SENSOR, false);
    }

    /**
     * Bookshelves two blocks either side of centre, every 3 blocks along z.
     */
    private void decorateCursedLibrary(World world, Location center, int y, int half) {
        for (int z = -half + 2; z <= half - 2; z += 3) {
            world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ() + z).setType(Material.BOOKSHELF, false);
            world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ() + z).setType(Material.BOOKSHELF, false);
        }
    }

    /**
     * The 16 border cells of the 5×5 around the centre become obsidian, framing the enchanting
     * table.
     */
    private void decorateRitualChamber(World world, Location center, int y, int half) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                    world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(Material.OBSIDIAN, false);
                }
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.ENCHANTING_TABLE, false);
    }

    private void decorateChaosLaboratory(World world, Location center, int y, int half) {
        world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ()).setType(Material.BREWING_STAND, false);
        world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ()).setType(Material.CAULDRON, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() - 2).setType(Material.CAULDRON, false);
    }

    /**
     * Floor cells where |x| + |z| is a multiple of 3 become mossy cobblestone, giving diagonal
     * bands; moss carpet lies along the centre row every 3 blocks.
     */
    private void decorateMossyCatacomb(World world, Location center, int y, int half) {
        for (int x = -half + 2; x <= half - 2; x++) {
            for (int z = -half + 2; z <= half - 2; z++) {
                if ((Math.abs(x) + Math.abs(z)) % 3 == 0) {
                    world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(Material.MOSSY_COBBLESTONE, false);
                }
            }
        }
        for (int i = -half + 2; i <= half - 2; i += 3) {
            world.getBlockAt(center.getBlockX() + i, y + 1, center.getBlockZ()).setType(Material.MOSS_CARPET, false);
        }
    }

    /**
     * Radius is clamped from half - 2 into 2..4: 18 points at 20°, each blackstone with a soul
     * torch.
     */
    private void decorateEmberSanctuary(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(4, half - 2));
        for (int angle = 0; angle < 360; angle += 20) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.BLACKSTONE, false);
            world.getBlockAt(x, y + 1, z).setType(Material.SOUL_TORCH, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.CAMPFIRE, false);
    }

    /**
     * Berry bushes fill the rows and columns at offsets that are multiples of 3 (0 and ±3 in a
     * NORMAL room), leaving 2×2 pockets between them. The centre, where two lines cross, is
     * cleared to air.
     */
    private void decorateThornLabyrinth(World world, Location center, int y, int half) {
        for (int x = -half + 2; x <= half - 2; x++) {
            for (int z = -half + 2; z <= half - 2; z++) {
                if (Math.abs(x) % 3 != 0 && Math.abs(z) % 3 != 0) {
                    continue;
                }
                Block top = world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ() + z);
                if (top.getType() == Material.AIR || top.isPassable()) {
                    top.setType(Material.SWEET_BERRY_BUSH, false);
                }
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.AIR, false);
    }

    /**
     * Bookshelves two blocks either side of centre every 2 along z, with a cauldron on the centre
     * column where z is a multiple of 4. With half 7 every z is odd, so none is placed. With half
     * 10 they fall at -8, -4, 0, 4 and 8, and the lectern then takes 0.
     */
    private void decorateDrownedArchive(World world, Location center, int y, int half) {
        for (int z = -half + 2; z <= half - 2; z += 2) {
            world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ() + z).setType(Material.BOOKSHELF, false);
            world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ() + z).setType(Material.BOOKSHELF, false);
            if (z % 4 == 0) {
                world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + z).setType(Material.WATER_CAULDRON, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.LECTERN, false);
    }

    /**
     * Tinted glass rows along the inner cells next to the north and south walls, with an amethyst
     * block at the centre.
     */
    private void decorateMirrorGallery(World world, Location center, int y, int half) {
        for (int x = -half + 2; x <= half - 2; x++) {
            world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ() - half + 1).setType(Material.TINTED_GLASS, false);
            world.getBlockAt(center.getBlockX() + x, y + 1, center.getBlockZ() + half - 1).setType(Material.TINTED_GLASS, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.AMETHYST_BLOCK, false);
    }

    /**
     * Twenty random basalt floor cells; every fourth one (i = 0, 4, 8, 12, 16) gets soul fire
     * above it where free.
     */
    private void decorateAshenOssuary(World world, Location center, int y, int half) {
        for (int i = 0; i < 20; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(Material.BASALT, false);
            if (i % 4 == 0) {
                Block top = world.getBlockAt(x, y + 1, z);
                if (top.getType() == Material.AIR || top.isPassable()) {
                    top.setType(Material.SOUL_FIRE, false);
                }
            }
        }
    }

    /**
     * Three rings of 12 points, radius max(2, half - 2 × ring). A NORMAL room gets radii 5, 3 and
     * 2, the last raised from 1.
     */
    private void decorateClockworkVault(World world, Location center, int y, int half) {
        for (int ring = 1; ring <= 3; ring++) {
            int radius = Math.max(2, half - (ring * 2));
            for (int angle = 0; angle < 360; angle += 30) {
                double rad = Math.toRadians(angle);
                int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
                int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
                world.getBlockAt(x, y, z).setType(Material.CUT_COPPER, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.COPPER_BLOCK, false);
    }

    /**
     * Radius max(2, half - 3), 4 in a NORMAL room: a square border of crying obsidian, with sculk
     * on interior cells where |x| + |z| is even.
     */
    private void decorateAbyssalEngine(World world, Location center, int y, int half) {
        int radius = Math.max(2, half - 3);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) == radius) {
                    world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(Material.CRYING_OBSIDIAN, false);
                } else if ((Math.abs(x) + Math.abs(z)) % 2 == 0) {
                    world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(Material.SCULK, false);
                }
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.RESPAWN_ANCHOR, false);
    }

    /**
     * Radius max(3, half - 3), 4 in a NORMAL room: 30 points at 12°, with end rods at multiples of
     * 24°, so 15 rods. A beacon sits at the centre.
     */
    private void decorateCelestialMaw(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 3);
        for (int angle = 0; angle < 360; angle += 12) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.OBSIDIAN, false);
            if (angle % 24 == 0) {
                world.getBlockAt(x, y + 1, z).setType(Material.END_ROD, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.BEACON, false);
    }

    /**
     * Radius is clamped from half - 3 into 2..4. The border gets nether brick walls at y + 1;
     * inside, the floor is nether bricks, with lava cauldrons where |x| + |z| is even. The
     * smithing table then takes the centre cauldron's place.
     */
    private void decorateBloodforgeCistern(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(4, half - 3));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int wx = center.getBlockX() + x;
                int wz = center.getBlockZ() + z;
                if (Math.max(Math.abs(x), Math.abs(z)) == radius) {
                    world.getBlockAt(wx, y + 1, wz).setType(Material.NETHER_BRICK_WALL, false);
                } else {
                    world.getBlockAt(wx, y, wz).setType(Material.NETHER_BRICKS, false);
                    if ((Math.abs(x) + Math.abs(z)) % 2 == 0) {
                        world.getBlockAt(wx, y + 1, wz).setType(Material.LAVA_CAULDRON, false);
                    }
                }
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SMITHING_TABLE, false);
    }

    /**
     * Eight pillars at 45° steps on radius max(3, half - 3), each three blocks high under a soul
     * lantern at y + 4.
     */
    private void decorateLanternTomb(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 3);
        for (int angle = 0; angle < 360; angle += 45) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            for (int h = 1; h <= 3; h++) {
                world.getBlockAt(x, y + h, z).setType(Material.DEEPSLATE_BRICKS, false);
            }
            world.getBlockAt(x, y + 4, z).setType(Material.SOUL_LANTERN, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.CHISELED_STONE_BRICKS, false);
    }

    /**
     * Eighteen cells: the floor is 60% rooted dirt, else moss. Free cells above get carpet or
     * short grass, and hanging roots go at y + 4, under the ceiling.
     */
    private void decorateRootsSanctuary(World world, Location center, int y, int half) {
        for (int i = 0; i < 18; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(random.nextDouble() < 0.6D ? Material.ROOTED_DIRT : Material.MOSS_BLOCK, false);
            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                top.setType(random.nextDouble() < 0.5D ? Material.MOSS_CARPET : Material.SHORT_GRASS, false);
            }
            Block hanging = world.getBlockAt(x, y + 4, z);
            if (hanging.getType() == Material.AIR || hanging.isPassable()) {
                hanging.setType(Material.HANGING_ROOTS, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.GLOW_BERRIES, false);
    }

    /**
     * The square border of radius clamp(half - 3, 2..4) becomes polished andesite, with workshop
     * blocks two cells from centre on each axis.
     */
    private void decorateGolemWorkshop(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(4, half - 3));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (Math.abs(x) == radius || Math.abs(z) == radius) {
                    world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(Material.POLISHED_ANDESITE, false);
                }
            }
        }
        world.getBlockAt(center.getBlockX() - 2, y + 1, center.getBlockZ()).setType(Material.IRON_BLOCK, false);
        world.getBlockAt(center.getBlockX() + 2, y + 1, center.getBlockZ()).setType(Material.IRON_BLOCK, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() - 2).setType(Material.ANVIL, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + 2).setType(Material.SMITHING_TABLE, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.CARVED_PUMPKIN, false);
    }

    /**
     * Twenty cells: the floor is 60% moss, else mud bricks. Azalea, flowering azalea or fern go
     * above in thirds, and vines or glow lichen 50/50 at y + 4.
     */
    private void decorateHangingGardens(World world, Location center, int y, int half) {
        for (int i = 0; i < 20; i++) {
            int x = center.getBlockX() + randomBetween(-half + 2, half - 2);
            int z = center.getBlockZ() + randomBetween(-half + 2, half - 2);
            world.getBlockAt(x, y, z).setType(random.nextDouble() < 0.6D ? Material.MOSS_BLOCK : Material.MUD_BRICKS, false);
            Block plant = world.getBlockAt(x, y + 1, z);
            if (plant.getType() == Material.AIR || plant.isPassable()) {
                double roll = random.nextDouble();
                if (roll < 0.33D) {
                    plant.setType(Material.AZALEA, false);
                } else if (roll < 0.66D) {
                    plant.setType(Material.FLOWERING_AZALEA, false);
                } else {
                    plant.setType(Material.FERN, false);
                }
            }
            Block roof = world.getBlockAt(x, y + 4, z);
            if (roof.getType() == Material.AIR || roof.isPassable()) {
                roof.setType(random.nextDouble() < 0.5D ? Material.VINE : Material.GLOW_LICHEN, false);
            }
        }
    }

    /**
     * Twelve blackstone points at 30°; every 60° also gets crying obsidian above, six in all.
     */
    private void decorateVoidChapel(World world, Location center, int y, int half) {
        int radius = Math.max(2, Math.min(4, half - 3));
        for (int angle = 0; angle < 360; angle += 30) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.BLACKSTONE, false);
            if (angle % 60 == 0) {
                world.getBlockAt(x, y + 1, z).setType(Material.CRYING_OBSIDIAN, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.LODESTONE, false);
        world.getBlockAt(center.getBlockX() - 1, y + 1, center.getBlockZ()).setType(Material.CANDLE, false);
        world.getBlockAt(center.getBlockX() + 1, y + 1, center.getBlockZ()).setType(Material.CANDLE, false);
    }

    /**
     * Bookshelves three blocks west and chiseled bookshelves three east of centre, every 2 along
     * z, with a five-block magma row across the centre.
     */
    private void decorateEmberArchive(World world, Location center, int y, int half) {
        for (int z = -half + 2; z <= half - 2; z += 2) {
            world.getBlockAt(center.getBlockX() - 3, y + 1, center.getBlockZ() + z).setType(Material.BOOKSHELF, false);
            world.getBlockAt(center.getBlockX() + 3, y + 1, center.getBlockZ() + z).setType(Material.CHISELED_BOOKSHELF, false);
        }
        for (int x = -2; x <= 2; x++) {
            world.getBlockAt(center.getBlockX() + x, y, center.getBlockZ()).setType(Material.MAGMA_BLOCK, false);
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() - 2).setType(Material.LECTERN, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + 2).setType(Material.SOUL_CAMPFIRE, false);
    }

    /**
     * Eighteen packed-ice points at 20°; multiples of 40° get blue glass above, nine in all.
     */
    private void decorateFrigidObservatory(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 4);
        for (int angle = 0; angle < 360; angle += 20) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.PACKED_ICE, false);
            if (angle % 40 == 0) {
                world.getBlockAt(x, y + 1, z).setType(Material.BLUE_STAINED_GLASS, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.SNOW_BLOCK, false);
    }

    /**
     * Cut copper arms three blocks each way from centre, ending in lightning rods, with a redstone
     * lamp at the centre.
     */
    private void decorateThunderFoundry(World world, Location center, int y, int half) {
        for (int i = -3; i <= 3; i++) {
            world.getBlockAt(center.getBlockX() + i, y, center.getBlockZ()).setType(Material.CUT_COPPER, false);
            world.getBlockAt(center.getBlockX(), y, center.getBlockZ() + i).setType(Material.CUT_COPPER, false);
        }
        world.getBlockAt(center.getBlockX() - 3, y + 1, center.getBlockZ()).setType(Material.LIGHTNING_ROD, false);
        world.getBlockAt(center.getBlockX() + 3, y + 1, center.getBlockZ()).setType(Material.LIGHTNING_ROD, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() - 3).setType(Material.LIGHTNING_ROD, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ() + 3).setType(Material.LIGHTNING_ROD, false);
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.REDSTONE_LAMP, false);
    }

    /**
     * Twenty end stone points at 18°, with end rods at multiples of 36°, ten in all. Eight
     * amethyst clusters are then scattered inside the circle where free.
     */
    private void decorateAstralCrypt(World world, Location center, int y, int half) {
        int radius = Math.max(3, half - 4);
        for (int angle = 0; angle < 360; angle += 18) {
            double rad = Math.toRadians(angle);
            int x = center.getBlockX() + (int) Math.round(Math.cos(rad) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(rad) * radius);
            world.getBlockAt(x, y, z).setType(Material.END_STONE_BRICKS, false);
            if (angle % 36 == 0) {
                world.getBlockAt(x, y + 1, z).setType(Material.END_ROD, false);
            }
        }
        for (int i = 0; i < 8; i++) {
            int x = center.getBlockX() + randomBetween(-radius + 1, radius - 1);
            int z = center.getBlockZ() + randomBetween(-radius + 1, radius - 1);
            Block top = world.getBlockAt(x, y + 1, z);
            if (top.getType() == Material.AIR || top.isPassable()) {
                top.setType(Material.AMETHYST_CLUSTER, false);
            }
        }
        world.getBlockAt(center.getBlockX(), y + 1, center.getBlockZ()).setType(Material.PURPUR_BLOCK, false);
    }

    /**
     * A 5×3 blackstone platform, a three-high wall column behind the seat, a row of three stairs
     * in front and a skull at each back corner.
     */
    private void decorateHarbingerThrone(World world, Location center, int y, int half) {
        int baseX = center.getBlockX();
        int baseZ = center.getBlockZ();
        for (int x = -2; x <= 2; x++) {
            for (int z = -1; z <= 1; z++) {
                world.getBlockAt(baseX + x, y, baseZ + z).setType(Material.POLISHED_BLACKSTONE_BRICKS, false);
            }
        }
        world.getBlockAt(baseX, y + 1, baseZ - 1).setType(Material.POLISHED_BLACKSTONE_BRICK_WALL, false);
        world.getBlockAt(baseX, y + 2, baseZ - 1).setType(Material.POLISHED_BLACKSTONE_BRICK_WALL, false);
        world.getBlockAt(baseX, y + 3, baseZ - 1).setType(Material.POLISHED_BLACKSTONE_BRICK_WALL, false);
        world.getBlockAt(baseX, y + 1, baseZ).setType(Material.POLISHED_BLACKSTONE_STAIRS, false);
        world.getBlockAt(baseX - 1, y + 1, baseZ).setType(Material.POLISHED_BLACKSTONE_STAIRS, false);
        world.getBlockAt(baseX + 1, y + 1, baseZ).setType(Material.POLISHED_BLACKSTONE_STAIRS, false);
        world.getBlockAt(baseX - 2, y + 1, baseZ - 1).setType(Material.WITHER_SKELETON_SKULL, false);
        world.getBlockAt(baseX + 2, y + 1, baseZ - 1).setType(Material.WITHER_SKELETON_SKULL, false);
    }

    /**
     * A* on the unbounded 4-neighbour grid with unit step cost. The Manhattan heuristic never
     * overestimates there, so a returned path is a shortest one around the occupied cells. The
     * maxNodes cap is what ends the search when the goal cannot be reached quickly.
     */
    private List<GridPoint> findPathAStar(GridPoint start, GridPoint goal, Set<GridPoint> occupied, int maxNodes) {
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(PathNode::f));
        Map<GridPoint, PathNode> allNodes = new HashMap<>();
        Set<GridPoint> closed = new HashSet<>();

        PathNode startNode = new PathNode(start, null, 0D, heuristic(start, goal));
        open.add(startNode);
        allNodes.put(start, startNode);

        int explored = 0;
        while (!open.isEmpty() && explored < maxNodes) {
            explored++;
            PathNode current = open.poll();
            // The goal test happens when a node is polled, not when it is first seen, which keeps
            // the result shortest.
            if (current.point.equals(goal)) {
                return reconstruct(current);
            }

            closed.add(current.point);
            for (GridPoint neighbor : neighbors(current.point)) {
                if (closed.contains(neighbor)) {
                    continue;
                }
                // The goal may be occupied; every other occupied cell is a wall. The start is
                // already placed, so its own occupancy does not matter.
                if (!neighbor.equals(goal) && occupied.contains(neighbor)) {
                    continue;
                }

                double tentativeG = current.g + 1D;
                PathNode node = allNodes.get(neighbor);
                if (node == null) {
                    node = new PathNode(neighbor, current, tentativeG, heuristic(neighbor, goal));
                    allNodes.put(neighbor, node);
                    open.add(node);
                } else if (tentativeG < node.g) {
                    // PriorityQueue does not reorder after an element changes, so the node is
                    // removed and re-added around the g update.
                    open.remove(node);
                    node.g = tentativeG;
                    node.parent = current;
                    open.add(node);
                }
            }
        }

        // Returned when the open set runs dry or the node budget is spent; the caller treats null
        // as a failed attempt.
        return null;
    }

    /**
     * Manhattan distance, also used by the caller for the distance-from-start limit. Example:
     * (0,0) to (2,-3) gives 5.
     */
    private double heuristic(GridPoint a, GridPoint b) {
        return Math.abs(a.x - b.x) + Math.abs(a.z - b.z);
    }

    /**
     * East, west, south, north, in that order; the list is immutable.
     */
    private List<GridPoint> neighbors(GridPoint point) {
        return List.of(
                new GridPoint(point.x + 1, point.z),
                new GridPoint(point.x - 1, point.z),
                new GridPoint(point.x, point.z + 1),
                new GridPoint(point.x, point.z - 1)
        );
    }

    /**
     * Follows parent links back to the start and prepends each point, so the list runs start to
     * goal inclusive. Example: (0,0) to (2,1) gives four points.
     */
    private List<GridPoint> reconstruct(PathNode node) {
        LinkedList<GridPoint> path = new LinkedList<>();
        PathNode current = node;
        while (current != null) {
            path.addFirst(current.point);
            current = current.parent;
        }
        return path;
    }

    /**
     * Immutable per-tier settings built by loadTiers; the outer class reads the private fields
     * directly.
     */
    public static class TierDefinition {
        private final String name;
        private final int minRooms;
        private final int maxRooms;
        private final List<String> roomPool;
        private final int recommendedLevel;
        private final long timeLimitSeconds;

        public TierDefinition(String name, int minRooms, int maxRooms, List<String> roomPool, int recommendedLevel, long timeLimitSeconds) {
            this.name = name;
            this.minRooms = minRooms;
            this.maxRooms = maxRooms;
            this.roomPool = roomPool;
            this.recommendedLevel = recommendedLevel;
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public String getName() {
            return name;
        }

        public int getMinRooms() {
            return minRooms;
        }

        public int getMaxRooms() {
            return maxRooms;
        }

        /**
         * A read-only view over the stored list, so callers cannot change the pool generation
         * uses.
         */
        public List<String> getRoomPool() {
            return Collections.unmodifiableList(roomPool);
        }

        public int getRecommendedLevel() {
            return recommendedLevel;
        }

        public long getTimeLimitSeconds() {
            return timeLimitSeconds;
        }
    }

    /**
     * One search node. g is the steps from the start and can drop while the node waits in the open
     * queue; h is fixed at creation.
     */
    private static class PathNode {
        private final GridPoint point;
        private PathNode parent;
        private double g;
        private final double h;

        private PathNode(GridPoint point, PathNode parent, double g, double h) {
            this.point = point;
            this.parent = parent;
            this.g = g;
            this.h = h;
        }

        /**
         * The open queue orders by this value, so g must not change while the node is still
         * queued.
         */
        private double f() {
            return g + h;
        }
    }

    /**
     * Value-based grid cell used as the key of every layout map and set; two instances with the
     * same x and z are the same cell.
     */
    private static class GridPoint {
        private final int x;
        private final int z;

        private GridPoint(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GridPoint other)) {
                return false;
            }
            return this.x == other.x && this.z == other.z;
        }

        @Override
        public int hashCode() {
            // Different cells can share a hash, for example (0, 31) and (1, 0) both give 31;
            // equals tells them apart.
            return 31 * x + z;
        }
    }

}
