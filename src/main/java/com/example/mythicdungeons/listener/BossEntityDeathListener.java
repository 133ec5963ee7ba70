/*
 * Reacts to every entity death at MONITOR priority. When bossManager finds a boss for the dead
 * entity's UUID, it spawns explosion, flame and soul particles and plays the dragon death sound at
 * the body. After that it always passes the event to bossManager.handleEntityDeath, for bosses and
 * non-bosses alike.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class BossEntityDeathListener implements Listener {
    private final BossManager bossManager;

    public BossEntityDeathListener(BossManager bossManager) {
        this.bossManager = bossManager;
    }

    /**
     * MONITOR handlers run after every other priority, so this sees the event in its final state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // A boss died - spawn a death effect
        if (bossManager.getBossByEntity(event.getEntity().getUniqueId()) != null) {
            // The boss lookup runs before handleEntityDeath, so it sees the manager's state from
            // before that call.
            Location loc = event.getEntity().getLocation();
            
            // Massive explosion
            loc.getWorld().spawnParticle(Particle.EXPLOSION_HUGE, loc, 3);
            
            // Flames
            loc.getWorld().spawnParticle(Particle.FLAME, loc, 200, 1.0, 1.0, 1.0, 0.2);
            
            // Soul particles
            loc.getWorld().spawnParticle(Particle.SOUL, loc, 100, 1.0, 1.0, 1.0, 0.1);
            
            // Sound: Ender Dragon Death
            loc.getWorld().playSound(loc, Sound.ENTITY_ENDER_DRAGON_DEATH, 1.0F, 0.8F);
        }
        
        // This runs for every death, so telling bosses apart from other deaths is left to the
        // manager.
        bossManager.handleEntityDeath(event);
    }
}
