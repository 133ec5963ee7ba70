/*
 * Drives the /dungeon subcommands that work outside a run, using a fresh TestServer per test:
 * joined players type commands and the test checks the chat lines they receive. TestServer.take
 * drains a player's messages before a step, so an exact-list assertion sees only the replies to
 * the commands that follow. TestServer.said is used where only part of a multi-line reply matters.
 * Profile and leaderboard loads finish on worker threads, so s.tick follows them to let the reply
 * reach the player before the check. Shop purchases post InventoryClickEvent directly through the
 * plugin manager against the inventory the shop command opened.
 */
package com.example.mythicdungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The /dungeon commands that inform, invite and sell, outside a run. */
class DungeonCommandTest {

    @Test
    void helpListsCommandsAndShowsAdminLineOnlyToAdmins() throws Exception {
        // Each test opens its server in try-with-resources, so the server is closed even when an
        // assertion fails partway through.
        try (TestServer s = TestServer.start()) {
            Player admin = s.joinOp("Alice");
            Player bob = s.join("Bob");
            // Discards both players' join messages so the help text below is read from a clean
            // slate.
            TestServer.take(admin);
            TestServer.take(bob);

            // The bare command with no subcommand prints help; the admin joined through joinOp, so
            // the admin line is expected for him.
            s.command(admin, "dungeon");
            String help = TestServer.said(admin);
            assertTrue(help.contains("Dungeon commands:"));
            assertTrue(help.contains("/dungeon create <tier> [hard] - start or queue a run"));
            assertTrue(help.contains("/dungeon admin <status|reload"));

            // An unknown subcommand falls through to help.
            s.command(bob, "dungeon bogus");
            help = TestServer.said(bob);
            assertTrue(help.contains("/dungeon guide <on|off|status|toggle>, /dungeon unstuck"));
            // Bob joined without op, so the same help leaves out the admin line.
            assertFalse(help.contains("/dungeon admin"));
        }
    }

