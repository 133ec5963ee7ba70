/*
 * Generates six LEGENDARY dungeons, each in a freshly named world, and checks that any two rooms
 * one grid step apart on X or Z differ by at most one floor level. The floor level of every room
 * is first indexed by an "x:z" key, and then each room looks up only its +X and +Z neighbours.
 * Each world is unloaded without saving once its check is done.
 */
package com.example.mythicdungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.Test;

class DungeonGeneratorTest {

    /** Every adjacent pair of rooms is joined by a tunnel, which can climb one floor at most. */
    @Test
    void adjacentRoomsAreAtMostOneFloorApart() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Six separately named worlds give six generated layouts to check within one server
            // start.
            for (int i = 0; i < 6; i++) {
                World world = new WorldCreator("generated_" + i).createWorld();
                GeneratedDungeon dungeon = s.plugin.getDungeonGenerator().generateDungeon(world, DungeonTier.LEGENDARY);
                Map<String, Integer> levels = new HashMap<>();
                for (DungeonRoom room : dungeon.getRooms()) {
                    levels.put(room.getGridX() + ":" + room.getGridZ(), room.getFloorLevel());
                }
                for (DungeonRoom room : dungeon.getRooms()) {
                    // Looking only at +X and +Z still covers every adjacent pair once, because the
                    // −X and −Z pairs are checked from the other room.
                    for (String beside : new String[]{(room.getGridX() + 1) + ":" + room.getGridZ(), room.getGridX() + ":" + (room.getGridZ() + 1)}) {
                        Integer level = levels.get(beside);
                        // A null level means no room at that cell. For example, floors 2 and 3
                        // pass, while floors 2 and 4 fail with both keys in the message.
                        assertTrue(level == null || Math.abs(level - room.getFloorLevel()) <= 1,
                                room.getGridX() + ":" + room.getGridZ() + " and " + beside);
                    }
                }
                s.server.unloadWorld(world, false);
            }
        }
    }
}
