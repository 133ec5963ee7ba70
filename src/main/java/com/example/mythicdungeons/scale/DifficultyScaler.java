package com.example.mythicdungeons.scale;

import com.example.mythicdungeons.dungeon.DungeonTier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scales boss stats for a run: health and damage grow with party size, tier level and hard mode,
 * and ability cooldowns shorten at higher tiers. Run modifiers are applied elsewhere (BossManager
 * scales the boss section before this sees the base values).
 */
public class DifficultyScaler {

    private final JavaPlugin plugin;

    private double healthPerExtraPlayer;
    private double damagePerExtraPlayer;
    private double healthPerTierLevel;
    private double damagePerTierLevel;
    private double hardModeHealthMultiplier;
    private double hardModeDamageMultiplier;
    private double cooldownReductionPerTierLevel;

    public DifficultyScaler(JavaPlugin plugin) {
        this.plugin = plugin;
        // Loaded in the constructor, so every factor is set before any boss is scaled.
        reload();
    }

    /**
     * Fractions, so 0.35 means +35% per step; values read here apply to bosses spawned later.
     */
    public void reload() {
        // Reads the plugin's current in-memory config; reloadConfig must run first for file edits
        // to be seen.
        FileConfiguration config = plugin.getConfig();
        this.healthPerExtraPlayer = config.getDouble("difficulty.healthPerExtraPlayer", 0.35D);
        this.damagePerExtraPlayer = config.getDouble("difficulty.damagePerExtraPlayer", 0.10D);
        this.healthPerTierLevel = config.getDouble("difficulty.healthPerTierLevel", 0.25D);
        this.damagePerTierLevel = config.getDouble("difficulty.damagePerTierLevel", 0.15D);
        this.hardModeHealthMultiplier = config.getDouble("difficulty.hardModeHealthMultiplier", 1.5D);
        this.hardModeDamageMultiplier = config.getDouble("difficulty.hardModeDamageMultiplier", 1.3D);
        this.cooldownReductionPerTierLevel = config.getDouble("difficulty.cooldownReductionPerTierLevel", 0.08D);
    }

    /**
     * Each player beyond the first and each tier level above 1 add their fraction, and hard mode
     * multiplies the result. Example with the defaults: 1000 base, 3 players, EXPERT, hard mode
     * gives 1000 × 1.7 × 1.5 × 1.5 = 3825.
     */
    public double calculateBossHealth(double baseHealth, int partySize, DungeonTier tier, boolean hardMode) {
        return scale(baseHealth, partySize, tier, hardMode, healthPerExtraPlayer, healthPerTierLevel, hardModeHealthMultiplier);
    }

    /**
     * The same rule as calculateBossHealth with the damage factors. Example with the defaults: 10
     * base, 3 players, EXPERT, hard mode gives 10 × 1.2 × 1.3 × 1.3 = 20.28.
     */
    public double calculateDamage(double baseDamage, int partySize, DungeonTier tier, boolean hardMode) {
        return scale(baseDamage, partySize, tier, hardMode, damagePerExtraPlayer, damagePerTierLevel, hardModeDamageMultiplier);
    }

    /**
     * Each tier level above 1 removes its fraction of the base length; the factor stops at zero,
     * so a cooldown is never negative. Example with the defaults: 200 ticks at LEGENDARY gives
     * 200 × 0.68 = 136.
     */
    public int adjustCooldownTicks(int baseTicks, DungeonTier tier) {
        // With the default of 0.08 the factor stays above zero at every tier. Larger values clamp:
        // 0.3 at LEGENDARY gives 1 − 1.2, which becomes 0.
        double factor = Math.max(0.0D, 1.0D - cooldownReductionPerTierLevel * (tier.getLevel() - 1));
        // Since the factor is never negative, this outer bound only matters for a negative base.
        return Math.max(0, (int) Math.round(baseTicks * factor));
    }

    private double scale(double base, int partySize, DungeonTier tier, boolean hardMode,
                         double perExtraPlayer, double perTierLevel, double hardModeMultiplier) {
        // Party sizes 0 and 1 both give a factor of 1, so an empty or solo run is never scaled
        // down.
        double partyFactor = 1.0D + perExtraPlayer * Math.max(0, partySize - 1);
        // Not clamped, unlike the cooldown factor, so a negative configured fraction can push this
        // to zero or below at high tiers.
        double tierFactor = 1.0D + perTierLevel * (tier.getLevel() - 1);
        // Hard mode multiplies rather than adds, so it compounds with the party and tier factors.
        double modeFactor = hardMode ? hardModeMultiplier : 1.0D;
        return base * partyFactor * tierFactor * modeFactor;
    }
}
