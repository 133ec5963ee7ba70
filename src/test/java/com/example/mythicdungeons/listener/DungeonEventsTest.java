/*
 * Fires Bukkit events by hand through the plugin manager and checks how the plug-in's listeners
 * change them. The use and move helpers stand in for what the server does after an event: opening
 * a chest's inventory on an uncancelled click, and moving the player only when no handler
 * teleported them. guardedChest and roomMobs link a chest to its living mobs through matching
 * md_room_key metadata. Outcomes are read from chat through TestServer, from inventory contents,
 * and from the event state after callEvent returns.
 */
package com.example.mythicdungeons.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** What a player's actions in an instance world become: chests, moves, block changes, unloads. */
class DungeonEventsTest {

    @Test
    void roomChestIsLockedUntilItsMobsAreKilledThenFilledOnce() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            // May start up to 20 runs before it finds a chest whose room still has live mobs.
            Block chest = guardedChest(s, alice);
            // A chest beside it makes one double chest of the two, as a room pasted from a
            // schematic may hold.
            Block otherHalf = chest.getWorld().getBlockAt(chest.getX() + 1, chest.getY(), chest.getZ());
            otherHalf.setType(Material.CHEST);
            // The inventory is read once after the second half is placed, and that same object is
            // checked after each click.
            Inventory inventory = ((Chest) chest.getState()).getInventory();
            TestServer.take(alice);

            // While mobs live, the click must be refused with a message, no opened line, and an
            // empty inventory.
            use(alice, chest);
            assertTrue(TestServer.saw(alice, "Clear all enemies in this room before opening the chest."));
            assertFalse(TestServer.saw(alice, "[opened]"));
            assertTrue(isEmpty(inventory));

            // 10,000 damage credited to Alice kills each of the room's mobs.
            for (Monster mob : roomMobs(chest)) {
                mob.damage(10_000.0D, alice);
            }
            TestServer.take(alice);
            // With the room clear, the click unlocks the chest and fills the inventory.
            use(alice, chest);
            assertTrue(TestServer.saw(alice, "Treasure unlocked. Open the chest and take the loot."));
            assertTrue(TestServer.saw(alice, "[opened]"));
            assertFalse(isEmpty(inventory));

