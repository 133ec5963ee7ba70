/*
 * Drives whole dungeon runs on a TestServer and checks the token payout, achievements and profile
 * totals that follow a clear, then checks RewardCalculator's formula on its own. clearRun starts a
 * hard novice run by command and applies the modifiers the test chose. It kills the boss, waits
 * for the instance to close and returns the chat lines produced by the kill. Tokens are read back
 * through DataStorage, and the profile command shows the running totals.
 */
package com.example.mythicdungeons.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.dungeon.RunModifier;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RewardCalculatorTest {

    /** Starts Alice's solo run and kills its boss at once, before any of its abilities fire. */
    private static String clearRun(TestServer s, Player p, List<RunModifier> modifiers) {
        s.command(p, "dungeon create novice hard");
        s.tick(5);
        DungeonInstance instance = s.plugin.getInstanceManager().getInstanceByPlayer(p.getUniqueId());
        // On failure this prints everything the player was sent, so the reason a create command
        // was rejected shows up.
        assertTrue(instance != null && instance.isHardMode(), String.join("\n", p.getReceived()));
        // The modifiers are set before the kill so the clear reward is computed with them.
        instance.setRunModifiers(modifiers);
        // Drains the messages received so far, so the take after the kill holds only what the kill
        // produced.
        TestServer.take(p);
        LivingEntity boss = (LivingEntity) Bukkit.getEntity(instance.getBossEntityId());
        // The cap of 20 keeps a boss that survives each full-health hit from looping forever.
        for (int i = 0; i < 20 && !boss.isDead(); i++) {
            boss.damage(boss.getHealth(), p);
        }
        s.tick(1);
        String seen = String.join("\n", TestServer.take(p));
        // 160 ticks give the run time to close; the assertion below fails if the player is still
        // tied to an instance.
        s.tick(160);
        assertEquals(null, s.plugin.getInstanceManager().getInstanceByPlayer(p.getUniqueId()), "run not closed");
        return seen;
    }

    @Test
    void hardModeClearsPayTheFigureAndGrantAchievementsOnce() throws Exception {
        try (TestServer s = TestServer.start(cfg -> {
            // With random modifiers and contracts off, the expected token counts below come only
            // from the tier, hard mode and the modifiers clearRun passes in.
            cfg.set("runModifiers.enabled", false);
            cfg.set("contracts.enabled", false);
        })) {
            Player alice = s.joinOp("Alice");
            UUID id = alice.getUniqueId();
            DataStorage storage = s.plugin.getDataStorage();

            // NOVICE 40 x hard mode 1.5 x Treasure Surge 1.18 = 70.8, paid as 71; the boss loot adds
            // 25 + 10 for a hard novice run.
            String first = clearRun(s, alice, List.of(RunModifier.TREASURE_SURGE));
            assertTrue(first.contains("Dungeon cleared! +71 Dungeon Tokens."), first);
            assertTrue(first.contains("Achievement unlocked: First Novice Clear"), first);
            assertTrue(first.contains("Achievement unlocked: First Hard Mode Clear"), first);
            // 106 tokens: 71 from the clear plus 35 from the boss loot.
            assertEquals(71 + 35, storage.getTokens(id));
            assertTrue(storage.hasAchievement(id, "first_clear_novice"));
            assertTrue(storage.hasAchievement(id, "first_hard_mode_clear"));

            // The second clear has no modifiers: 40 × 1.5 = 60 tokens, and neither achievement is
            // announced again.
            String second = clearRun(s, alice, List.of());
            assertTrue(second.contains("Dungeon cleared! +60 Dungeon Tokens."), second);
            assertFalse(second.contains("Achievement unlocked"), second);
            // Running total 106 + 95 = 201.
            assertEquals(71 + 35 + 60 + 35, storage.getTokens(id));

            s.command(alice, "dungeon profile");
            s.tick(2);
            String profile = String.join("\n", TestServer.take(alice));
            // 131 = 71 + 60, the two clear payouts; the boss-loot tokens are not counted in this
            // line.
            assertTrue(profile.contains("Earned From Clears: 131"), profile);
            assertTrue(profile.contains("Achievements: 2"), profile);
        }
    }

    @Test
    void figureIsPerMemberAndScalesWithTierHardModeAndRunMultiplier() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The calculator is built directly, outside any run, so its formula is tested in
            // isolation.
            RewardCalculator calculator = new RewardCalculator(s.plugin, s.plugin.getDataStorage());
            DungeonInstance expertHard = new DungeonInstance("t", UUID.randomUUID(), DungeonTier.EXPERT,
                    Bukkit.getWorlds().get(0), List.of(), true, 1200L);
            expertHard.setRunModifiers(List.of(RunModifier.TREASURE_SURGE));
            // 90 x 1.5 x 1.18 = 159.3, the same for a party of one or five.
            assertEquals(159, calculator.calculateTokenReward(expertHard, 1));
            // Party size neither divides nor scales the figure: each member is paid the full
            // amount.
            assertEquals(159, calculator.calculateTokenReward(expertHard, 5));

            DungeonInstance legendary = new DungeonInstance("u", UUID.randomUUID(), DungeonTier.LEGENDARY,
                    Bukkit.getWorlds().get(0), List.of(), false, 1200L);
            legendary.setRunModifiers(List.of(RunModifier.TREASURE_SURGE, RunModifier.BLOOD_MOON));
            // 180 x 1.18 x 1.12 = 237.9, rounded to 238.
            assertEquals(238, calculator.calculateTokenReward(legendary, 3));
        }
    }
}
