package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.instance.DungeonInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * The plug-in enabled on the stand-in server, as the console starts it, in a temporary folder.
 * Tests drive it with the commands and events a player causes.
 */
public final class TestServer implements AutoCloseable {
    public final Path dir;
    public final Server server;
    public final MythicDungeons plugin;

    private TestServer(Consumer<YamlConfiguration> config) throws Exception {
        // Each server gets its own temporary folder, and close() deletes it again, so tests never
        // share plug-in files.
        dir = Files.createTempDirectory("md-test");
        server = new Server(dir.toFile());
        // The plug-in is loaded before config.yml is written because its data folder is only known
        // once it is loaded.
        plugin = (MythicDungeons) server.loadPlugin(TestServer.class.getClassLoader());
        // config.yml as shipped, with the update checker off unless a test turns it on.
        YamlConfiguration yaml = new YamlConfiguration();
        // This is the config.yml from the test classpath. If it is missing, the stream is null and
        // readAllBytes throws.
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            yaml.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        yaml.set("updateChecker.enabled", false);
        // The test's edits are applied after the update-checker default, so a test can set
        // updateChecker.enabled back to true.
        config.accept(yaml);
        // The file is written before enablePlugins so that enabling reads the edited settings.
        yaml.save(new File(plugin.getDataFolder(), "config.yml"));
        // Enabling is left to the server; a failed enable shows only as isEnabled() staying false.
        server.enablePlugins();
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("plug-in did not enable");
        }
    }

    public static TestServer start() throws Exception {
        return new TestServer(c -> { });
    }

    public static TestServer start(Consumer<YamlConfiguration> config) throws Exception {
        return new TestServer(config);
    }

    public Player join(String name) {
        return server.join(name, false);
    }

    public Player joinOp(String name) {
        return server.join(name, true);
    }

    /** The player types "/line". */
    public void command(Player player, String line) {
        server.dispatchCommand(player, line);
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** The leader creates a party and each member joins it by invite; what they were sent is taken. */
    public void formParty(Player leader, Player... members) {
        command(leader, "party create");
        for (Player member : members) {
            command(leader, "party invite " + member.getName());
            command(member, "party accept " + leader.getName());
            // Each member's invite and accept messages are discarded so that assertions start from
            // an empty inbox.
            take(member);
        }
        take(leader);
        // The party counts the leader plus every member, so a member who could not join makes this
        // fail.
        assertEquals(members.length + 1, plugin.getPartySystem().getParty(leader.getUniqueId()).getMembers().size());
    }

    /**
     * The leader starts a novice run, with a party of the given members when there are any (they
     * ready up), and the server ticks until the leader stands in the run.
     */
    public DungeonInstance startRun(Player leader, Player... members) {
        if (members.length > 0) {
            formParty(leader, members);
        }
        command(leader, "dungeon create novice");
        for (Player member : members) {
            command(member, "party ready");
        }
        DungeonInstance run = null;
        // Polls for at most 100 ticks. It stops once the run exists and the leader is in its
        // world. A run that never appears leaves run null and fails below.
        for (int i = 0; i < 100 && (run == null || run.getWorld() != leader.getWorld()); i++) {
            tick(1);
            run = plugin.getInstanceManager().getInstanceByPlayer(leader.getUniqueId());
        }
        assertNotNull(run, "the run did not start");
        assertEquals(run.getWorld(), leader.getWorld());
        return run;
    }

    /** Hits the boss from the player until it dies, as a party fights it down. */
    public static void killBoss(DungeonInstance instance, Player p) {
        LivingEntity boss = (LivingEntity) Bukkit.getEntity(instance.getBossEntityId());
        // A hit equal to the current health need not kill, so it is repeated up to 20 times. A
        // boss still alive after that fails the assertion.
        for (int i = 0; i < 20 && !boss.isDead(); i++) {
            boss.damage(boss.getHealth(), p);
        }
        assertTrue(boss.isDead());
    }

    /** What the player was sent since the last call, as one text. */
    public static String said(Player player) {
        return String.join("\n", take(player));
    }

    /** What the player was sent since the last call, colour codes removed. */
    public static List<String> take(Player player) {
        // The lines are read before the list is cleared, so the next take or said starts after
        // them.
        List<String> received = player.getReceived();
        player.clearReceived();
        return received;
    }

    public static boolean saw(Player player, String text) {
        // This does not clear the list, so later checks still see these lines. Only take and said
        // reset it.
        return player.getReceived().stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws IOException {
        // The server is shut down before its folder is deleted.
        server.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes children before their directories. A failed delete is ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
