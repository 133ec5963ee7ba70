/*
 * Builds a bare JavaPlugin over an empty config in a temporary folder, so DifficultyScaler runs on
 * the defaults it supplies itself. The tests then check boss health, damage and cooldown figures
 * for several party sizes and tiers, with and without hard mode. They also check that a cooldown
 * setting changed in memory applies after reload().
 */
package com.example.mythicdungeons.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mythicdungeons.dungeon.DungeonTier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DifficultyScalerTest {
    @TempDir
    Path dataFolder;

    private JavaPlugin plugin;
    private DifficultyScaler scaler;

    @BeforeEach
    void setUp() throws IOException {
        // The empty file gives getConfig() nothing to read, so the expected values below are the
        // scaler's own defaults.
        Files.writeString(dataFolder.resolve("config.yml"), "");
        plugin = new JavaPlugin() { };
        plugin.init(new PluginDescriptionFile(new ByteArrayInputStream(
                "name: ScalerTest\nmain: none\nversion: '1'\n".getBytes(StandardCharsets.UTF_8))), dataFolder.toFile());
        scaler = new DifficultyScaler(plugin);
    }

    @Test
    void healthAndDamageGrowWithPartySizeTierAndHardMode() {
        assertEquals(1000.0, scaler.calculateBossHealth(1000.0, 1, DungeonTier.NOVICE, false), 1e-9);
        // Three players raise 1000 to 1700, so the two extra players add 700 together.
        assertEquals(1700.0, scaler.calculateBossHealth(1000.0, 3, DungeonTier.NOVICE, false), 1e-9);
        assertEquals(1500.0, scaler.calculateBossHealth(1000.0, 1, DungeonTier.EXPERT, false), 1e-9);
        assertEquals(1500.0, scaler.calculateBossHealth(1000.0, 1, DungeonTier.NOVICE, true), 1e-9);
        // The factors multiply: 1.7 for three players × 1.5 for EXPERT × 1.5 for hard mode =
        // 3.825.
        assertEquals(3825.0, scaler.calculateBossHealth(1000.0, 3, DungeonTier.EXPERT, true), 1e-9);

        assertEquals(10.0, scaler.calculateDamage(10.0, 1, DungeonTier.NOVICE, false), 1e-9);
        // For the same party, tier and mode, damage grows to 2.028 times its base, less than
        // health's 3.825.
        assertEquals(20.28, scaler.calculateDamage(10.0, 3, DungeonTier.EXPERT, true), 1e-9);
    }

    @Test
    void cooldownsShortenWithTierAndStopAtZero() {
        assertEquals(200, scaler.adjustCooldownTicks(200, DungeonTier.NOVICE));
        // LEGENDARY cuts 200 ticks to 136, a third shorter less a little (32%), while NOVICE keeps
        // the full cooldown.
        assertEquals(136, scaler.adjustCooldownTicks(200, DungeonTier.LEGENDARY));

        // With this larger reduction per tier level, the LEGENDARY cooldown bottoms out at 0 ticks
        // instead of going negative.
        plugin.getConfig().set("difficulty.cooldownReductionPerTierLevel", 0.3);
        // reload() is called so the scaler picks up the value just set on the in-memory config.
        scaler.reload();
        assertEquals(200, scaler.adjustCooldownTicks(200, DungeonTier.NOVICE));
        assertEquals(0, scaler.adjustCooldownTicks(200, DungeonTier.LEGENDARY));
    }
}
