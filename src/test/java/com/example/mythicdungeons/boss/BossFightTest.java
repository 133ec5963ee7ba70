/*
 * Drives boss fights end to end on a started test server. Each test joins an op player and starts
 * a novice run by command. It then acts on the boss entity directly, with damage, teleports and
 * target changes, and reads back chat lines, potion effects, velocity, token balances and worlds.
 * The helpers keep each check separate: refresh resets the player between bosses, received reads
 * messages without clearing them, and minions counts only entities tagged as boss minions. Config
 * overrides switch off random run modifiers, and room affixes where set, so the fixed numbers
 * asserted hold.
 */
package com.example.mythicdungeons.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class BossFightTest {

    /** Alice's solo run, ticked until the party stands in it. */
    static DungeonInstance startRun(TestServer s, Player p, String command) {
        // Only five ticks pass after the command, so a run that takes longer to place the player
        // fails the world check below. The failure message carries everything the player was sent.
        s.command(p, command);
        s.tick(5);
        DungeonInstance instance = s.plugin.getInstanceManager().getInstanceByPlayer(p.getUniqueId());
        assertNotNull(instance, "run not started: " + p.getReceived());
        assertEquals(instance.getWorld(), p.getWorld());
        return instance;
    }

    /** Enough health that every ability of one boss can land without downing the player. */
    private static void refresh(Player p) {
        // The maximum is raised before health is set, because Bukkit refuses health above the
        // maximum.
        p.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(500.0);
        p.setHealth(500.0);
        // Zeroing velocity and removing slowness, poison and darkness means the knockback and
        // effect checks that follow see only what the next boss did. Clearing messages limits the
        // seen text to that boss.
        p.setVelocity(new Vector(0, 0, 0));
        for (PotionEffectType type : List.of(PotionEffectType.SLOW, PotionEffectType.POISON, PotionEffectType.DARKNESS)) {
            p.removePotionEffect(type);
        }
        p.clearReceived();
    }

    /**
     * Reads the messages without clearing them, unlike TestServer.take, so it can be called again
     * on the same batch.
     */
    private static String received(Player p) {
        return String.join("\n", p.getReceived());
    }

    /**
     * Counts live entities of one type that carry the md_boss_minion metadata, so ordinary mobs of
     * that type are left out. Filtering by type keeps one boss's vexes apart from another's cave
     * spiders.
     */
    private static List<LivingEntity> minions(TestServer s, EntityType type) {
        return s.server.getLivingEntities().stream()
                .filter(e -> e.getType() == type && e.hasMetadata("md_boss_minion"))
                .collect(Collectors.toList());
    }

    @Test
    void eachBossUsesItsAbilitiesOnAPlayerInRange() throws Exception {
        try (TestServer s = TestServer.start(cfg -> {
            cfg.set("roomAffixes.enabled", false);
            cfg.set("runModifiers.enabled", false);
        })) {
            Player p = s.joinOp("Alice");
            DungeonInstance instance = startRun(s, p, "dungeon create novice");
            // The run's own boss is held still so that only the boss under test acts.
            CustomBoss runBoss = s.plugin.getBossManager().getBossForInstance(instance.getInstanceId());
            runBoss.stop();

            // Every boss type is tried in turn in the same run. The default branch of the switch
            // fails the test for any type that has no checks of its own.
            for (BossType type : BossType.values()) {
                refresh(p);
                // The type is sent lower-cased, so the command must accept that form; the
                // confirmation still uses the enum name.
                s.command(p, "dungeon admin setboss " + type.name().toLowerCase());
                assertTrue(TestServer.saw(p, "Spawned test boss " + type.name()), received(p));
                // Earlier bosses of the loop were stopped and their entities removed. The validity
                // check, together with the identity check against runBoss, therefore leaves only
                // the boss just spawned.
                CustomBoss boss = s.plugin.getBossManager().getActiveBosses().stream()
                        .filter(b -> b != runBoss && b.getBossType() == type && b.getEntity().isValid())
                        .findFirst().orElseThrow();
                LivingEntity entity = boss.getEntity();
                assertEquals(instance.getWorld(), entity.getWorld());
                // Standing on the boss puts the player in range of every ability, area ones
                // included.
                p.teleport(entity.getLocation());

                // Within these 20 ticks both named abilities of each boss must fire. A velocity
                // above 0.5 counts as a real knockback or pull, since refresh set it to zero.
                s.tick(20);
                String seen = received(p);
                assertTrue(p.getHealth() < 500.0, type + " did not hurt: " + seen);
                switch (type) {
                    case INFERNAL_TITAN -> {
                        assertTrue(seen.contains("Flame Nova!") && seen.contains("Meteor!"), seen);
                        assertTrue(p.getVelocity().length() > 0.5, "not thrown back");
                    }
                    case FROST_QUEEN -> {
                        assertTrue(seen.contains("Frost Nova!") && seen.contains("Glacial Pull!"), seen);
                        assertTrue(p.hasPotionEffect(PotionEffectType.SLOW));
                        assertTrue(p.getVelocity().length() > 0.5, "not pulled");
                    }
                    case SHADOW_REAPER -> {
                        assertTrue(seen.contains("Shadow Blink!") && seen.contains("Rise, shades!"), seen);
                        assertTrue(p.hasPotionEffect(PotionEffectType.DARKNESS));
                        assertEquals(2, minions(s, EntityType.VEX).size());
                    }
                    case STORM_HERALD -> {
                        assertTrue(seen.contains("Lightning Strike!") && seen.contains("Thunderclap!"), seen);
                        assertTrue(p.getVelocity().length() > 0.5, "not blasted away");
                        // The player hits the boss for 10. The shield must both announce the
                        // reflection and take health off the attacker.
                        double before = p.getHealth();
                        entity.damage(10.0, p);
                        assertTrue(TestServer.saw(p, "Electric Shield reflected"), received(p));
                        assertTrue(p.getHealth() < before, "no reflected damage");
                    }
                    case NATURE_GUARDIAN -> {
                        assertTrue(seen.contains("Entangling Roots!") && seen.contains("The forest answers!"), seen);
                        assertTrue(p.hasPotionEffect(PotionEffectType.SLOW) && p.hasPotionEffect(PotionEffectType.POISON));
                        assertEquals(2, minions(s, EntityType.CAVE_SPIDER).size());
                        // Thorns is checked only as health lost by the attacker, with no message
                        // expected.
                        double before = p.getHealth();
                        entity.damage(10.0, p);
                        assertTrue(p.getHealth() < before, "no thorns damage");
                    }
                    default -> throw new AssertionError(type);
                }
                // Stopping the boss and removing its entity before the next type keeps its
                // abilities out of the next 20-tick window.
                boss.stop();
                entity.remove();
            }
        }
    }

    @Test
    void aFullInventoryGetsTheBossRewardAtItsFeet() throws Exception {
        try (TestServer s = TestServer.start(cfg -> cfg.set("runModifiers.enabled", false))) {
            Player alice = s.joinOp("Alice");
            DungeonInstance instance = startRun(s, alice, "dungeon create novice");
            // Adds stacks of 64 stone until addItem returns a non-empty map of leftovers, which
            // means no slot can take more stone.
            while (alice.getInventory().addItem(new ItemStack(Material.STONE, 64)).isEmpty()) {
            }
            TestServer.killBoss(instance, alice);
            // One tick after the kill lets the reward be handed out. The reward line is still sent
            // even though nothing fits.
            s.tick(1);
            assertTrue(received(alice).contains("Boss reward: "));
            // Any non-stone item counts, since the stone is only filler. It must lie within one
            // block of the player as a dropped item.
            assertTrue(alice.getWorld().getEntities().stream().anyMatch(entity -> entity instanceof Item item
                    && item.getItemStack().getType() != Material.STONE
                    && item.getLocation().distance(alice.getLocation()) < 1.0));
        }
    }

    @Test
    void bossFightToTheBossDeathPaysRecordsAndClosesTheRun() throws Exception {
        try (TestServer s = TestServer.start(cfg -> {
            // The daily contract needs two novice completions, so a single clear shows as 1/2 both
            // in chat and in the contracts list.
            cfg.set("runModifiers.enabled", false);
            cfg.set("contracts.daily.novice.tier", "NOVICE");
            cfg.set("contracts.daily.novice.name", "Novice Duo");
            cfg.set("contracts.daily.novice.requiredCompletions", 2);
        })) {
            Player alice = s.joinOp("Alice");
            Player bob = s.join("Bob");
            DungeonInstance instance = startRun(s, alice, "dungeon create novice");
            String worldName = instance.getWorld().getName();

            // Targeting: only a party player inside the run and near the arena may be targeted.
            Mob boss = (Mob) Bukkit.getEntity(instance.getBossEntityId());
            // The second player is online but not in the run, so the target is dropped. The run's
            // own player is then refused while 60 blocks east of the boss and accepted only at the
            // boss location.
            boss.setTarget(bob);
            assertNull(boss.getTarget());
            alice.teleport(instance.getBossLocation().clone().add(60, 0, 0));
            boss.setTarget(alice);
            assertNull(boss.getTarget());
            alice.teleport(instance.getBossLocation());
            boss.setTarget(alice);
            assertSame(alice, boss.getTarget());

            // Clears the run's earlier messages so the checks below see only what the kill
            // produced.
            TestServer.take(alice);
            TestServer.killBoss(instance, alice);
            s.tick(1);
            String seen = received(alice);
            // Each line comes from a separate part of the clear: boss loot, the clear payout,
            // contract progress and the title, all within the one tick after the kill.
            assertTrue(seen.contains("Boss reward: ") && seen.contains(" + 25 tokens."), seen);
            assertTrue(seen.contains("Dungeon cleared! +40 Dungeon Tokens."), seen);
            assertTrue(seen.contains("[Contracts] Novice Duo progress: 1/2"), seen);
            assertTrue(seen.contains("[title] DUNGEON CLEARED"), seen);
            // A non-null slot stands for the loot item handed over with the boss reward.
            assertTrue(Arrays.stream(alice.getInventory().getContents()).anyMatch(Objects::nonNull), "no loot item");
            // 40 for the clear and 25 from the boss loot.
            assertEquals(65, s.plugin.getDataStorage().getTokens(alice.getUniqueId()));

            TestServer.take(alice);
            s.command(alice, "dungeon leaderboard novice");
            s.command(alice, "dungeon profile");
            s.command(alice, "dungeon contracts");
            // These two ticks count toward the close delay checked below.
            s.tick(2);
            seen = received(alice);
            // Leaderboard, profile and contracts all report the single clear recorded by the kill.
            assertTrue(seen.contains("All-Time Top 1 - Novice"), seen);
            assertTrue(seen.contains("Completions: 1"), seen);
            assertTrue(seen.contains("Current Tokens: 65 | Earned From Clears: 40"), seen);
            assertTrue(seen.contains("- Novice Duo [1/2]"), seen);

            // The run closes 160 ticks after the boss died.
            s.tick(156);
            // Ticks since the kill are 1 + 2 + 156 = 159, one short of the delay, so the run still
            // exists; the next tick makes 160.
            assertNotNull(s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            s.tick(1);
            assertNull(s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()));
            // Closing sends the player back to the server's first world and unloads the run's
            // world, which is no longer found by name.
            assertEquals(Bukkit.getWorlds().get(0), alice.getWorld());
            assertNull(Bukkit.getWorld(worldName));
        }
    }
}
