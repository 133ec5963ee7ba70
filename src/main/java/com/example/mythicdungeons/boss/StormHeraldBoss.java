/*
 * Runs the storm boss each call. First it makes sure the entity carries the reflect metadata.
 * Then, if any party player is alive, it fires Lightning Strike and Thunderclap when their
 * cooldownReady checks pass. Lightning picks random distinct players and hits a small area around
 * each, while Thunderclap damages and pushes everyone within a radius of the boss position read at
 * the start of the call.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lightning boss: an Electric Shield that reflects part of every player hit (BossManager reads
 * md_reflect), Lightning Strikes on random players, and a Thunderclap that blasts players away.
 */
public class StormHeraldBoss extends CustomBoss {

    public StormHeraldBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection section, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.STORM_HERALD, section, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        // Set here rather than at spawn, so a respawned entity gets its shield back as well.
        if (!entity.hasMetadata("md_reflect")) {
            entity.setMetadata("md_reflect", new FixedMetadataValue(plugin, true));
            // The reflect percent comes from config, 0.2 by default. It is written before the
            // empty-party return, so the shield is present even when nobody is alive.
            entity.setMetadata("md_reflect_percent", new FixedMetadataValue(plugin, bossConfig.getDouble("shieldReflectPercent", 0.2)));
        }
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }
        Location center = entity.getLocation();

        if (cooldownReady("lightning_strike", bossConfig.getInt("lightningCooldown", 8))) {
            // One more target in the last phase.
            int targets = bossConfig.getInt("lightningTargets", 2) + (phase >= 3 ? 1 : 0);
            // Shuffling a copy leaves players in its original order. subList caps the count at the
            // party size, so 3 targets with 1 alive player gives a single strike.
            List<Player> shuffled = new ArrayList<>(players);
            Collections.shuffle(shuffled);
            double damage = scaledDamage * bossConfig.getDouble("lightningDamageMultiplier", 1.3);
            for (Player target : shuffled.subList(0, Math.min(targets, shuffled.size()))) {
                Location strike = target.getLocation();
                target.sendMessage(ChatColor.YELLOW + "Lightning Strike!" + ChatColor.GRAY + " The storm finds you.");
                strike.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, strike, 2, 0.2, 1.0, 0.2, 0.01);
                // Each strike damages everyone within 2.5 blocks of its target, so a player near
                // two targets is hit twice. With scaledDamage 10, each hit is 13.
                damagePlayersInRadius(strike, bossConfig.getDouble("lightningRadius", 2.5), damage);
            }
        }

        if (cooldownReady("thunderclap", bossConfig.getInt("thunderclapCooldown", 15))) {
            double radius = bossConfig.getDouble("thunderclapRadius", 7.0);
            announce(players, ChatColor.YELLOW + "Thunderclap!" + ChatColor.GRAY + " A shockwave bursts from the Herald.");
            center.getWorld().playSound(center, Sound.ENTITY_WITHER_SPAWN, 0.8f, 1.6f);
            spawnCircle(center, Particle.EXPLOSION_LARGE, radius, 16);
            damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("thunderclapDamageMultiplier", 1.0));
            // A positive strength of 1.6 throws players away from the Herald, harder than the
            // Titan's default of 1.2.
            pushPlayers(center, radius, bossConfig.getDouble("thunderclapKnockback", 1.6));
        }
    }
}
