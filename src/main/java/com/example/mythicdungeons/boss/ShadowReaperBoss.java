/*
 * Runs the shadow boss's two attacks from runBehaviour when their cooldownReady checks pass.
 * Shadow Blink teleports the boss onto a random alive party player, then damages and darkens
 * everyone within a radius of that spot. The summon then spawns vex shades around wherever the
 * boss stands, through summonMinion. After a successful blink in the same call, that is the
 * target's spot.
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
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Darkness boss: a Shadow Blink onto a random player that strikes and darkens everyone near them,
 * and a summon of vex shades, one more for each phase after the first.
 */
public class ShadowReaperBoss extends CustomBoss {

    public ShadowReaperBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection section, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.SHADOW_REAPER, section, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }

        if (cooldownReady("shadow_blink", bossConfig.getInt("blinkCooldown", 10))) {
            Player target = players.get(ThreadLocalRandom.current().nextInt(players.size()));
            // The destination is read before the teleport, and the portal burst is drawn at the
            // boss's old position before it moves. The sound, smoke, damage and Darkness all use
            // the destination.
            Location destination = target.getLocation();
            double radius = bossConfig.getDouble("blinkRadius", 3.0);
            entity.getWorld().spawnParticle(Particle.PORTAL, entity.getLocation(), 40, 0.5, 1.0, 0.5, 0.1);
            entity.teleport(destination);
            destination.getWorld().playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.6f);
            destination.getWorld().spawnParticle(Particle.SMOKE_LARGE, destination, 30, 1.0, 1.0, 1.0, 0.02);
            announce(players, ChatColor.DARK_PURPLE + "Shadow Blink!" + ChatColor.GRAY + " The Reaper appears beside " + target.getName() + ".");
            // Defaults are radius 3, damage scaledDamage × 1.4 (14 with scaledDamage 10), and
            // Darkness for 4 seconds, which is 80 ticks at amplifier 0.
            damagePlayersInRadius(destination, radius, scaledDamage * bossConfig.getDouble("blinkDamageMultiplier", 1.4));
            int darknessTicks = bossConfig.getInt("blinkDarknessSeconds", 4) * 20;
            for (Player player : getAlivePartyPlayers()) {
                if (player.getLocation().distanceSquared(destination) <= radius * radius) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, darknessTicks, 0, true, false, true));
                }
            }
        }

        if (cooldownReady("summon_shades", bossConfig.getInt("summonCooldown", 20))) {
            // One extra vex is added per phase past the first: the default 2 gives 2 in phase 1
            // and 4 in phase 3.
            int count = bossConfig.getInt("summonCount", 2) + (phase - 1);
            announce(players, ChatColor.DARK_PURPLE + "Rise, shades!" + ChatColor.GRAY + " The Reaper summons " + count + " minions.");
            for (int i = 0; i < count; i++) {
                // entity.getLocation() is read afresh for each shade, so add() moves only that
                // Location. Each spawn is one block up and offset in [-2, 2) on x and z.
                Location spawn = entity.getLocation().add(ThreadLocalRandom.current().nextDouble(-2.0, 2.0), 1.0, ThreadLocalRandom.current().nextDouble(-2.0, 2.0));
                summonMinion(spawn, EntityType.VEX, players);
                spawn.getWorld().spawnParticle(Particle.SOUL, spawn, 10, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }
}
