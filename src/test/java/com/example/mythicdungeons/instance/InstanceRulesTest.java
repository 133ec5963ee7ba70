/*
 * Runs a live dungeon inside a TestServer, advances it with tick, and asserts on the player's
 * world, chat, health and potion effects, and on the status row written to the database. Timing is
 * faked without waiting: startedAgo writes the private createdTime field, and field hands out the
 * manager's live bossMissingSince map so that back-dated entries can be put into it. The affix and
 * modifier tests turn the randomness into certainty through config, or by retrying runs until a
 * suitable room appears. storedStatus opens its own SQLite connection to the plug-in's database
 * file to read what closing the run recorded.
 */
package com.example.mythicdungeons.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.boss.CustomBoss;
import com.example.mythicdungeons.dungeon.DungeonRoom;
import com.example.mythicdungeons.dungeon.RoomAffix;
import com.example.mythicdungeons.dungeon.RoomCategory;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * InstanceManager's repeating tasks acting on a run: the timeout, the boss watchdog, room affixes
 * and run modifiers. The plug-in measures the first two in wall-clock time, so the tests move the
 * recorded start times back instead of waiting.
 */
class InstanceRulesTest {

    @Test
    void aRunPastTheTimeoutIsClosedAndItsPlayersSentBack() throws Exception {
        // One minute is raised to the five-minute floor.
        try (TestServer s = TestServer.start(cfg -> cfg.set("instanceTimeoutMinutes", 1))) {
            Player alice = s.joinOp("Alice");
            DungeonInstance run = s.startRun(alice);
            World instanceWorld = run.getWorld();

            // 4 min 50 s is still under the five-minute floor, so after 200 ticks the run must
            // still own Alice and hold her in its world.
            startedAgo(run, 4 * 60_000L + 50_000L);
            s.tick(200);
            assertSame(run, s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            assertSame(instanceWorld, alice.getWorld());

            // Exactly five minutes reaches the floor, so the next pass must close the run.
            startedAgo(run, 5 * 60_000L);
            s.tick(200);
            assertNull(s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            // Closing the run sends the player to the main world named "world" and unloads the
            // instance world.
            assertSame(Bukkit.getWorld("world"), alice.getWorld());
            assertNull(Bukkit.getWorld(instanceWorld.getName()));
            // The row for this instance id must carry TIMEOUT as its status.
            assertEquals("TIMEOUT", storedStatus(s, run.getInstanceId()));
        }
    }

    @Test
    void theWatchdogRespawnsALostBossOnlyAfterTheGracePeriod() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.joinOp("Alice");
            DungeonInstance run = s.startRun(alice);
            String id = run.getInstanceId();
            BossManager bosses = s.plugin.getBossManager();
            // Lost with its loop stopped: a removed entity of a running boss counts as its death.
            CustomBoss boss = bosses.getBossForInstance(id);
            // The entity is kept before it is removed, so the recovered boss can later be shown to
            // be a new one.
            LivingEntity lost = boss.getEntity();
            boss.stop();
            lost.remove();
            // The returned map is the manager's own object, so the puts below change what its
            // watchdog reads.
            Map<String, Long> bossMissingSince = field(s.plugin.getInstanceManager(), "bossMissingSince");

            // Grace is 20 s by default.
            bossMissingSince.put(id, System.currentTimeMillis() - 5_000L);
            // Missing for 5 s is under the 20 s grace, so 80 ticks pass without a respawn or any
            // recovery message.
            s.tick(80);
            assertNull(bosses.getBossForInstance(id));
            assertFalse(TestServer.saw(alice, "Attempting recovery"));

            // Back-dating to 21 s passes the grace, so the next pass must announce the recovery
            // and spawn a boss.
            bossMissingSince.put(id, System.currentTimeMillis() - 21_000L);
            s.tick(40);
            assertTrue(TestServer.saw(alice, "Boss encounter unstable. Attempting recovery..."));
            assertTrue(TestServer.saw(alice, "Boss recovered. Continue the fight."));
            CustomBoss recovered = bosses.getBossForInstance(id);
            assertNotNull(recovered);
            // The recovered boss must be a different entity from the removed one, and it must sit
            // in the run's own world.
            assertNotSame(lost, recovered.getEntity());
            assertSame(run.getWorld(), recovered.getEntity().getWorld());
            // Recovery keeps the player in the same run instead of closing it.
            assertSame(run, s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
        }
    }

    @Test
    void bloodRitualHurtsThePlayerInTheRoomAndHealsItsMobs() throws Exception {
        // Disabling modifiers keeps their effects out of the health checks, and a 100 percent
        // corridor chance makes affixed rooms common.
        try (TestServer s = TestServer.start(cfg -> {
            cfg.set("runModifiers.enabled", false);
            cfg.set("roomAffixes.corridorChancePercent", 100);
        })) {
            Player alice = s.joinOp("Alice");
            DungeonRoom room = null;
            Monster mob = null;
            // Affixes are random: starts runs until a room away from the boss has a blood ritual
            // and a mob.
            for (int attempt = 0; attempt < 20 && mob == null; attempt++) {
                DungeonInstance run = s.startRun(alice);
                for (DungeonRoom candidate : run.getRooms()) {
                    Location center = candidate.getWorldLocation();
                    // Skips rooms without the ritual, the boss room, and any room within 60 blocks
                    // of the boss location.
                    if (candidate.getAffix() != RoomAffix.BLOOD_RITUAL || candidate.getCategory() == RoomCategory.BOSS
                            || center.distance(run.getBossLocation()) < 60.0D) {
                        continue;
                    }
                    // Looks for a room mob within 4 blocks horizontally and 2 vertically of the
                    // room centre.
                    mob = (Monster) center.getWorld().getNearbyEntities(center, 4.0D, 2.0D, 4.0D).stream()
                            .filter(e -> e instanceof Monster && e.hasMetadata("md_room_mob")).findFirst().orElse(null);
                    if (mob != null) {
                        room = candidate;
                        break;
                    }
                }
                // A run without a usable room is left, so the next startRun begins a fresh one.
                if (mob == null) {
                    s.command(alice, "dungeon leave");
                }
            }
            // All 20 attempts found no ritual room with a mob in range.
            if (room == null) {
                fail("no run with a blood ritual room");
            }
            alice.teleport(room.getWorldLocation());
            // The mob loses 3 health first, so a heal of 1 can be seen even if it started at full
            // health.
            mob.damage(3.0D);
            double mobHealth = mob.getHealth();
            // Clears earlier chat, so the affix announcement is counted from this point only.
            TestServer.take(alice);

            s.tick(40);
            // 20 to 19: one ritual hurt during the 40 ticks, while the mob gains exactly 1 health
            // and the strength effect.
            assertEquals(19.0D, alice.getHealth());
            assertEquals(mobHealth + 1.0D, mob.getHealth());
            assertTrue(mob.hasPotionEffect(PotionEffectType.INCREASE_DAMAGE));
            // The announcement line must appear exactly once.
            assertEquals(1, TestServer.take(alice).stream().filter(line -> line.startsWith("Room Affix: Blood Ritual")).count());

            // The next hurt waits 2.5 s, and the affix is announced once per room.
            s.tick(20);
            assertEquals(19.0D, alice.getHealth());
            assertFalse(TestServer.saw(alice, "Room Affix"));
        }
    }

    @Test
    void frostbiteModifierSlowsAndHurtsThePlayerInTheRun() throws Exception {
        // Four per run rolls every modifier.
        try (TestServer s = TestServer.start(cfg -> cfg.set("runModifiers.minPerRun", 4))) {
            Player alice = s.joinOp("Alice");
            s.startRun(alice);
            assertTrue(TestServer.saw(alice, "Run Modifiers Activated:"));
            assertTrue(TestServer.saw(alice, "Frostbite - A freezing aura slows intruders, but the run pays better."));
            // Slowness is absent right after the start, so it can only come from the repeating
            // task in the ticks that follow.
            assertFalse(alice.hasPotionEffect(PotionEffectType.SLOW));

            s.tick(40);
            assertTrue(alice.hasPotionEffect(PotionEffectType.SLOW));
            // One frost pulse costs 0.5 health, taking 20 down to 19.5.
            assertEquals(19.5D, alice.getHealth());

            // The frost pulse hurts once every 7 s.
            s.tick(20);
            // 20 more ticks stay within the 7 s interval, so health is unchanged.
            assertEquals(19.5D, alice.getHealth());
        }
    }

    /**
     * Sets the private createdTime to now minus millis, so the run looks that old to any check
     * that compares against the current time.
     */
    private static void startedAgo(DungeonInstance run, long millis) throws ReflectiveOperationException {
        Field createdTime = DungeonInstance.class.getDeclaredField("createdTime");
        createdTime.setAccessible(true);
        createdTime.setLong(run, System.currentTimeMillis() - millis);
    }

    /**
     * The cast to T is unchecked: the caller's variable type decides T, and a mismatch only fails
     * when the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Reads the status of one dungeon row by its id, or returns null when no row exists.
     */
    private static String storedStatus(TestServer s, String instanceId) throws Exception {
        File database = new File(s.plugin.getDataFolder(), "mythicdungeons.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT status FROM dungeons WHERE id = ?")) {
            statement.setString(1, instanceId);
            try (ResultSet result = statement.executeQuery()) {
                // Only the first row is read, because the id is matched with equality.
                return result.next() ? result.getString(1) : null;
            }
        }
    }
}
