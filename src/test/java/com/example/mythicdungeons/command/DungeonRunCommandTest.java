/*
 * Exercises the /dungeon subcommands that create, enter, leave and inspect a run, checking both
 * chat replies and the worlds players end up in. A run lives in its own world named md_instance_
 * followed by its id, so runId recovers the id from where a player stands and fails if the player
 * is outside such a world. Creation answers at once, but the world appears only after server
 * ticks, so each test ticks before reading the id. Parties come from s.formParty, and a config
 * override passed to start lowers the cap on live instances.
 */
package com.example.mythicdungeons.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.TestServer;

import java.io.File;
import java.util.List;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The /dungeon commands that start, join, leave and steer a run. */
class DungeonRunCommandTest {

    /** The id of the run the player is in, read from the instance world's name. */
    private static String runId(Player player) {
        // The assertion fails the test with the world name when the player is still in an ordinary
        // world, instead of cutting a prefix that is not there.
        String world = player.getWorld().getName();
        assertTrue(world.startsWith("md_instance_"), "not in an instance world: " + world);
        return world.substring("md_instance_".length());
    }

    @Test
    void soloCreateGeneratesTheWorldAndInfoListQueueDescribeIt() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            TestServer.take(a);

            // Three errors before anything exists: an unknown tier, info outside a run, and queue
            // with no party.
            s.command(a, "dungeon create mythic");
            s.command(a, "dungeon info");
            s.command(a, "dungeon queue");
            assertEquals(List.of("Invalid tier. Use: novice, apprentice, expert, master, legendary.",
                    "You are not inside a dungeon instance.",
                    "You are not in a party. Use /party create first."), TestServer.take(a));

            // No tier means novice; the world is built on the next tick.
            s.command(a, "dungeon create");
            // The queue reply arrives at once, but the player stays in the main world until the
            // ticks below build the instance.
            s.command(a, "dungeon queue");
            String text = TestServer.said(a);
            assertTrue(text.contains("[NOVICE]..."));
            assertTrue(text.contains("Your party is next up right now."));
            assertEquals("world", a.getWorld().getName());
            s.tick(2);
            String id = runId(a);
            // The instance world is registered with the server under the prefixed id, and the
            // entry message names the same id.
            assertNotNull(s.server.getWorld("md_instance_" + id));
            assertTrue(TestServer.said(a).contains("Entered dungeon instance " + id + " [NOVICE]"));

            s.command(a, "dungeon info");
            text = TestServer.said(a);
            assertTrue(text.contains("Instance: " + id + " | Tier: NOVICE"));
            assertTrue(text.contains("Hard Mode: OFF | Party: 1 players"));
            // Novice runs have a 15-minute limit; elapsed and remaining times vary, so only the
            // fixed parts of the line are checked.
            assertTrue(text.contains("Time: ") && text.contains(" / 15m 0s | Remaining: "));
            assertTrue(text.contains("Boss: ") && text.contains(" | HP "));

            s.command(a, "dungeon list");
            text = TestServer.said(a);
            // The default cap on active instances is 10; one run exists now and nothing is
            // waiting.
            assertTrue(text.contains("Active instances: 1/10"));
            assertTrue(text.contains(id + " | Tier NOVICE | Party "));
            assertTrue(text.contains("Queue size: 0"));

