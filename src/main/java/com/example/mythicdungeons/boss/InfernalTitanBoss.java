/*
 * Gives the fire boss two attacks, run from runBehaviour when their cooldownReady checks pass:
 * Flame Nova around the boss, then Meteor on a random alive party player. Both scale damage from
 * scaledDamage by a bossConfig multiplier, so with scaledDamage 10 and the defaults the nova deals
 * 12 and the meteor 15.
 */
package com.example.mythicdungeons.boss;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.loot.LootManager;
import com.example.mythicdungeons.party.PartySystem;
import com.example.mythicdungeons.scale.DifficultyScaler;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fire boss: a Flame Nova that burns and throws back everyone near it, and a Meteor that lands on
 * one random player and burns those around them.
 */
public class InfernalTitanBoss extends CustomBoss {

    public InfernalTitanBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection section, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.INFERNAL_TITAN, section, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }
        Location center = entity.getLocation();

        // Nova defaults are radius 6, multiplier 1.2 and a positive push strength of 1.2. A
        // positive strength drives players away from the boss, the opposite of the Frost Queen's
        // negative pull.
        if (cooldownReady("flame_nova", bossConfig.getInt("flameNovaCooldown", 12))) {
            double radius = bossConfig.getDouble("flameNovaRadius", 6.0);
            announce(players, ChatColor.GOLD + "Flame Nova!" + ChatColor.GRAY + " The Titan erupts in fire.");
            spawnCircle(center, Particle.FLAME, radius, 48);
            center.getWorld().playSound(center, Sound.ENTITY_WITHER_AMBIENT, 1.0f, 0.8f);
            damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("flameNovaDamageMultiplier", 1.2));
            pushPlayers(center, radius, bossConfig.getDouble("flameNovaKnockback", 1.2));
        }

        if (cooldownReady("meteor", bossConfig.getInt("meteorCooldown", 18))) {
            // players is known to be non-empty here, so nextInt never gets a bound of 0. The
            // impact point is the target's position at this moment, and the 3.5-block splash also
            // hits anyone standing near them.
            Player target = players.get(ThreadLocalRandom.current().nextInt(players.size()));
            Location impact = target.getLocation();
            announce(players, ChatColor.RED + "Meteor!" + ChatColor.GRAY + " A burning rock falls on " + target.getName() + ".");
            impact.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, impact, 3, 0.5, 0.5, 0.5, 0.02);
            impact.getWorld().spawnParticle(Particle.LAVA, impact, 20, 1.0, 0.3, 1.0, 0.05);
            damagePlayersInRadius(impact, bossConfig.getDouble("meteorRadius", 3.5), scaledDamage * bossConfig.getDouble("meteorDamageMultiplier", 1.5));
        }
    }
}
