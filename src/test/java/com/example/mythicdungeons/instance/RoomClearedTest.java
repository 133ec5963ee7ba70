/*
 * Checks the cleared-room count that "/dungeon info" reports as a room's mobs and then the boss
 * are killed. clearedRooms empties the player's chat, runs the command and parses the first
 * "Rooms: N/M cleared" line, so each count reflects the state at that call. Killing all but one
 * mob of a room must leave the count unchanged, and the last kill must add one. Killing the boss
 * must add another and mark the boss room cleared.
 */
package com.example.mythicdungeons.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.RoomCategory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RoomClearedTest {
    private static int clearedRooms(TestServer s, Player player) {
        // Drops earlier messages, so an older room line cannot be matched.
        TestServer.take(player);
        s.command(player, "dungeon info");
        // Group 1 is the cleared count: "Rooms: 3/12 cleared" yields 3.
        Pattern rooms = Pattern.compile("Rooms: (\\d+)/\\d+ cleared");
        for (String line : TestServer.take(player)) {
            Matcher m = rooms.matcher(line);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        // Fails the test when no line of the reply matches.
        throw new AssertionError("no room count in /dungeon info");
    }

    @Test
    void aRoomCountsClearedOnceItsMobsOrItsBossAreDead() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            s.command(alice, "dungeon create novice");
            s.tick(100);
            int before = clearedRooms(s, alice);
            DungeonInstance run = s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId());
            DungeonRoom bossRoom = run.getRooms().stream()
                    .filter(room -> room.getCategory() == RoomCategory.BOSS).findFirst().orElseThrow();
            assertFalse(bossRoom.isCleared(), "the boss room is not cleared while its boss lives");

            String roomKey = null;
            for (LivingEntity mob : alice.getWorld().getLivingEntities()) {
                if (mob.hasMetadata("md_room_mob")) {
                    // The room is taken from the first tagged mob found, using the first value of
                    // its md_room_key metadata.
                    roomKey = mob.getMetadata("md_room_key").get(0).asString();
                    break;
                }
            }
            assertTrue(roomKey != null, "the run has room mobs");
            // Copied into a new local so the filter lambda can capture it.
            String key = roomKey;
            List<LivingEntity> roomMobs = alice.getWorld().getLivingEntities().stream()
                    .filter(mob -> mob.hasMetadata("md_room_mob") && key.equals(mob.getMetadata("md_room_key").get(0).asString()))
                    .toList();
            // Kills every mob but the last. With a single mob the sublist is empty, nothing dies,
            // and the next assertion still holds.
            roomMobs.subList(0, roomMobs.size() - 1).forEach(mob -> mob.damage(1000, alice));
            s.tick(60);
            assertEquals(before, clearedRooms(s, alice), "a room with a live mob is not cleared");

            // Killing the last mob of the room must raise the count by exactly one.
            roomMobs.get(roomMobs.size() - 1).damage(1000, alice);
            s.tick(60);
            assertEquals(before + 1, clearedRooms(s, alice));

            // The boss room's own count is checked separately, after the room mobs.
            TestServer.killBoss(run, alice);
            s.tick(60);
            assertTrue(bossRoom.isCleared(), "the boss room is cleared once its boss is dead");
            assertEquals(before + 2, clearedRooms(s, alice));
        }
    }
}