            // Once the run exists, queue reports the active instance and a second create is
            // refused instead of starting another.
            s.command(a, "dungeon queue");
            assertTrue(TestServer.said(a).contains("Your party already has an active dungeon instance " + id + "."));
            s.command(a, "dungeon create novice");
            assertEquals(List.of("Your party already has an active dungeon instance."), TestServer.take(a));
        }
    }

    @Test
    void partyReadyCheckStartsAHardRunWithEveryoneInside() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            s.formParty(a, b);

            // Bob is a member, not the leader, so his create is refused.
            s.command(b, "dungeon create novice");
            assertEquals(List.of("Only the party leader can start a dungeon."), TestServer.take(b));

            // With a party, create starts a 45-second ready check instead of building a world;
            // only Alice can be the one ready, so Bob's queue view shows 1/2.
            s.command(a, "dungeon create apprentice hard");
            assertTrue(TestServer.said(b).contains("Alice started a ready check for APPRENTICE | Hard Mode | 45s"));
            s.command(b, "dungeon queue");
            assertTrue(TestServer.said(b).contains("Your party is in a ready check for Apprentice (1/2 ready, "));
            s.tick(2);
            // Ticks pass and only the main world exists, so nothing is generated before every
            // member is ready.
            assertEquals(1, s.server.getWorlds().size());

            // Bob's ready completes the check, and two ticks later both members stand in the same
            // instance world.
            s.command(b, "party ready");
            assertTrue(TestServer.said(a).contains("Everyone is ready. Generating dungeon..."));
            s.tick(2);
            String id = runId(a);
            assertEquals(a.getWorld(), b.getWorld());

            s.command(b, "dungeon info");
            String info = TestServer.said(b);
            assertTrue(info.contains("Instance: " + id + " | Tier: APPRENTICE"));
            assertTrue(info.contains("Hard Mode: ON | Party: 2 players"));

            // Room mobs start at full health, scaled by a fifth for the second tier level.
            List<LivingEntity> mobs = a.getWorld().getLivingEntities().stream()
                    .filter(entity -> entity.hasMetadata("md_room_mob")).toList();
            assertFalse(mobs.isEmpty());
            for (LivingEntity mob : mobs) {
                // Each room mob's health equals its maximum within 1e-9, so mobs spawn at full
                // health whatever their scaled maximum.
                assertEquals(mob.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), mob.getHealth(), 1e-9);
            }
        }
    }

    @Test
    void enterRejoinsAndTheLastOneOutClosesTheRun() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            Player b = s.join("Bob");
            Player c = s.join("Carol");
            s.formParty(a, b);
            s.command(a, "dungeon create novice");
            s.command(b, "party ready");
            s.tick(2);
            // The id and world are kept so the run can still be found after Bob leaves it.
            String id = runId(b);
            World instanceWorld = b.getWorld();
            TestServer.take(b);

            // Bob leaving returns him to the main world, but the instance world stays loaded
            // because Alice is still inside.
            s.command(b, "dungeon leave");
            assertEquals("world", b.getWorld().getName());
            assertTrue(TestServer.said(b).contains("You left the dungeon instance."));
            assertNotNull(s.server.getWorld(instanceWorld.getName()));

            // A missing id gives usage and an unknown id fails; Carol, who is outside the run's
            // party, is refused even the real id and stays in the main world.
            s.command(b, "dungeon enter");
            s.command(b, "dungeon enter nope");
            s.command(c, "dungeon enter " + id);
            assertEquals(List.of("Usage: /dungeon enter <instanceId>", "Could not enter that instance."), TestServer.take(b));
            assertTrue(TestServer.said(c).contains("Could not enter that instance."));
            assertEquals("world", c.getWorld().getName());

            // Bob rejoins with the real id and lands back in the same world.
            s.command(b, "dungeon enter " + id);
            assertTrue(TestServer.said(b).contains("Entered dungeon instance " + id + "."));
            assertEquals(instanceWorld, b.getWorld());

            // Alice leaving keeps the world loaded; Bob, the last one out, unloads it, and its
            // folder under the world container is deleted.
            s.command(a, "dungeon leave");
            assertNotNull(s.server.getWorld(instanceWorld.getName()));
            s.command(b, "dungeon leave");
            assertNull(s.server.getWorld(instanceWorld.getName()));
            assertFalse(new File(s.server.getWorldContainer(), instanceWorld.getName()).exists());
            assertEquals("world", a.getWorld().getName());
            assertEquals("world", b.getWorld().getName());
            TestServer.take(b);
            // After the run is closed, leave has no instance to act on.
            s.command(b, "dungeon leave");
            assertEquals(List.of("You are not inside a dungeon instance."), TestServer.take(b));
        }
    }

    @Test
    void queuedWhenTheInstanceLimitIsReachedAndStartedWhenASlotFrees() throws Exception {
        // The cap is lowered to one active instance so Carol's run cannot start while Alice's
        // exists.
        try (TestServer s = TestServer.start(cfg -> cfg.set("maxActiveInstances", 1))) {
            Player a = s.join("Alice");
            Player c = s.join("Carol");
            s.command(a, "dungeon create novice");
            s.tick(2);
            runId(a);
            TestServer.take(c);

            // The first create queues Carol, and repeating it is refused instead of queuing her
            // twice; her requested tier and hard mode stay in the queue entry.
            s.command(c, "dungeon create expert hard");
            assertEquals(List.of("All dungeon instances are currently busy. Your party was queued."), TestServer.take(c));
            s.command(c, "dungeon create expert hard");
            assertEquals(List.of("Your party is already queued for dungeon generation."), TestServer.take(c));
            s.command(c, "dungeon queue");
            String text = TestServer.said(c);
            assertTrue(text.contains("Position: #1 of 1"));
            assertTrue(text.contains("Requested Run: Expert | Mode: Hard"));
            s.command(c, "dungeon list");
            text = TestServer.said(c);
            assertTrue(text.contains("Active instances: 1/1"));
            assertTrue(text.contains("Queue size: 1"));

            // 120 ticks pass with the slot taken and Carol stays in the main world, so waiting
            // alone does not start her run; after Alice leaves, the next 120 ticks start Carol's
            // expert hard run.
            s.tick(120);
            assertEquals("world", c.getWorld().getName());
            s.command(a, "dungeon leave");
            s.tick(120);
            runId(c);
            s.command(c, "dungeon info");
            text = TestServer.said(c);
            assertTrue(text.contains("Tier: EXPERT"));
            assertTrue(text.contains("Hard Mode: ON"));
        }
    }

    @Test
    void unstuckTeleportsThenWaitsOutItsCooldownUnlessAdmin() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player b = s.join("Bob");
            Player admin = s.joinOp("Alice");
            // Outside a run, unstuck only reports that the player is not in an instance.
            s.command(b, "dungeon unstuck");
            assertTrue(TestServer.said(b).contains("You are not inside a dungeon instance."));

            // Bob and the op each start their own solo run.
            s.command(b, "dungeon create novice");
            s.command(admin, "dungeon create novice");
            s.tick(2);
            TestServer.take(b);
            TestServer.take(admin);

            // The first unstuck sends exactly one line, a teleport message, and runId confirms Bob
            // is still inside the run's world.
            s.command(b, "dungeon unstuck");
            List<String> first = TestServer.take(b);
            assertEquals(1, first.size());
            assertTrue(first.get(0).startsWith("Teleported to safe room: "));
            runId(b);
            // A second use straight away hits the 45-second cooldown.
            s.command(b, "dungeon unstuck");
            assertEquals(List.of("Unstuck is on cooldown for 45s."), TestServer.take(b));

            // The op gets both teleports back to back, so the cooldown does not hold him back.
            s.command(admin, "dungeon unstuck");
            s.command(admin, "dungeon unstuck");
            List<String> twice = TestServer.take(admin);
            assertEquals(2, twice.size());
            assertTrue(twice.stream().allMatch(line -> line.startsWith("Teleported to safe room: ")));
        }
    }

    @Test
    void bossGuideOnOffToggleAndStatus() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player a = s.join("Alice");
            s.command(a, "dungeon create novice");
            s.tick(2);
            TestServer.take(a);

            // With no argument the guide reports its current state, ON by default, together with
            // the usage.
            s.command(a, "dungeon guide");
            assertEquals(List.of("Boss guide is currently ON. Usage: /dungeon guide <on|off|status|toggle>"), TestServer.take(a));
            // Within forty ticks a guide that is on sends a boss line to the action bar.
            s.tick(40);
            assertTrue(TestServer.said(a).contains("[action bar] Boss "));

            // Turning the guide off first sends an empty action bar and then the confirmation;
            // status while off repeats the same "now OFF" line.
            s.command(a, "dungeon guide off");
            s.command(a, "dungeon guide status");
            assertEquals(List.of("[action bar] ", "Boss guide is now OFF.", "Boss guide is now OFF."), TestServer.take(a));
            // While the guide is off, forty ticks pass with no boss line.
            s.tick(40);
            assertFalse(TestServer.said(a).contains("[action bar] Boss "));

            // toggle flips OFF to ON, and the boss line returns.
            s.command(a, "dungeon guide toggle");
            assertEquals(List.of("Boss guide is now ON."), TestServer.take(a));
            s.tick(40);
            assertTrue(TestServer.said(a).contains("[action bar] Boss "));

            // toggle and on each report the resulting state, and any other word gives the usage
            // line alone.
            s.command(a, "dungeon guide toggle");
            s.command(a, "dungeon guide on");
            s.command(a, "dungeon guide sideways");
            assertEquals(List.of("Boss guide is now OFF.", "Boss guide is now ON.", "Usage: /dungeon guide <on|off|status|toggle>"),
                    TestServer.take(a));
        }
    }
}
