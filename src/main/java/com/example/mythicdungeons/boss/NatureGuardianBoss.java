/*
 * Runs the nature boss each call. First it makes sure the entity carries the thorns metadata.
 * Then, if any party player is alive, it fires Entangling Roots and a spider summon when their
 * cooldownReady checks pass. Roots damage, slow and poison players within a radius of the boss
 * position read at the start of the call, and the summon places cave spiders around that same
 * point through summonMinion.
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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Nature boss: thorns that return damage to every player hit (BossManager reads md_thorns),
 * Entangling Roots that hold and poison players near it, and a summon of forest spiders, one more
 * for each phase after the first.
 */
public class NatureGuardianBoss extends CustomBoss {

    public NatureGuardianBoss(JavaPlugin plugin, DungeonInstance instance, ConfigurationSection section, DifficultyScaler difficultyScaler, LootManager lootManager, PartySystem partySystem, InstanceManager instanceManager) {
        super(plugin, instance, BossType.NATURE_GUARDIAN, section, difficultyScaler, lootManager, partySystem, instanceManager);
    }

    @Override
    protected void runBehaviour() {
        // Set here rather than at spawn, so a respawned entity gets its thorns back as well.
        if (!entity.hasMetadata("md_thorns")) {
            // md_thorns_damage is computed once, from scaledDamage at this moment. It is written
            // before the empty-party return, so it is in place even when nobody is alive.
            entity.setMetadata("md_thorns", new FixedMetadataValue(plugin, true));
            entity.setMetadata("md_thorns_damage", new FixedMetadataValue(plugin, scaledDamage * bossConfig.getDouble("thornsDamageMultiplier", 0.3)));
        }
        List<Player> players = getAlivePartyPlayers();
        if (players.isEmpty()) {
            return;
        }
        Location center = entity.getLocation();

        if (cooldownReady("entangling_roots", bossConfig.getInt("rootsCooldown", 12))) {
            double radius = bossConfig.getDouble("rootsRadius", 8.0);
            // rootsSeconds becomes ticks at 20 per second, so the default 3 gives 60 ticks for
            // both the slow and the poison.
            int ticks = bossConfig.getInt("rootsSeconds", 3) * 20;
            announce(players, ChatColor.GREEN + "Entangling Roots!" + ChatColor.GRAY + " Roots burst from the ground and hold you.");
            spawnCircle(center, Particle.CRIMSON_SPORE, radius, 48);
            damagePlayersInRadius(center, radius, scaledDamage * bossConfig.getDouble("rootsDamageMultiplier", 0.8));
            for (Player player : getAlivePartyPlayers()) {
                if (player.getLocation().distanceSquared(center) <= radius * radius) {
                    // Slowness 5 all but stops a player in place.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, ticks, 4, true, false, true));
                    // Amplifier 0 is Poison I. Like the slow, it is ambient, has no particles and
                    // shows its icon.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, ticks, 0, true, false, true));
                }
            }
        }

        if (cooldownReady("summon_spiders", bossConfig.getInt("summonCooldown", 25))) {
            // One extra spider is added per phase past the first: with the default 2, phase 1
            // summons 2 and phase 3 summons 4.
            int count = bossConfig.getInt("summonCount", 2) + (phase - 1);
            announce(players, ChatColor.GREEN + "The forest answers!" + ChatColor.GRAY + " The Guardian summons " + count + " minions.");
            for (int i = 0; i < count; i++) {
                // clone() is needed because add() changes the Location it is called on; without it
                // each spider would be offset from the last, and center would drift. Offsets fall
                // in [-2, 2) on x and z, with y unchanged.
                Location spawn = center.clone().add(ThreadLocalRandom.current().nextDouble(-2.0, 2.0), 0.0, ThreadLocalRandom.current().nextDouble(-2.0, 2.0));
                summonMinion(spawn, EntityType.CAVE_SPIDER, players);
            }
        }
    }
}
