/*
 * Covers the /party command, its short p-prefixed aliases, and what happens when players join or
 * quit, driven by typed commands and the server's join and quit calls. Most checks use
 * TestServer.saw to look for a line among a player's received messages. take is called to clear
 * them where a later check must not match an earlier line. The party helper reads a player's
 * current party from the plugin's party system; a null result is how leaving, kicking and
 * disbanding are checked. Dungeon runs are started here only to set up ready checks, downed
 * members, and instances that quitting players leave behind.
 */
package com.example.mythicdungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.util.Comparator;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /party, its aliases, and the join and quit listeners, as players type and cause them. */
class PartyCommandTest {

    private static Party party(TestServer s, Player player) {
        return s.plugin.getPartySystem().getParty(player.getUniqueId());
    }

    @Test
    void noOrUnknownArgumentPrintsHelp() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            // A bare /party and an unknown subcommand both print the help; messages are taken in
            // between so the second check cannot pass on the first help.
            s.command(a, "party");
            assertTrue(TestServer.saw(a, "Party commands:"));
            TestServer.take(a);
            s.command(a, "party dance");
            assertTrue(TestServer.saw(a, "Party commands:"));
        }
    }

    @Test
    void createInviteAcceptAndInfo() throws Exception {
        // The party cap is set to two so a third invite runs into a full party.
        try (TestServer s = TestServer.start(cfg -> cfg.set("maxPartySize", 2))) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            Player c = s.join("Carol");
            // A second create by someone already in a party is refused.
            s.command(a, "party create");
            assertTrue(TestServer.saw(a, "Party created."));
            s.command(a, "party create");
            assertTrue(TestServer.saw(a, "You are already in a party."));

            // Inviting an offline name fails, and accepting before any invite finds no valid
            // invitation.
            s.command(a, "party invite Zed");
            assertTrue(TestServer.saw(a, "Target player not online."));
            s.command(b, "party accept Alice");
            assertTrue(TestServer.saw(b, "No valid invitation from that leader"));
            s.command(a, "party invite Bob");
            assertTrue(TestServer.saw(a, "Invitation sent to Bob."));
            assertTrue(TestServer.saw(b, "Alice invited you to a party."));
            s.command(b, "party accept Alice");
            assertTrue(TestServer.saw(b, "You joined the party."));
            assertTrue(TestServer.saw(a, "Bob accepted your party invite."));
            assertEquals(party(s, a), party(s, b));

            // Only the leader invites, and not into a full party.
            s.command(b, "party invite Carol");
            // Bob is not the leader, and Alice's party is full at 2 of 2, so both invites fail and
            // Carol receives none.
            assertTrue(TestServer.saw(b, "Could not invite player."));
            s.command(a, "party invite Carol");
            assertTrue(TestServer.saw(a, "Could not invite player."));
            assertFalse(TestServer.saw(c, "invited you"));

            TestServer.take(b);
            // info lists the party id, the leader, the size against the cap, and each member with
            // status OK while nobody is downed.
            s.command(b, "party info");
            List<String> info = TestServer.take(b);
            assertTrue(info.contains("Party: " + party(s, a).getPartyId()));
            assertTrue(info.contains("Leader: Alice"));
            assertTrue(info.contains("Members: 2/2"));
            assertTrue(info.contains(" - Alice | OK"));
            assertTrue(info.contains(" - Bob | OK"));
            // Carol never joined, so she has no party to show.
            s.command(c, "party info");
            assertTrue(TestServer.saw(c, "You are not in a party."));
        }
    }

    @Test
    void declineRemovesTheInvite() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            s.command(a, "party create");
            s.command(a, "party invite Bob");
            // Declining tells the leader and removes the invite, so a second decline finds nothing
            // and accepting leaves Bob without a party.
            s.command(b, "party decline Alice");
            assertTrue(TestServer.saw(b, "Invitation declined."));
            assertTrue(TestServer.saw(a, "Bob declined your party invite."));
            TestServer.take(b);
            s.command(b, "party decline Alice");
            assertTrue(TestServer.saw(b, "No valid invitation from that leader."));
            s.command(b, "party accept Alice");
            assertNull(party(s, b));
        }
    }

    @Test
    void kickOnlyByTheLeader() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            s.formParty(a, b);
            // Bob is a member, so his kick of the leader fails; an offline target is rejected by
            // name.
            s.command(b, "party kick Alice");
            assertTrue(TestServer.saw(b, "Could not kick that player."));
            s.command(a, "party kick Zed");
            assertTrue(TestServer.saw(a, "Target player not online."));
            // The kick tells both players, removes Bob, and leaves Alice alone in the party.
            s.command(a, "party kick Bob");
            assertTrue(TestServer.saw(a, "Kicked Bob from the party."));
            assertTrue(TestServer.saw(b, "You were kicked from the party by Alice."));
            assertNull(party(s, b));
            assertEquals(1, party(s, a).getMembers().size());
        }
    }

    @Test
    void leaveByAMemberAndByTheLeader() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            Player c = s.join("Carol");
            // Leaving with no party is refused; a member who leaves tells the leader and loses the
            // party.
            s.command(c, "party leave");
            assertTrue(TestServer.saw(c, "You are not in a party."));
            s.formParty(a, b, c);
            s.command(b, "party leave");
            assertTrue(TestServer.saw(b, "You left the party."));
            assertTrue(TestServer.saw(a, "Bob left the party."));
            assertNull(party(s, b));

            // A leader leaving disbands the party.
            s.command(a, "party leave");
            // Carol is told who left, and both Alice and Carol end with no party.
            assertTrue(TestServer.saw(c, "The party was disbanded because Alice left."));
            assertNull(party(s, a));
            assertNull(party(s, c));
        }
    }

    @Test
    void disbandOnlyByTheLeader() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            s.formParty(a, b);
            // Only the leader may disband; afterwards the party system holds no parties at all.
            s.command(b, "party disband");
            assertTrue(TestServer.saw(b, "Only the party leader can disband the party."));
            s.command(a, "party disband");
            assertTrue(TestServer.saw(a, "The party was disbanded by Alice."));
            assertTrue(TestServer.saw(b, "The party was disbanded by Alice."));
            assertNull(party(s, a));
            assertNull(party(s, b));
            assertTrue(s.plugin.getPartySystem().getPartiesSnapshot().isEmpty());
        }
    }

    @Test
    void readyUnreadyAndCancelAReadyCheck() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            Player c = s.join("Carol");
            s.formParty(a, b, c);
            // Readying with no ready check under way is refused.
            s.command(b, "party ready");
            assertTrue(TestServer.saw(b, "There is no active ready check."));

            // The leader's create opens a ready check with Alice already counted, so Bob's ready
            // makes 2 of 3 and info names both ready members.
            s.command(a, "dungeon create novice");
            s.command(b, "party ready");
            assertTrue(TestServer.saw(c, "Bob is ready. [2/3 ready]"));
            TestServer.take(c);
            s.command(c, "party info");
            List<String> info = TestServer.take(c);
            assertTrue(info.stream().anyMatch(l -> l.startsWith("Ready Check: NOVICE | Normal | ")));
            assertTrue(info.contains("Ready (2/3): Alice, Bob"));

            // Unready is announced to the party; only the leader may cancel, and cancelling clears
            // the party's check.
            s.command(b, "party unready");
            assertTrue(TestServer.saw(a, "Bob is no longer ready."));
            s.command(b, "party cancel");
            assertTrue(TestServer.saw(b, "Only the party leader can cancel a ready check."));
            s.command(a, "party cancel");
            assertTrue(TestServer.saw(c, "Alice cancelled the ready check."));
            assertNull(s.plugin.getPartySystem().getReadyCheck(party(s, a).getPartyId()));

            // Everyone ready launches the run.
            s.command(a, "dungeon create novice");
            // With all three ready, forty ticks let the instance be built and Carol placed in its
            // world.
            s.command(b, "party ready");
            s.command(c, "party ready");
            assertTrue(TestServer.saw(c, "Everyone is ready. Generating dungeon..."));
            s.tick(40);
            DungeonInstance instance = s.plugin.getInstanceManager().getInstanceByPlayer(c.getUniqueId());
            assertNotNull(instance);
            assertEquals(instance.getWorld(), c.getWorld());
        }
    }

    @Test
    void reviveADownedMember() throws Exception {
        try (TestServer s = TestServer.start(cfg -> cfg.set("runModifiers.enabled", false))) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            s.formParty(a, b);
            s.command(a, "dungeon create novice");
            s.command(b, "party ready");
            s.tick(40);
            // Reviving a member who is not downed fails.
            s.command(a, "party revive Bob");
            assertTrue(TestServer.saw(a, "Cannot revive this player."));

            // 100 damage from a spawned zombie downs Bob rather than killing him, and info then
            // lists him as DOWNED.
            b.damage(100, b.getWorld().spawnEntity(b.getLocation(), EntityType.ZOMBIE));
            TestServer.take(a);
            s.command(a, "party info");
            assertTrue(TestServer.take(a).stream().anyMatch(l -> l.startsWith(" - Bob | DOWNED (")));
            // Alice is moved two blocks from Bob before the revive that succeeds and clears his
            // downed state.
            a.teleport(b.getLocation().add(0, 0, 2));
            s.command(a, "party revive Bob");
            assertTrue(TestServer.saw(a, "You revived Bob."));
            assertTrue(TestServer.saw(b, "You were revived by Alice."));
            assertFalse(s.plugin.getPartySystem().isDowned(b.getUniqueId()));
        }
    }

    @Test
    void aliasesRunThePartySubcommands() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            // Each alias runs its subcommand: pcreate, pinvite and paccept form a party, pinfo
            // shows the default cap of 5, previve refuses a standing member, and pkick removes
            // Bob.
            s.command(a, "pcreate");
            s.command(a, "pinvite Bob");
            s.command(b, "paccept Alice");
            assertEquals(party(s, a), party(s, b));
            s.command(a, "pinfo");
            assertTrue(TestServer.saw(a, "Members: 2/5"));
            s.command(a, "previve Bob");
            assertTrue(TestServer.saw(a, "Cannot revive this player."));
            s.command(a, "pkick Bob");
            assertNull(party(s, b));

            // After a fresh invite, pleave ends Bob's membership and pdisband ends the party.
            s.command(a, "pinvite Bob");
            s.command(b, "paccept Alice");
            s.command(b, "pleave");
            assertTrue(TestServer.saw(b, "You left the party."));
            s.command(a, "pdisband");
            assertNull(party(s, a));
        }
    }

    @Test
    void quitHandsThePartyOverAndClosesAnAbandonedRun() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            Player c = s.join("Carol");
            s.formParty(a, b, c);
            s.command(a, "dungeon create novice");
            s.command(b, "party ready");
            s.command(c, "party ready");
            s.tick(40);
            // With three members ready, all are in one run, whose instance is kept for the world
            // check at the end.
            DungeonInstance instance = s.plugin.getInstanceManager().getInstanceByPlayer(a.getUniqueId());
            assertNotNull(instance);

            // The remaining member whose UUID sorts first leads.
            Player heir = List.of(b, c).stream()
                    .min(Comparator.comparing(p -> p.getUniqueId().toString())).orElseThrow();
            Player other = heir == b ? c : b;
            // When the leader quits, leadership passes to the heir, who is told, and two members
            // remain.
            s.server.quit(a);
            assertTrue(TestServer.saw(heir, "You are now the party leader."));
            assertEquals(heir.getUniqueId(), party(s, heir).getLeader());
            assertEquals(2, party(s, heir).getMembers().size());

            // The run stays open while the heir is online and closes only when the last member
            // quits, after which its world no longer counts as an instance world.
            s.server.quit(other);
            assertEquals(1, s.plugin.getInstanceManager().getActiveInstances().size());
            s.server.quit(heir);
            assertTrue(s.plugin.getInstanceManager().getActiveInstances().isEmpty());
            assertFalse(s.plugin.getInstanceManager().isInstanceWorld(instance.getWorld().getName()));
        }
    }

    @Test
    void joinShowsTheTokenBalance() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Tokens are stored under the UUID derived from the name before Alice joins, so the
            // join greeting shows that balance of 42.
            s.plugin.getDataStorage().setTokens(Player.offlineUuid("Alice"), 42);
            Player a = s.join("Alice");
            assertTrue(TestServer.saw(a, "Dungeon Tokens: 42"));
        }
    }
}
