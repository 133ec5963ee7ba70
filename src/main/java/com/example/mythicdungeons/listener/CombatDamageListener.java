package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.boss.BossManager;
import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Runs the combat rules and then boss damage reflection for hits between entities. A hit cancelled
 * by an earlier handler reaches neither, since ignoreCancelled skips it.
 */
public class CombatDamageListener implements Listener {

    private final CombatMechanics combatMechanics;
    private final BossManager bossManager;

    public CombatDamageListener(CombatMechanics combatMechanics, BossManager bossManager) {
        this.combatMechanics = combatMechanics;
        this.bossManager = bossManager;
    }

    /**
     * Combat rules run first and may cancel the hit (a player downed instead of killed, a boss out
     * of range). Reflection does not check cancellation itself, so it only runs for a hit that
     * still lands.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        combatMechanics.handleDamageByEntity(event);
        if (event.isCancelled()) {
            return;
        }
        bossManager.handleDamageReflection(event);
    }
}
