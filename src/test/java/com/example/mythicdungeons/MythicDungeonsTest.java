/*
 * Tests the plug-in's enable and disable and the shipped resources it reads, each against a fresh
 * TestServer closed by try-with-resources, so no state carries between tests. A test joins
 * players, sends /dungeon commands, and reads back what the player was sent: TestServer.take
 * drains the collected messages and saw checks them. Expected values come from the shipped
 * resources or the server's own config files rather than from fixed literals.
 */
package com.example.mythicdungeons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The plug-in's enable and disable, and the shipped resources it reads. */
class MythicDungeonsTest {

    /**
     * The NOVICE theme name must survive enable: an existing dungeons.yml is kept, while files not
     * yet present are copied in.
     */
    @Test
    void enableCopiesMissingResourcesKeepsEditedOnesAndCreatesStorage() throws Exception {
        // An admin's edited dungeons.yml is already in the data folder before the first enable.
        try (TestServer s = TestServer.start(cfg -> writeEditedDungeons())) {
            File data = s.plugin.getDataFolder();
            // Byte-for-byte equality with the classpath copy shows a missing file is copied
            // unchanged.
            assertArrayEquals(resource("bosses.yml"), Files.readAllBytes(new File(data, "bosses.yml").toPath()));
            assertArrayEquals(resource("loot.yml"), Files.readAllBytes(new File(data, "loot.yml").toPath()));
            assertEquals("Sunken Ossuary", YamlConfiguration.loadConfiguration(new File(data, "dungeons.yml")).getString("tiers.NOVICE.name"));
            assertFalse(YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getBoolean("updateChecker.enabled"));
            // A non-zero length shows the storage file was both created and written during enable.
            assertTrue(new File(data, "mythicdungeons.db").length() > 0);

            Player alice = s.join("Alice");
            s.command(alice, "dungeon preview novice");
            assertTrue(TestServer.saw(alice, "Theme: Sunken Ossuary | Recommended Level: 1"));
        }
    }

    @Test
    void previewShowsEachTierAsDungeonsYmlDefinesIt() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.join("Alice");
            ConfigurationSection tiers = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "dungeons.yml"))
                    .getConfigurationSection("tiers");
            int hardCap = s.plugin.getConfig().getInt("dungeonGeneration.maxRoomsHardCap");
            for (DungeonTier tier : DungeonTier.values()) {
                ConfigurationSection t = tiers.getConfigurationSection(tier.name());
                // Draining first leaves only this tier's preview output for the checks that
                // follow.
                TestServer.take(alice);
                s.command(alice, "dungeon preview " + tier.name().toLowerCase(Locale.ROOT));
                int min = t.getInt("minRooms");
                // The expected maximum is maxRooms capped by the hard cap, but the cap never drops
                // below minRooms. Example: min 8, max 12, cap 10 gives "8-10"; with cap 5 it gives
                // "8-8".
                int max = Math.min(t.getInt("maxRooms"), Math.max(hardCap, min));
                // The tier name is the failure message, so a failing assertion shows which tier
                // broke.
                assertTrue(TestServer.saw(alice, "Theme: " + t.getString("name") + " | Recommended Level: " + t.getInt("recommendedLevel")), tier.name());
                assertTrue(TestServer.saw(alice, "Rooms: " + min + "-" + max + " |"), tier.name());
                assertTrue(TestServer.saw(alice, "Time Limit: " + duration(t.getLong("timeLimitSeconds")) + " |"), tier.name());
            }
            TestServer.take(alice);
            s.command(alice, "dungeon preview");
            s.command(alice, "dungeon preview mythic");
            // Each bad command must produce exactly one line: usage for the missing tier, then the
            // invalid-tier list.
            assertEquals(List.of("Usage: /dungeon preview <tier> [hard]",
                    "Invalid tier. Use: novice, apprentice, expert, master, legendary."), TestServer.take(alice));
        }
    }

    @Test
    void disableClosesOpenRunsAndDeletesTheirWorlds() throws Exception {
        try (TestServer s = TestServer.start()) {
            Player alice = s.join("Alice");
            s.command(alice, "dungeon create novice");
            // The run can start some ticks after the command, so this polls for up to 100 ticks
            // until the player is mapped to a run.
            for (int i = 0; i < 100 && s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId()) == null; i++) {
                s.tick(1);
            }
            DungeonInstance run = s.plugin.getInstanceManager().getInstanceByPlayer(alice.getUniqueId());
            assertNotNull(run, "the run did not start");
            World world = run.getWorld();
            File folder = new File(Bukkit.getWorldContainer(), world.getName());
            assertTrue(folder.exists());

            // Disabling must close every run, unload and delete its world folder, and return the
            // player to the main world.
            Bukkit.getPluginManager().disablePlugin(s.plugin);
            assertFalse(s.plugin.isEnabled());
            assertTrue(s.plugin.getInstanceManager().getActiveInstances().isEmpty());
            assertNull(Bukkit.getWorld(world.getName()));
            assertFalse(folder.exists());
            assertEquals("world", alice.getWorld().getName());
        }
    }

    /**
     * Saving into plugins/MythicDungeons before enable makes the plug-in treat the edited file as
     * already present. Checked exceptions are wrapped because this runs inside a lambda.
     */
    private static void writeEditedDungeons() {
        try {
            YamlConfiguration dungeons = new YamlConfiguration();
            dungeons.loadFromString(new String(resource("dungeons.yml"), StandardCharsets.UTF_8));
            dungeons.set("tiers.NOVICE.name", "Sunken Ossuary");
            dungeons.save(new File(Bukkit.getWorldContainer(), "plugins/MythicDungeons/dungeons.yml"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] resource(String name) throws Exception {
        // Reads the copy shipped on the classpath, the reference the data folder files are
        // compared with.
        try (InputStream in = MythicDungeonsTest.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** As the preview writes a duration: leading zero units dropped. */
    private static String duration(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long sec = seconds % 60;
        // Example: 3725 gives "1h 2m 5s", 3605 gives "1h 0m 5s", 600 gives "10m 0s", and 45 gives
        // "45s".
        return h > 0 ? h + "h " + m + "m " + sec + "s" : m > 0 ? m + "m " + sec + "s" : sec + "s";
    }
}
