/*
 * Controls chests that players open inside dungeon instances. When a player in an instance
 * right-clicks a chest or trapped chest, the code finds the room the chest belongs to. It blocks
 * opening while live tagged room monsters remain in that room. On the first successful open it
 * clears the chest and fills it with loot scaled by room category and instance tier. A set of
 * location keys makes sure loot is rolled only once per chest, and a world's keys are dropped when
 * that world unloads. Room membership is matched through the "md_room_key" metadata on blocks and
 * monsters, and room mobs are marked with "md_room_mob".
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.RoomCategory;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public class DungeonChestListener implements Listener {

    private final InstanceManager instanceManager;
    private final LootManager lootManager;
    /**
     * Holds the chests whose loot has already been rolled. Entries are removed only when their
     * world unloads; otherwise the set grows with each distinct chest that is prepared.
     */
    private final Set<String> preparedChests;

    public DungeonChestListener(InstanceManager instanceManager, LootManager lootManager) {
        this.instanceManager = instanceManager;
        this.lootManager = lootManager;
        this.preparedChests = new HashSet<>();
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, and ignoreCancelled skips clicks that
     * those handlers have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST)) {
            return;
        }

        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // A player outside any instance gets ordinary chest behaviour, because the event is left
        // untouched.
        if (instance == null) {
            return;
        }

        // Key format "world:x:y:z", prefix-matched on world unload. Both halves of a double chest
        // share one inventory, so both take the key of its left half.
        BlockState state = block.getState();
        Block keyBlock = block;
        // A single chest's inventory holder is the Chest itself, so keyBlock stays as the clicked
        // block; only a double chest's holder passes this test.
        if (state instanceof Chest clicked && clicked.getInventory().getHolder() instanceof DoubleChest doubleChest
                && doubleChest.getLeftSide() instanceof Chest leftSide) {
            keyBlock = leftSide.getBlock();
        }
        String chestKey = keyBlock.getWorld().getName() + ":" + keyBlock.getX() + ":" + keyBlock.getY() + ":" + keyBlock.getZ();
        // The room key and room come from the clicked block itself, not from the key block,
        // because metadata is stored per block.
        String roomKey = readRoomKey(block);
        DungeonRoom chestRoom = findChestRoom(instance, block);
        // This check runs on every click, even after preparation, so an already-filled chest locks
        // again whenever matching live monsters are in range.
        if (hasAliveRoomMonsters(instance, chestRoom, roomKey, block)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Clear all enemies in this room before opening the chest.");
            return;
        }

        if (!preparedChests.contains(chestKey)) {
            // A non-chest state returns before the key is recorded, so the next click tries
            // preparation again.
            if (!(state instanceof Chest)) {
                return;
            }
            Chest chest = (Chest) state;
            prepareChestLoot(chest, player, instance, chestRoom);
            // The key is recorded only after loot is placed, and both halves share it, so opening
            // the other half of a double chest never rerolls.
            preparedChests.add(chestKey);
            player.sendMessage(ChatColor.GREEN + "Treasure unlocked. Open the chest and take the loot.");
            player.playSound(block.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.5f);
            player.playSound(block.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1.0f, 0.5f);
            block.getWorld().spawnParticle(
                    Particle.TOTEM,
                    block.getLocation().add(0.5D, 1.0D, 0.5D),
                    30,
                    0.3D,
                    0.3D,
                    0.3D,
                    0.1D
            );
        }
        // Leaves the interaction un-cancelled so the chest opens and shows its contents.
        event.setCancelled(false);
    }

    /**
     * The colon in the prefix stops unloading "dungeon1" from also clearing keys of "dungeon10".
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        String prefix = event.getWorld().getName() + ":";
        preparedChests.removeIf(entry -> entry.startsWith(prefix));
    }

    /**
     * Replaces whatever the chest held with freshly rolled loot. Items that don't fit are dropped
     * above the chest. Two fallbacks make sure the chest doesn't end up empty.
     */
    private void prepareChestLoot(Chest chest, Player player, DungeonInstance instance, DungeonRoom destinationRoom) {
        Inventory inv = chest.getInventory();
        inv.clear();
        int rolls = getChestRolls(destinationRoom, instance);
        List<ItemStack> drops = lootManager.createRoomChestLoot(player.getUniqueId(), instance.getTier(), rolls);
        int placed = 0;
        for (ItemStack item : drops) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // addItem returns the parts that did not fit, so an empty map means the whole stack
            // went in; a partly placed stack does not count toward placed.
            Map<Integer, ItemStack> leftovers = inv.addItem(item);
            if (leftovers.isEmpty()) {
                placed++;
                continue;
            }
            for (ItemStack leftover : leftovers.values()) {
                chest.getWorld().dropItemNaturally(chest.getLocation().add(0.5D, 1.0D, 0.5D), leftover);
            }
        }

        // Because placed counts only fully fitted stacks, this extra two-roll batch also runs when
        // every drop was only partly placed, even though the chest already holds items.
        if (placed <= 0 || isInventoryEmpty(inv)) {
            List<ItemStack> emergencyDrops = lootManager.createRoomChestLoot(player.getUniqueId(), instance.getTier(), 2);
            for (ItemStack item : emergencyDrops) {
                if (item == null || item.getType() == Material.AIR) {
                    continue;
                }
                inv.addItem(item);
            }
        }

        if (isInventoryEmpty(inv)) {
            // The amounts scale with tier level. Level 3 gives max(2,3)=3 emeralds and max(4,6)=6
            // gold ingots; level 1 gives 2 emeralds and 4 gold.
            inv.addItem(new ItemStack(Material.EMERALD, Math.max(2, instance.getTier().getLevel())));
            inv.addItem(new ItemStack(Material.GOLD_INGOT, Math.max(4, instance.getTier().getLevel() * 2)));
        }
        // Forces the state update without applying physics.
        chest.update(true, false);
    }

    /**
     * The roll count comes from the room category base, plus 1 for tier level 4 or higher (except
     * in corridors), plus the instance's extra rolls, clamped to 1..9. For example, a TREASURE
     * room at level 4 with 2 extra rolls gives 3+1+2=6. A null room returns 1 with no bonuses.
     */
    private int getChestRolls(DungeonRoom room, DungeonInstance instance) {
        if (room == null) {
            return 1;
        }
        int rolls;
        switch (room.getCategory()) {
            case TREASURE:
                rolls = 3;
                break;
            case NORMAL:
            case TRAP:
                rolls = 2;
                break;
            case START:
            case CORRIDOR:
            case BOSS:
            default:
                rolls = 1;
                break;
        }
        if (instance != null && instance.getTier() != null && instance.getTier().getLevel() >= 4
                && room.getCategory() != RoomCategory.CORRIDOR) {
            rolls++;
        }
        if (instance != null) {
            rolls += instance.getExtraChestRolls();
        }
        return Math.max(1, Math.min(9, rolls));
    }

    /**
     * Prefers the closest room whose bounds contain the chest, meaning within half+1 blocks
     * horizontally and 8 vertically. Otherwise it falls back to the closest room in the same
     * world. It returns null only when no room in that world has a location. The score is the
     * horizontal distance dx+dz plus a quarter of the height difference. For example, a chest at
     * dx=5, dz=2, dy=4 scores 8, and it falls within a normal room's 8-block limit.
     */
    private DungeonRoom findChestRoom(DungeonInstance instance, Block chestBlock) {
        DungeonRoom best = null;
        DungeonRoom nearest = null;
        double bestScore = Double.MAX_VALUE;
        double nearestScore = Double.MAX_VALUE;
        for (DungeonRoom room : instance.getRooms()) {
            Location roomCenter = room.getWorldLocation();
            if (roomCenter == null || !roomCenter.getWorld().equals(chestBlock.getWorld())) {
                continue;
            }
            int half = roomHalf(room);
            double dx = Math.abs((chestBlock.getX() + 0.5D) - roomCenter.getX());
            double dz = Math.abs((chestBlock.getZ() + 0.5D) - roomCenter.getZ());
            // The Y offset compares block Y without the +0.5 centring that X and Z get.
            double dy = Math.abs(chestBlock.getY() - roomCenter.getY());
            double score = dx + dz + (dy * 0.25D);
            if (score < nearestScore) {
                nearestScore = score;
                nearest = room;
            }
            if (dx > half + 1 || dz > half + 1 || dy > 8.0D) {
                continue;
            }
            if (score < bestScore) {
                bestScore = score;
                best = room;
            }
        }
        return best != null ? best : nearest;
    }

    private boolean isInventoryEmpty(Inventory inventory) {
        // A null inventory counts as empty, which sends prepareChestLoot into its fallbacks.
        if (inventory == null) {
            return true;
        }
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works in two modes. Without a room, it scans an 8 by 6 by 8 half-extent box around the
     * chest. With a room, it uses the same bounds that findChestRoom uses. Only live monsters
     * carrying "md_room_mob" count, and when a room key is known they must carry that key too.
     */
    private boolean hasAliveRoomMonsters(DungeonInstance instance, DungeonRoom room, String roomKey, Block chestBlock) {
        if (room == null) {
            for (Entity nearby : chestBlock.getWorld().getNearbyEntities(chestBlock.getLocation(), 8.0D, 6.0D, 8.0D)) {
                if (!(nearby instanceof Monster)) {
                    continue;
                }
                Monster monster = (Monster) nearby;
                if (monster.isDead()) {
                    continue;
                }
                if (monster.hasMetadata("md_room_mob")) {
                    // A null key makes any tagged room mob nearby block the chest.
                    if (roomKey == null || matchesRoomKey(monster, roomKey)) {
                        return true;
                    }
                }
            }
            return false;
        }
        Location roomCenter = room.getWorldLocation();
        if (roomCenter == null || roomCenter.getWorld() == null) {
            return false;
        }
        int half = roomHalf(room);
        // The query box is wider than the room (half+3); the exact half+1 and 8-block bounds are
        // applied to each monster below.
        for (Entity nearby : roomCenter.getWorld().getNearbyEntities(roomCenter, half + 3, 8.0D, half + 3)) {
            if (!(nearby instanceof Monster)) {
                continue;
            }
            Monster monster = (Monster) nearby;
            if (monster.isDead()) {
                continue;
            }
            if (!monster.hasMetadata("md_room_mob")) {
                continue;
            }
            if (roomKey != null && !matchesRoomKey(monster, roomKey)) {
                continue;
            }
            Location loc = monster.getLocation();
            if (Math.abs(loc.getX() - roomCenter.getX()) <= half + 1
                    && Math.abs(loc.getZ() - roomCenter.getZ()) <= half + 1
                    && Math.abs(loc.getY() - roomCenter.getY()) <= 8.0D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any of the monster's "md_room_key" values equals the key; a null or blank
     * key matches every monster.
     */
    private boolean matchesRoomKey(Monster monster, String roomKey) {
        if (roomKey == null || roomKey.isBlank()) {
            return true;
        }
        for (MetadataValue value : monster.getMetadata("md_room_key")) {
            if (roomKey.equals(value.asString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-blank "md_room_key" value on the block, or null when there is none.
     */
    private String readRoomKey(Block block) {
        if (block == null || !block.hasMetadata("md_room_key")) {
            return null;
        }
        for (MetadataValue value : block.getMetadata("md_room_key")) {
            String roomKey = value.asString();
            if (roomKey != null && !roomKey.isBlank()) {
                return roomKey;
            }
        }
        return null;
    }

    /**
     * This half-width drives both room lookup and monster bounds. Boss rooms get 10, corridors 4,
     * and all others 7, so a normal room accepts positions up to 8 blocks from its centre
     * horizontally.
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
}
