/*
 * Gives the frost boss two attacks, each run from runBehaviour when its cooldownReady check
 * passes; both can fire in one call, Frost Nova first. Each attack reads its radius, damage
 * multiplier and slow from bossConfig with defaults, draws a snowflake ring, then damages and
 * slows alive party players inside the radius around the boss position taken once at the start of
 * the call. slowPlayers is the slow helper both attacks share.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Frost boss: a Frost Nova that chills and slows players close to her, and a Glacial Pull that
 * drags players from further out back to her and slows them.
 */
public class FrostQueenBoss extends CustomBoss {

    public FrostQueenBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection section, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.FROST_QUEEN, section, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        // With nobody alive there is nothing to hit, so the call returns before any cooldownReady
        // call is made.
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }
        Location center = entity.getLocation();

        // Defaults are radius 6, damage scaledDamage × 1.0, and a 4-second slow at amplifier 2,
        // which is Slowness III. With scaledDamage 10, each player within 6 blocks takes 10.
        if (cooldownReady("frost_nova", bossConfig.getInt("frostNovaCooldown", 14))) {
            double radius = bossConfig.getDouble("frostNovaRadius", 6.0);
            announce(players, ChatColor.AQUA + "Frost Nova!" + ChatColor.GRAY + " The air around the Queen freezes.");
            spawnCircle(center, Particle.SNOWFLAKE, radius, 48);
            damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("frostNovaDamageMultiplier", 1.0));
            slowPlayers(center, radius, bossConfig.getInt("frostNovaSlowSeconds", 4), bossConfig.getInt("frostNovaSlowAmplifier", 2));
        }

        if (cooldownReady("glacial_pull", bossConfig.getInt("glacialPullCooldown", 20))) {
            double radius = bossConfig.getDouble("glacialPullRadius", 14.0);
            announce(players, ChatColor.AQUA + "Glacial Pull!" + ChatColor.GRAY + " Icy winds drag you toward the Queen.");
            spawnCircle(center, Particle.SNOWFLAKE, radius, 64);
            // A negative strength turns the push toward the centre into a pull.
            pushPlayers(center, radius, -bossConfig.getDouble("glacialPullStrength", 1.0));
            // This runs after the pull and uses the same 14-block radius and centre. With
            // scaledDamage 10 the hit is 5, followed by 3 seconds of Slowness I (amplifier 0).
            damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("glacialPullDamageMultiplier", 0.5));
            slowPlayers(center, radius, bossConfig.getInt("glacialPullSlowSeconds", 3), 0);
        }
    }

    /**
     * Slows each alive party player within radius of center, comparing squared distances so no
     * square root is taken. seconds * 20 converts to ticks, so 4 seconds becomes 80. The effect is
     * ambient, has no particles and shows its icon.
     */
    private void slowPlayers(Location center, double radius, int seconds, int amplifier) {
        for (Player player : getAlivePartyPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radius * radius) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, seconds * 20, amplifier, true, false, true));
            }
        }
    }
}
