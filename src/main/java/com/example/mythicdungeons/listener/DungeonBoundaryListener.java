/*
 * Keeps players inside the generated layout of their dungeon instance. On each move that crosses a
 * block in the instance world, it builds or reuses cached bounds: one box per room, one per
 * corridor between east or south grid neighbours, and a padded global box around them all. A
 * destination outside the global box, outside every room and corridor box, or below a void
 * threshold sends the player to the nearest room safe point, or else to the instance start, after
 * a floor is placed and headroom cleared there. Bounds are cached per instance id and dropped when
 * their world unloads. Per-player cooldowns throttle the warning message and are cleared on quit.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.RoomCategory;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DungeonBoundaryListener implements Listener {

    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    /**
     * Cached bounds keyed by instance id. An entry is rebuilt when its world name or room
     * signature no longer matches, and removed when its world unloads.
     */
    private final Map<String, ContainmentData> containmentByInstance;
    /**
     * Per-player epoch-millisecond time before which no further warning is sent.
     */
    private final Map<UUID, Long> warnCooldowns;

    public DungeonBoundaryListener(JavaPlugin plugin, InstanceManager instanceManager) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.containmentByInstance = new ConcurrentHashMap<>();
        this.warnCooldowns = new ConcurrentHashMap<>();
    }

    /**
     * HIGHEST priority with ignoreCancelled means moves that earlier listeners cancelled are never
     * checked here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || to.getWorld() == null) {
            return;
        }
        // Moves inside one block, such as turning the head, skip every check, so the containment
        // work runs only when a block boundary is crossed.
        if (sameBlock(from, to)) {
            return;
        }

        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        if (instance == null || instance.getWorld() == null) {
            return;
        }
        // A player whose instance lives in a different world than the destination is left alone.
        if (!instance.getWorld().equals(to.getWorld())) {
            return;
        }
        if (!plugin.getConfig().getBoolean("dungeonGeneration.containmentEnabled", true)) {
            return;
        }

        // Reuse the cached bounds unless the world or the room layout has changed
        ContainmentData containment = containmentByInstance.compute(instance.getInstanceId(), (instanceId, current) -> {
            if (current != null
                    && current.worldName.equals(instance.getWorld().getName())
                    && current.roomSignature == signature(instance.getRooms())) {
                return current;
            }
            return buildContainment(instance);
        });
        // Null only when the instance has neither a usable room nor a usable start location.
        if (containment == null) {
            return;
        }

        // Example: world min height -64, lowest room floor 40, configured threshold 8 gives
        // max(-60, 32) = 32, so landing at y 31 counts as too low. A configured threshold below 4
        // is raised to 4.
        int lowThreshold = Math.max(
                instance.getWorld().getMinHeight() + 4,
                containment.minRoomFloorY - Math.max(4, plugin.getConfig().getInt("dungeonGeneration.containmentVoidThreshold", 8))
        );
        boolean tooLow = to.getBlockY() < lowThreshold;
        boolean insideGlobal = containment.globalBounds.contains(to);
        boolean insidePlayable = containment.insidePlayable(to);
        // The global check only adds anything where clamping to world height has trimmed the
        // global box below a room or corridor box, because in X and Z the global box already
        // encloses every playable box with padding.
        if (insideGlobal && insidePlayable && !tooLow) {
            return;
        }

        // The instance start is used only when the cache holds no safe points at all.
        Location safe = containment.findNearestSafe(to);
        if (safe == null) {
            safe = instance.getStartLocation();
        }
        if (safe == null || safe.getWorld() == null) {
            return;
        }

        // ensureSafeLocation may change blocks at the target. Zeroing velocity and fall distance
        // stops momentum or a pending fall from carrying over into the teleport.
        player.teleport(ensureSafeLocation(safe));
        player.setVelocity(player.getVelocity().zero());
        player.setFallDistance(0F);

        // The delay has a floor of 800 ms and defaults to 2200 ms. Example: a warning at t=10000
        // blocks further warnings until t=12200, and teleports in between happen silently.
        long now = System.currentTimeMillis();
        long warnDelay = Math.max(800L, plugin.getConfig().getLong("dungeonGeneration.containmentWarnCooldownMs", 2200L));
        long nextWarn = warnCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now >= nextWarn) {
            player.sendMessage(ChatColor.RED + "You cannot leave the dungeon path. Returned to a safe room.");
            warnCooldowns.put(player.getUniqueId(), now + warnDelay);
        }
    }

    /**
     * Only the warning cooldown is cleared here. Cached containment belongs to the instance, not
     * to the player, so it stays.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        warnCooldowns.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        String worldName = event.getWorld().getName();
        // Without this step, a world reloaded under the same name would pass the name check in
        // onMove and reuse stale bounds.
        containmentByInstance.entrySet().removeIf(entry -> entry.getValue().worldName.equals(worldName));
    }

    /**
     * Works in two passes over the rooms. The first builds room boxes, safe points and a grid
     * index. The second needs that complete index to find neighbours and add corridor boxes. Every
     * box also widens the running min/max extents that the global box is built from.
     */
    private ContainmentData buildContainment(DungeonInstance instance) {
        World world = instance.getWorld();
        if (world == null) {
            return null;
        }

        // Config values are clamped: room and corridor padding to at least 0, vertical padding to
        // at least 6, and corridor half width to at least 1.
        int roomPadding = Math.max(0, plugin.getConfig().getInt("dungeonGeneration.containmentRoomPadding", 2));
        int corridorPadding = Math.max(0, plugin.getConfig().getInt("dungeonGeneration.containmentCorridorPadding", 1));
        int verticalPadding = Math.max(6, plugin.getConfig().getInt("dungeonGeneration.containmentVerticalPadding", 12));
        int corridorHalfWidth = Math.max(1, plugin.getConfig().getInt("dungeonGeneration.corridorHalfWidth", 1));

        List<DungeonRoom> rooms = instance.getRooms();
        ArrayList<Box> roomBounds = new ArrayList<>();
        ArrayList<Box> corridorBounds = new ArrayList<>();
        ArrayList<Location> safePoints = new ArrayList<>();
        HashMap<String, DungeonRoom> byGrid = new HashMap<>();

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minFloorY = Integer.MAX_VALUE;

        for (DungeonRoom room : rooms) {
            Location center = room.getWorldLocation();
            if (center == null || center.getWorld() == null || !center.getWorld().equals(world)) {
                continue;
            }
            // Example: a normal room centred at x=100 with padding 2 gets half 9, so X runs
            // 91..109. Its floor is the block below the centre, and Y runs from 3 below the floor
            // to verticalPadding above it.
            int half = roomHalf(room) + roomPadding;
            int floorY = center.getBlockY() - 1;
            int localMinY = floorY - 3;
            int localMaxY = floorY + verticalPadding;

            Box box = new Box(
                    center.getBlockX() - half,
                    center.getBlockX() + half,
                    localMinY,
                    localMaxY,
                    center.getBlockZ() - half,
                    center.getBlockZ() + half
            );
            roomBounds.add(box);
            // The safe point sits over the room centre, 1.1 above the floor block's y, so the
            // player stands on the floor.
            safePoints.add(new Location(
                    world,
                    center.getBlockX() + 0.5D,
                    floorY + 1.1D,
                    center.getBlockZ() + 0.5D,
                    center.getYaw(),
                    center.getPitch()
            ));

            minX = Math.min(minX, box.minX);
            maxX = Math.max(maxX, box.maxX);
            minZ = Math.min(minZ, box.minZ);
            maxZ = Math.max(maxZ, box.maxZ);
            minY = Math.min(minY, box.minY);
            maxY = Math.max(maxY, box.maxY);
            minFloorY = Math.min(minFloorY, floorY);
            // Rooms sharing grid coordinates overwrite each other here, so corridor lookups see
            // only the last such room.
            byGrid.put(room.getGridX() + ":" + room.getGridZ(), room);
        }

        // Corridors connect each room to its east and south grid neighbours
        for (DungeonRoom room : rooms) {
            Location center = room.getWorldLocation();
            if (center == null || center.getWorld() == null || !center.getWorld().equals(world)) {
                continue;
            }
            DungeonRoom east = byGrid.get((room.getGridX() + 1) + ":" + room.getGridZ());
            if (east != null) {
                Box eastBox = buildCorridorBox(room, east, true, corridorHalfWidth, corridorPadding, verticalPadding);
                if (eastBox != null) {
                    corridorBounds.add(eastBox);
                    minX = Math.min(minX, eastBox.minX);
                    maxX = Math.max(maxX, eastBox.maxX);
                    minZ = Math.min(minZ, eastBox.minZ);
                    maxZ = Math.max(maxZ, eastBox.maxZ);
                    minY = Math.min(minY, eastBox.minY);
                    maxY = Math.max(maxY, eastBox.maxY);
                }
            }
            DungeonRoom south = byGrid.get(room.getGridX() + ":" + (room.getGridZ() + 1));
            if (south != null) {
                Box southBox = buildCorridorBox(room, south, false, corridorHalfWidth, corridorPadding, verticalPadding);
                if (southBox != null) {
                    corridorBounds.add(southBox);
                    minX = Math.min(minX, southBox.minX);
                    maxX = Math.max(maxX, southBox.maxX);
                    minZ = Math.min(minZ, southBox.minZ);
                    maxZ = Math.max(maxZ, southBox.maxZ);
                    minY = Math.min(minY, southBox.minY);
                    maxY = Math.max(maxY, southBox.maxY);
                }
            }
        }

        // Without usable rooms, fall back to a small area around the start location
        if (safePoints.isEmpty()) {
            // The fallback area spans ±8 blocks around the start in X and Z, and from 6 below to 8
            // above it in Y.
            Location start = instance.getStartLocation();
            if (start != null && start.getWorld() != null) {
                safePoints.add(start.clone());
                minFloorY = start.getBlockY() - 1;
                minX = Math.min(minX, start.getBlockX() - 8);
                maxX = Math.max(maxX, start.getBlockX() + 8);
                minZ = Math.min(minZ, start.getBlockZ() - 8);
                maxZ = Math.max(maxZ, start.getBlockZ() + 8);
                minY = Math.min(minY, start.getBlockY() - 6);
                maxY = Math.max(maxY, start.getBlockY() + 8);
            }
        }

        // Either loop that sets minX also sets minZ. Both still being MAX_VALUE means no room and
        // no start location contributed any bounds.
        if (minX == Integer.MAX_VALUE || minZ == Integer.MAX_VALUE) {
            return null;
        }

        // Global padding has a floor of 3. Its Y range adds 4 beyond the playable extents, clamped
        // to 2 above the world minimum and 1 below the world maximum.
        int globalPadding = Math.max(3, plugin.getConfig().getInt("dungeonGeneration.containmentGlobalPadding", 4));
        Box global = new Box(
                minX - globalPadding,
                maxX + globalPadding,
                Math.max(world.getMinHeight() + 2, minY - 4),
                Math.min(world.getMaxHeight() - 1, maxY + 4),
                minZ - globalPadding,
                maxZ + globalPadding
        );
        return new ContainmentData(
                instance.getInstanceId(),
                world.getName(),
                signature(rooms),
                global,
                roomBounds,
                corridorBounds,
                safePoints,
                minFloorY == Integer.MAX_VALUE ? world.getMinHeight() + 8 : minFloorY
        );
    }

    /**
     * Returns a box covering the gap between the two rooms' unpadded edges along the chosen axis.
     * Its cross-axis width is centred on the first room's coordinate. The result is null when
     * either centre is missing or the two centres are in different worlds.
     */
    private Box buildCorridorBox(
            DungeonRoom first,
            DungeonRoom second,
            boolean alongX,
            int corridorHalfWidth,
            int corridorPadding,
            int verticalPadding
    ) {
        Location firstCenter = first.getWorldLocation();
        Location secondCenter = second.getWorldLocation();
        if (firstCenter == null || secondCenter == null || firstCenter.getWorld() == null || secondCenter.getWorld() == null || !firstCenter.getWorld().equals(secondCenter.getWorld())) {
            return null;
        }

        int x1 = firstCenter.getBlockX();
        int z1 = firstCenter.getBlockZ();
        int y1 = firstCenter.getBlockY() - 1;
        int x2 = secondCenter.getBlockX();
        int z2 = secondCenter.getBlockZ();
        int y2 = secondCenter.getBlockY() - 1;

        int firstHalf = roomHalf(first);
        int secondHalf = roomHalf(second);
        int minY = Math.min(y1, y2) - 2;
        // Example: with verticalPadding 12, the box reaches 10 above the higher floor and 2 below
        // the lower one.
        int maxY = Math.max(y1, y2) + Math.max(6, verticalPadding - 2);

        // The corridor spans the gap between the two room edges
        if (alongX) {
            // Example along X: centres x 100 and 130, both normal rooms (half 7), give edges 107
            // and 123. Padding 1 makes X 106..124, and with z1=50 and half width 1, Z becomes
            // 48..52.
            int direction = Integer.compare(x2, x1);
            int from = x1 + direction * firstHalf;
            int to = x2 - direction * secondHalf;
            int minX = Math.min(from, to) - corridorPadding;
            int maxX = Math.max(from, to) + corridorPadding;
            int minZ = z1 - corridorHalfWidth - corridorPadding;
            int maxZ = z1 + corridorHalfWidth + corridorPadding;
            return new Box(minX, maxX, minY, maxY, minZ, maxZ);
        }

        // Same derivation as the X case, with the axes swapped.
        int direction = Integer.compare(z2, z1);
        int from = z1 + direction * firstHalf;
        int to = z2 - direction * secondHalf;
        int minZ = Math.min(from, to) - corridorPadding;
        int maxZ = Math.max(from, to) + corridorPadding;
        int minX = x1 - corridorHalfWidth - corridorPadding;
        int maxX = x1 + corridorHalfWidth + corridorPadding;
        return new Box(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Half-extent by category: BOSS 10, CORRIDOR 4, any other 7. It feeds room boxes, corridor
     * endpoints and the layout signature.
     */
    private int roomHalf(DungeonRoom room) {
        RoomCategory category = room.getCategory();
        if (category == RoomCategory.BOSS) {
            return 10;
        }
        if (category == RoomCategory.CORRIDOR) {
            return 4;
        }
        return 7;
    }

    // Hash of the room layout, used to detect when cached bounds are stale
    private int signature(List<DungeonRoom> rooms) {
        // A 31-multiplier accumulation over grid position, floor level and half size, in list
        // order. A room moved in world coordinates without any of these changing keeps the same
        // signature, so the cached bounds are reused.
        int hash = 17;
        if (rooms == null) {
            return hash;
        }
        for (DungeonRoom room : rooms) {
            if (room == null) {
                continue;
            }
            hash = 31 * hash + room.getGridX();
            hash = 31 * hash + room.getGridZ();
            hash = 31 * hash + room.getFloorLevel();
            hash = 31 * hash + roomHalf(room);
        }
        return hash;
    }

    // Places a floor block below and clears head room so the target spot can be stood on
    private Location ensureSafeLocation(Location source) {
        Location safe = source.clone();
        World world = safe.getWorld();
        if (world == null) {
            return safe;
        }

        int x = safe.getBlockX();
        int y = safe.getBlockY();
        int z = safe.getBlockZ();

        // A floor block is placed only when the block below is not solid. Passing false to setType
        // applies the change without physics updates.
        if (!world.getBlockAt(x, y - 1, z).getType().isSolid()) {
            world.getBlockAt(x, y - 1, z).setType(Material.DEEPSLATE_BRICKS, false);
        }
        if (!world.getBlockAt(x, y, z).isPassable()) {
            world.getBlockAt(x, y, z).setType(Material.AIR, false);
        }
        if (!world.getBlockAt(x, y + 1, z).isPassable()) {
            world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
        }
        // The returned spot is centred on the block, 0.1 above its base, and keeps the source's
        // yaw and pitch.
        return new Location(world, x + 0.5D, y + 0.1D, z + 0.5D, safe.getYaw(), safe.getPitch());
    }

    /**
     * Returns false for nulls or different worlds, so such moves continue on to the containment
     * checks instead of being skipped.
     */
    private boolean sameBlock(Location from, Location to) {
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return false;
        }
        if (!from.getWorld().equals(to.getWorld())) {
            return false;
        }
        return from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ();
    }

    /**
     * Snapshot of one instance's bounds, built by buildContainment and replaced whole rather than
     * edited in place.
     */
    private static class ContainmentData {
        private final String instanceId;
        private final String worldName;
        private final int roomSignature;
        private final Box globalBounds;
        private final List<Box> roomBounds;
        private final List<Box> corridorBounds;
        private final List<Location> safePoints;
        /**
         * Lowest room floor Y, or the block below the start in the fallback case. onMove derives
         * its void threshold from this.
         */
        private final int minRoomFloorY;

        private ContainmentData(
                String instanceId,
                String worldName,
                int roomSignature,
                Box globalBounds,
                List<Box> roomBounds,
                List<Box> corridorBounds,
                List<Location> safePoints,
                int minRoomFloorY
        ) {
            this.instanceId = instanceId;
            this.worldName = worldName;
            this.roomSignature = roomSignature;
            this.globalBounds = globalBounds;
            this.roomBounds = roomBounds;
            this.corridorBounds = corridorBounds;
            this.safePoints = safePoints;
            this.minRoomFloorY = minRoomFloorY;
        }

        /**
         * True when the location lies in any room box or corridor box.
         */
        private boolean insidePlayable(Location location) {
            if (location == null) {
                return false;
            }
            for (Box box : roomBounds) {
                if (box.contains(location)) {
                    return true;
                }
            }
            for (Box box : corridorBounds) {
                if (box.contains(location)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns a copy, so the caller's changes never touch the cached points. It falls back to
         * the first safe point when the origin has no world or no point shares its world. Squared
         * distance is enough for picking the minimum.
         */
        private Location findNearestSafe(Location from) {
            if (from == null || from.getWorld() == null || safePoints.isEmpty()) {
                return safePoints.isEmpty() ? null : safePoints.get(0).clone();
            }
            Location best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Location safePoint : safePoints) {
                if (safePoint == null || safePoint.getWorld() == null || !safePoint.getWorld().equals(from.getWorld())) {
                    continue;
                }
                double distance = safePoint.distanceSquared(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = safePoint;
                }
            }
            return best == null ? safePoints.get(0).clone() : best.clone();
        }
    }

    /**
     * Axis-aligned box with inclusive integer block bounds on every axis.
     */
    private static class Box {
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;

        private Box(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        /**
         * Compares block coordinates, so fractional positions are floored first. For example,
         * x=-0.5 falls in block -1.
         */
        private boolean contains(Location location) {
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }
}
