/*
 * Checks the combat rules inside a run by calling damage, heal, move and interact directly on a
 * test server. It reads back health, combat stats, the party system's downed state and token
 * balances. Zombies are spawned with a known facing so the player can be placed in front of or
 * behind them. The fixed config sets a five-second revive window, which the downed timer test
 * waits out in real time.
 */
package com.example.mythicdungeons.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.instance.DungeonInstance;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

/** Combat, downed, death and respawn rules in a run, driven through the registered listeners. */
class CombatTest {

    /** Random run modifiers and room affixes off, so only the combat rules act on health. */
    private static TestServer start() throws Exception {
        // reviveTimeSeconds 5 is the downed window that both downed tests rely on.
        return TestServer.start(cfg -> {
            cfg.set("runModifiers.enabled", false);
            cfg.set("roomAffixes.enabled", false);
            cfg.set("reviveTimeSeconds", 5);
        });
    }

    /** A zombie a few blocks off the start, facing +Z (yaw 0). */
    private static LivingEntity zombie(DungeonInstance instance, double dx) {
        Location at = instance.getStartLocation().clone().add(dx, 0, 0);
        // Yaw and pitch are reset on the cloned location, so the zombie's facing does not depend
        // on the start location's own rotation.
        at.setYaw(0);
        at.setPitch(0);
        return (LivingEntity) instance.getWorld().spawnEntity(at, EntityType.ZOMBIE);
    }

    private static void stand(Player player, LivingEntity target, double dz) {
        // The player is placed dz blocks along Z from the target. With the zombie facing +Z, a
        // positive dz puts the player in front of it and a negative one behind.
        player.teleport(target.getLocation().add(0, 0, dz));
    }

    @Test
    void meleeBonusesInARunAndHealingCounted() throws Exception {
        try (TestServer s = start()) {
            Player a = s.joinOp("Alice");
            DungeonInstance instance = s.startRun(a);

            // In front of the zombie: the plain hit.
            LivingEntity front = zombie(instance, 4);
            stand(a, front, 2);
            front.damage(4, a);
            // A zombie starts at 20 health, so the plain 4-point hit from the front leaves 16.
            assertEquals(16.0, front.getHealth(), 1e-9);

            // Sneaking: +25%; sneaking behind (the zombie faces away): 1.25 * 1.5.
            a.setSneaking(true);
            front.damage(4, a);
            // From the front a sneaking hit deals 4 × 1.25 = 5, taking the same zombie from 16 to
            // 11.
            assertEquals(11.0, front.getHealth(), 1e-9);
            LivingEntity back = zombie(instance, 8);
            stand(a, back, -2);
            back.damage(4, a);
            // Behind a fresh zombie the two bonuses multiply: 4 × 1.25 × 1.5 = 7.5, and 20 − 7.5 =
            // 12.5.
            assertEquals(12.5, back.getHealth(), 1e-9);
            // Dealt damage is recorded after the bonuses: 4 + 5 + 7.5 = 16.5.
            assertEquals(16.5, instance.getCombatStats(a.getUniqueId()).getDamageDealt(), 1e-9);

            a.heal(3);
            assertEquals(3.0, instance.getCombatStats(a.getUniqueId()).getHealingDone(), 1e-9);

            // Outside a run a sneaking backstab is a plain hit.
            Player b = s.joinOp("Bob");
            b.setSneaking(true);
            Location spot = b.getLocation().add(0, 0, 2);
            spot.setYaw(0);
            // The lobby zombie faces +Z and the player is moved behind it while sneaking. Only
            // being outside a run removes the bonuses, giving 20 − 4 = 16.
            LivingEntity lobby = (LivingEntity) b.getWorld().spawnEntity(spot, EntityType.ZOMBIE);
            stand(b, lobby, -2);
            lobby.damage(4, b);
            assertEquals(16.0, lobby.getHealth(), 1e-9);
        }
    }