    @Test
    void previewShowsTierPlanAndRejectsBadInput() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);

            // No tier gives the usage line, and an unknown tier such as mythic gives the list of
            // the five valid tiers, each as the only line sent.
            s.command(a, "dungeon preview");
            assertEquals(List.of("Usage: /dungeon preview <tier> [hard]"), TestServer.take(a));
            s.command(a, "dungeon preview mythic");
            assertEquals(List.of("Invalid tier. Use: novice, apprentice, expert, master, legendary."), TestServer.take(a));

            // Hard mode comes from the optional second argument and is echoed in both the mode
            // line and the suggested create command.
            s.command(a, "dungeon preview legendary hard");
            String preview = TestServer.said(a);
            assertTrue(preview.contains("Dungeon Preview - Legendary"));
            assertTrue(preview.contains("Mode: Hard Mode | Party Size: 1-5"));
            assertTrue(preview.contains("Theme: Void Orrery | Recommended Level: 40"));
            assertTrue(preview.contains("Rooms: 9-11 | Vertical Floors: 3"));
            assertTrue(preview.contains("Time Limit: 40m 0s"));
            // 1 per run, +1 from tier level 3, +1 legendary, +1 hard mode.
            assertTrue(preview.contains("Run Modifiers: 4 guaranteed | Room Affixes: ON"));
            assertTrue(preview.contains("Weekly Podium: 500 / 300 / 150 tokens"));
            assertTrue(preview.contains("Use /dungeon create legendary hard when your party is ready."));

            // Without the hard flag the mode reads Normal and only the per-run modifier remains:
            // novice adds nothing for tier level, legendary or hard mode, so the count is 1.
            s.command(a, "dungeon preview novice");
            preview = TestServer.said(a);
            assertTrue(preview.contains("Mode: Normal"));
            assertTrue(preview.contains("Run Modifiers: 1 guaranteed"));
            assertTrue(preview.contains("Use /dungeon create novice when your party is ready."));
        }
    }

    @Test
    void quickstartWalksThroughTheSteps() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);
            s.command(a, "dungeon quickstart");
            String text = TestServer.said(a);
            assertTrue(text.contains("MythicDungeons Quick Start"));
            assertTrue(text.contains("4) Launch a run: /dungeon create novice"));
            assertTrue(text.contains("Tip: /dungeon leaderboard legendary weekly shows the active race."));
        }
    }

    @Test
    void profileLoadsStoredStatsOrSaysThereAreNone() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);

            // The "Loading" line arrives at once but the result only after the two ticks, so both
            // lines appear in a single take.
            s.command(a, "dungeon profile");
            s.tick(2);
            assertEquals(List.of("Loading dungeon profile for Alice...", "No dungeon profile data found for Alice yet."),
                    TestServer.take(a));

            // Once tokens exist for Alice, the reply switches from the no-data line to a full
            // profile with a balance of 50 and no clears.
            s.plugin.getDataStorage().addTokens(a.getUniqueId(), 50);
            s.command(a, "dungeon profile");
            s.tick(2);
            String profile = TestServer.said(a);
            assertTrue(profile.contains("Dungeon Profile - Alice"));
            assertTrue(profile.contains("Current Tokens: 50 | Earned From Clears: 0"));
            assertTrue(profile.contains("Best Overall: No recorded clear yet"));
            assertTrue(profile.contains("Personal Bests: No clears recorded"));

            // A name nobody online has is looked up as an offline player.
            s.command(a, "dungeon profile Ghost");
            s.tick(2);
            assertEquals(List.of("Loading dungeon profile for Ghost...", "No dungeon profile data found for Ghost yet."),
                    TestServer.take(a));
        }
    }

    @Test
    void inviteAcceptAndDecline() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            TestServer.take(a);
            TestServer.take(b);

            // Three failures in order: no target gives usage, an offline name is rejected, and an
            // online target fails because Alice has no party yet.
            s.command(a, "dungeon invite");
            s.command(a, "dungeon invite Zed");
            s.command(a, "dungeon invite Bob");
            assertEquals(List.of("Usage: /dungeon invite <player>", "Target player not online.",
                    "Could not invite player. Create a party first and ensure you are the leader."), TestServer.take(a));

            // The party-create confirmation is discarded so the next take holds only the invite
            // reply.
            s.command(a, "party create");
            TestServer.take(a);
            s.command(a, "dungeon invite Bob");
            assertEquals(List.of("Invitation sent to Bob."), TestServer.take(a));
            assertTrue(TestServer.said(b).contains("Alice invited you to a party."));

            // Declining tells the leader and uses up the invite, so the accept and decline that
            // follow both find no valid invitation.
            s.command(b, "dungeon decline Alice");
            assertEquals(List.of("Invitation declined."), TestServer.take(b));
            assertEquals(List.of("Bob declined your party invite."), TestServer.take(a));
            s.command(b, "dungeon accept Alice");
            s.command(b, "dungeon decline Alice");
            assertEquals(List.of("No valid invitation from that leader.", "No valid invitation from that leader."),
                    TestServer.take(b));

            // A fresh invite is needed after the decline; accepting it puts both players in the
            // same party.
            s.command(a, "dungeon invite Bob");
            s.command(b, "dungeon accept Alice");
            assertTrue(TestServer.said(b).contains("You joined the party."));
            assertTrue(TestServer.said(a).contains("Bob accepted your party invite."));
            assertEquals(s.plugin.getPartySystem().getParty(a.getUniqueId()), s.plugin.getPartySystem().getParty(b.getUniqueId()));
            // Lets the party's asynchronous save finish before the server stops.
            s.tick(1);
        }
    }

    @Test
    void shopPurchaseByClickSpendsTokensOrRefuses() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);
            // The shop opens as a 27-slot inventory, which becomes the player's open view that the
            // click events below target.
            s.command(a, "dungeon shop");
            assertTrue(TestServer.said(a).contains("[opened] Dungeon Shop (27 slots)"));

            // Slot 10 of the built-in stock: a Healing Draft for 120 tokens.
            InventoryClickEvent click = Bukkit.getPluginManager()
                    .callEvent(new InventoryClickEvent(a.getOpenInventory(), 10, ClickType.LEFT));
            // The click is cancelled, and with 0 tokens against the price of 120 the purchase is
            // refused, so no golden apple arrives.
            assertTrue(click.isCancelled());
            assertEquals(List.of("Not enough tokens. Required: 120, current: 0"), TestServer.take(a));
            assertEquals(0, goldenApples(a));

            // With 200 tokens the same click succeeds: 200 - 120 leaves the 80 asserted below, and
            // one golden apple lands in the inventory.
            s.plugin.getDataStorage().addTokens(a.getUniqueId(), 200);
            Bukkit.getPluginManager().callEvent(new InventoryClickEvent(a.getOpenInventory(), 10, ClickType.LEFT));
            assertEquals(List.of("Purchased item for 120 tokens."), TestServer.take(a));
            assertEquals(1, goldenApples(a));
            assertEquals(80, s.plugin.getDataStorage().getTokens(a.getUniqueId()));

            // With a full inventory the item bought is dropped at the buyer's feet.
            a.getInventory().clear();
            // addItem returns the stacks that did not fit, so the empty loop keeps adding 64 stone
            // until one does not fit, leaving no free slot.
            while (a.getInventory().addItem(new ItemStack(Material.STONE, 64)).isEmpty()) {
            }
            // Adding 120 brings the balance back to 200, so a balance of 80 afterwards shows the
            // full 120 was charged even though the item could not be stored.
            s.plugin.getDataStorage().addTokens(a.getUniqueId(), 120);
            Bukkit.getPluginManager().callEvent(new InventoryClickEvent(a.getOpenInventory(), 10, ClickType.LEFT));
            assertEquals(List.of("Purchased item for 120 tokens."), TestServer.take(a));
            assertEquals(80, s.plugin.getDataStorage().getTokens(a.getUniqueId()));
            // The bought apple must appear as a dropped item entity less than one block from the
            // buyer.
            assertTrue(a.getWorld().getEntities().stream().anyMatch(entity -> entity instanceof Item item
                    && item.getItemStack().getType() == Material.GOLDEN_APPLE
                    && item.getLocation().distance(a.getLocation()) < 1.0));
        }
    }

    /**
     * Counts golden apples across every slot, skipping empty slots that come back as null, and
     * sums stack amounts so a multi-item stack counts in full.
     */
    private static int goldenApples(Player player) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == Material.GOLDEN_APPLE).mapToInt(item -> item.getAmount()).sum();
    }

    @Test
    void contractsShowProgressOrThatTheyAreOff() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);
            // With the default config both contracts are listed with zero progress and their token
            // rewards, and nothing else is sent.
            s.command(a, "dungeon contracts");
            assertEquals(List.of("Dungeon Contracts",
                    "- Daily: Complete 2 Expert Runs (Deathless) [0/2] (+240 tokens)",
                    "- Weekly: Complete 5 Master+ Runs [0/5] (+900 tokens)"), TestServer.take(a));
        }
        // A second server, started with contracts.enabled set to false, replaces the listing with
        // a single disabled line.
        try (TestServer s = TestServer.start(cfg -> cfg.set("contracts.enabled", false))) {
            Player a = s.join("Alice");
            TestServer.take(a);
            s.command(a, "dungeon contracts");
            assertEquals(List.of("Contracts system is disabled."), TestServer.take(a));
        }
    }

    @Test
    void leaderboardAllTimeAndWeeklyAfterAClear() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);

            // Each load finishes before the next command: two loads run on their own workers in no fixed order.
            s.command(a, "dungeon leaderboard novice");
            s.tick(2);
            assertEquals(List.of("Loading all-time leaderboard for Novice...", "No leaderboard entries yet."),
                    TestServer.take(a));
            s.command(a, "dungeon leaderboard novice weekly");
            s.tick(2);
            assertEquals(List.of("Loading weekly leaderboard for Novice...", "No weekly leaderboard entries yet."),
                    TestServer.take(a));
            // "monthly" is not an accepted period and yields the usage line, while an unknown tier
            // yields the tier list; neither needs a tick, so both replies are taken together.
            s.command(a, "dungeon leaderboard novice monthly");
            s.command(a, "dungeon leaderboard mythic");
            assertEquals(List.of("Usage: /dungeon leaderboard <tier> [weekly|alltime]",
                    "Invalid tier. Use: novice, apprentice, expert, master, legendary."), TestServer.take(a));

            // A novice clear: the run's boss is struck down.
            s.command(a, "dungeon create novice");
            s.tick(2);
            // Alice made no party, yet create gave her one; the first eight characters of its id
            // are how the board names the party.
            String party = s.plugin.getPartySystem().getParty(a.getUniqueId()).getPartyId().toString().substring(0, 8);
            LivingEntity boss = (LivingEntity) Bukkit.getEntity(
                    s.plugin.getInstanceManager().getInstanceByPlayer(a.getUniqueId()).getBossEntityId());
            // Up to five heavy hits, each followed by a tick, stop as soon as the boss is dead;
            // the five extra ticks after let the clear be recorded before the board is read.
            for (int i = 0; i < 5 && !boss.isDead(); i++) {
                boss.damage(100_000, a);
                s.tick(1);
            }
            s.tick(5);
            TestServer.take(a);

            // Without a period argument the board is all-time, which leaves out the weekly reward
            // line.
            s.command(a, "dungeon leaderboard novice");
            s.tick(2);
            String board = TestServer.said(a);
            assertTrue(board.contains("All-Time Top 1 - Novice"));
            assertTrue(board.contains("#1 Party " + party + " - "));
            assertFalse(board.contains("Weekly rewards"));

            // "week" is accepted as the weekly period, and only the weekly board adds the reward
            // amounts.
            s.command(a, "dungeon leaderboard novice week");
            s.tick(2);
            board = TestServer.said(a);
            assertTrue(board.contains("Weekly Top 1 - Novice"));
            assertTrue(board.contains("#1 Party " + party + " - "));
            assertTrue(board.contains("Weekly rewards: 500 / 300 / 150 tokens"));

            // Boards are kept per tier: the novice clear does not appear on the apprentice
            // all-time board.
            s.command(a, "dungeon leaderboard apprentice alltime");
            s.tick(2);
            assertTrue(TestServer.said(a).contains("No leaderboard entries yet."));
        }
    }

    @Test
    void tabCompletionSuggestsSubcommandsTiersFlagsAndNames() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            s.join("Bob");
            // Suggestions match the typed prefix regardless of case and keep the command's own
            // order rather than sorting, as leave before leaderboard shows.
            assertEquals(List.of("create", "contracts"), s.server.tabComplete(a, "dungeon c"));
            assertEquals(List.of("leave", "leaderboard"), s.server.tabComplete(a, "dungeon LE"));
            assertEquals(List.of("master"), s.server.tabComplete(a, "dungeon create m"));
            assertEquals(List.of("novice", "apprentice", "expert", "master", "legendary"),
                    s.server.tabComplete(a, "dungeon preview "));
            // After a create tier the only flag offered is hard; after a leaderboard tier the two
            // period names are offered.
            assertEquals(List.of("hard"), s.server.tabComplete(a, "dungeon create novice h"));
            assertEquals(List.of("weekly", "alltime"), s.server.tabComplete(a, "dungeon leaderboard expert "));
            // Online player names are offered for invite, matched regardless of case, so "b" gives
            // Bob but not Alice.
            assertEquals(List.of("Bob"), s.server.tabComplete(a, "dungeon invite b"));
            assertEquals(List.of("on", "off"), s.server.tabComplete(a, "dungeon guide o"));
            // No suggestions are given for an instance id.
            assertEquals(List.of(), s.server.tabComplete(a, "dungeon enter "));
        }
    }
}