            // The loot is rolled once per chest: emptied, it stays empty on the next click.
            inventory.clear();
            TestServer.take(alice);
            use(alice, chest);
            assertFalse(TestServer.saw(alice, "Treasure unlocked"));
            assertTrue(isEmpty(inventory));
            // The other half opens the same inventory, so it is not filled a second time either.
            use(alice, otherHalf);
            assertFalse(TestServer.saw(alice, "Treasure unlocked"));
            assertTrue(isEmpty(inventory));
        }
    }

    @Test
    void leavingTheDungeonBoundsReturnsThePlayerToARoom() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            DungeonInstance run = s.startRun(alice);
            Location start = alice.getLocation();
            TestServer.take(alice);

            // A point 3 blocks along X and 2 along Z from the start counts as inside the bounds,
            // so the move is applied unchanged.
            Location inside = start.clone().add(3.0D, 0.0D, 2.0D);
            move(alice, inside);
            assertEquals(inside, alice.getLocation());

            // 300 blocks out on both X and Z leaves the bounds, so a handler must teleport Alice
            // instead.
            move(alice, start.clone().add(300.0D, 0.0D, 300.0D));
            Location back = alice.getLocation();
            assertSame(run.getWorld(), back.getWorld());
            // Only block X and Z are compared with the room centres, so the height she lands at is
            // not checked.
            assertTrue(run.getRooms().stream().map(DungeonRoom::getWorldLocation).anyMatch(center ->
                    center.getBlockX() == back.getBlockX() && center.getBlockZ() == back.getBlockZ()));
            assertTrue(TestServer.saw(alice, "You cannot leave the dungeon path. Returned to a safe room."));
        }
    }

    @Test
    void blockChangesAreRefusedOnlyInInstanceWorlds() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            World instanceWorld = s.startRun(alice).getWorld();
            World mainWorld = Bukkit.getWorld("world");
            // The block under Alice in the instance world, and a fixed block in the main world.
            Block dungeonBlock = instanceWorld.getBlockAt(alice.getLocation().add(0.0D, -1.0D, 0.0D));
            Block mainBlock = mainWorld.getBlockAt(0, 59, 0);

            // Breaking and placing are cancelled in the instance world and left alone in the main
            // world.
            assertTrue(Bukkit.getPluginManager().callEvent(new BlockBreakEvent(dungeonBlock, alice)).isCancelled());
            assertTrue(Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(dungeonBlock, alice)).isCancelled());
            assertFalse(Bukkit.getPluginManager().callEvent(new BlockBreakEvent(mainBlock, alice)).isCancelled());
            assertFalse(Bukkit.getPluginManager().callEvent(new BlockPlaceEvent(mainBlock, alice)).isCancelled());

            Entity dungeonCreeper = instanceWorld.spawnEntity(alice.getLocation(), EntityType.CREEPER);
            Entity mainCreeper = mainWorld.spawnEntity(mainWorld.getSpawnLocation(), EntityType.CREEPER);
            // The block lists are mutable ArrayLists, because a handler that clears them would
            // throw on an immutable List.of.
            assertTrue(Bukkit.getPluginManager().callEvent(
                    new EntityExplodeEvent(dungeonCreeper, new ArrayList<>(List.of(dungeonBlock)))).blockList().isEmpty());
            assertTrue(Bukkit.getPluginManager().callEvent(
                    new BlockExplodeEvent(dungeonBlock, new ArrayList<>(List.of(dungeonBlock)))).blockList().isEmpty());
            // In the main world the explosion lists must come back holding the same block.
            assertEquals(List.of(mainBlock), Bukkit.getPluginManager().callEvent(
                    new EntityExplodeEvent(mainCreeper, new ArrayList<>(List.of(mainBlock)))).blockList());
            assertEquals(List.of(mainBlock), Bukkit.getPluginManager().callEvent(
                    new BlockExplodeEvent(mainBlock, new ArrayList<>(List.of(mainBlock)))).blockList());
        }
    }

    @Test
    void anActiveRunsWorldUnloadsOnlyThroughTheRunsClose() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            World instanceWorld = s.startRun(alice).getWorld();
            // Emptied of players, so that only the plug-in can keep the world loaded.
            alice.teleport(Bukkit.getWorld("world").getSpawnLocation());

            // With no players left in it, the unload is still refused while the run is active.
            assertFalse(Bukkit.unloadWorld(instanceWorld, false));
            assertSame(instanceWorld, Bukkit.getWorld(instanceWorld.getName()));

            // Leaving closes the run, and one tick later the world is unloaded and its folder
            // deleted.
            s.command(alice, "dungeon leave");
            s.tick(1);
            assertNull(s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            assertNull(Bukkit.getWorld(instanceWorld.getName()));
            assertFalse(instanceWorld.getWorldFolder().exists());
        }
    }

    /**
     * Rooms, chests and mobs are random: starts runs until one has a chest in a room whose mobs
     * still live.
     */
    private static Block guardedChest(TestServer s, Player player) {
        // Each attempt scans a 17 by 17 by 5 block box around every room centre of a new run.
        for (int attempt = 0; attempt < 20; attempt++) {
            DungeonInstance run = s.startRun(player);
            for (DungeonRoom room : run.getRooms()) {
                Location center = room.getWorldLocation();
                for (int dx = -8; dx <= 8; dx++) {
                    for (int dz = -8; dz <= 8; dz++) {
                        for (int dy = -2; dy <= 2; dy++) {
                            Block block = run.getWorld().getBlockAt(
                                    center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                            // A chest counts only if it carries a room key and that room still has
                            // live mobs.
                            if (block.getType() == Material.CHEST && !roomMobs(block).isEmpty()) {
                                return block;
                            }
                        }
                    }
                }
            }
            // Leaves the unsuitable run before starting the next.
            s.command(player, "dungeon leave");
        }
        // fail always throws, and its generic return type lets it stand as this method's return
        // value.
        return fail("no run with a guarded chest");
    }

    /** The live mobs carrying the chest's room key. */
    private static List<Monster> roomMobs(Block chest) {
        // A chest without the key is treated as having no guarding mobs.
        if (!chest.hasMetadata("md_room_key")) {
            return List.of();
        }
        String key = chest.getMetadata("md_room_key").get(0).asString();
        List<Monster> mobs = new ArrayList<>();
        for (Entity entity : chest.getWorld().getLivingEntities()) {
            // A mob must carry both md_room_mob and a first md_room_key value equal to the chest's
            // key.
            if (entity instanceof Monster mob && mob.hasMetadata("md_room_mob")
                    && key.equals(mob.getMetadata("md_room_key").get(0).asString())) {
                mobs.add(mob);
            }
        }
        return mobs;
    }

    /** A right click on the block; a chest opens unless the click was cancelled. */
    private static void use(Player player, Block block) {
        PlayerInteractEvent event = Bukkit.getPluginManager().callEvent(
                new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
        // The inventory is opened only for an uncancelled click on a block whose state is a Chest.
        if (!event.isCancelled() && block.getState() instanceof Chest chest) {
            player.openInventory(chest.getInventory());
        }
    }

    /** As on Paper, the move is dropped when a handler teleported the player meanwhile. */
    private static void move(Player player, Location to) {
        Location from = player.getLocation();
        PlayerMoveEvent event = Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
        // If the location differs from where the move began, a handler has already teleported the
        // player, so the move is not applied.
        if (!event.isCancelled() && player.getLocation().equals(from)) {
            // Uses event.getTo() because handlers may have changed the target.
            player.teleport(event.getTo());
        }
    }

    private static boolean isEmpty(Inventory inventory) {
        // Null slots are skipped and AIR stacks count as empty, so an inventory with no non-null
        // slots is empty.
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).allMatch(item -> item.getType() == Material.AIR);
    }
}