    @Test
    void lethalHitDownsAndAPartyMemberRevivesByRightClick() throws Exception {
        try (TestServer s = start()) {
            Player a = s.joinOp("Alice");
            Player b = s.joinOp("Bob");
            DungeonInstance instance = s.startRun(a, b);
            LivingEntity mob = zombie(instance, 3);

            // A 100-point hit exceeds any health here. The listener still keeps the player alive
            // with at least one health and marks them downed.
            b.damage(100, mob);
            assertFalse(b.isDead());
            assertTrue(b.getHealth() >= 1.0);
            assertTrue(TestServer.saw(b, "You are downed."));
            assertTrue(s.plugin.getPartySystem().isDowned(b.getUniqueId()));

            // A downed player's horizontal move is undone; the fall goes on.
            Location from = b.getLocation();
            Location to = from.clone().add(3, -0.5, 2);
            // Passing the event to the listeners, then applying getTo unless it is cancelled, does
            // what the server does with a real move.
            PlayerMoveEvent move = Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(b, from, to));
            if (!move.isCancelled()) {
                b.teleport(move.getTo());
            }
            // Y ends at the destination's, so the move was not cancelled. The listener must have
            // rewritten the destination's X and Z back to the start.
            assertEquals(from.getX(), b.getLocation().getX(), 1e-9);
            assertEquals(from.getZ(), b.getLocation().getZ(), 1e-9);
            assertEquals(to.getY(), b.getLocation().getY(), 1e-9);

            // Too far away (more than 3 blocks), then beside him.
            a.teleport(b.getLocation().add(5, 0, 0));
            Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(a, b));
            assertTrue(TestServer.saw(a, "Cannot revive this player."));
            a.teleport(b.getLocation().add(1, 0, 0));
            PlayerInteractEntityEvent click = Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(a, b));
            // The right-click is cancelled once it has been used for the revive.
            assertTrue(click.isCancelled());
            assertTrue(TestServer.saw(b, "You were revived by Alice."));
            assertEquals(8.0, b.getHealth(), 1e-9);
            // These 140 ticks run the periodic downed check several times. The revived player must
            // stay alive and no longer downed.
            s.tick(20 * 7);
            assertFalse(b.isDead());
            assertFalse(s.plugin.getPartySystem().isDowned(b.getUniqueId()));

            // Downed again, a second lethal hit while downed kills.
            b.damage(100, mob);
            assertFalse(b.isDead());
            // The first hit downed the player again; this second one lands while downed and is not
            // intercepted.
            b.damage(100, mob);
            assertTrue(b.isDead());

            // Death ends the downed state, so the dead player cannot be revived.
            assertFalse(s.plugin.getPartySystem().isDowned(b.getUniqueId()));
            TestServer.take(a);
            a.teleport(b.getLocation().add(1, 0, 0));
            // The command route fails for the dead player just as a right-click would, and health
            // stays at 0.
            s.command(a, "party revive Bob");
            assertTrue(TestServer.saw(a, "Cannot revive this player."));
            assertEquals(0.0, b.getHealth(), 1e-9);
        }
    }

    @Test
    void downedTimerKillsThenPenaltyAndRespawnCompensation() throws Exception {
        try (TestServer s = start()) {
            Player a = s.joinOp("Alice");
            // A balance of 37 makes the penalty a fractional amount that is rounded down.
            s.plugin.getDataStorage().setTokens(a.getUniqueId(), 37);
            DungeonInstance instance = s.startRun(a);
            a.damage(100, zombie(instance, 3));
            assertTrue(s.plugin.getPartySystem().isDowned(a.getUniqueId()));

            // The timer runs on wall-clock time (reviveTimeSeconds 5), checked every 20 ticks.
            long deadline = System.currentTimeMillis() + 15_000L;
            // Each pass ticks 20 and sleeps 100 ms so real time moves on. The 15-second deadline
            // ends the loop if the player never dies, and the next assertion then fails.
            while (!a.isDead() && System.currentTimeMillis() < deadline) {
                s.tick(20);
                Thread.sleep(100);
            }
            assertTrue(a.isDead());
            assertEquals(1, instance.getDeathCount());
            // 10% of 37, floored.
            assertEquals(34, s.plugin.getDataStorage().getTokens(a.getUniqueId()));
            // The message reports the 3 tokens taken from 37.
            assertTrue(TestServer.saw(a, "Death penalty: lost 3 Dungeon Tokens."));

            // Respawning puts the player back at the run's start point in the run's world.
            s.server.respawn(a);
            assertEquals(instance.getWorld(), a.getWorld());
            assertEquals(instance.getStartLocation().getX(), a.getLocation().getX(), 1e-9);
            assertEquals(instance.getStartLocation().getZ(), a.getLocation().getZ(), 1e-9);
            // The health check waits one tick after respawn, by which time the health must read
            // 14.
            s.tick(1);
            assertEquals(14.0, a.getHealth(), 1e-9);
            assertFalse(s.plugin.getPartySystem().isDowned(a.getUniqueId()));
        }
    }
}
