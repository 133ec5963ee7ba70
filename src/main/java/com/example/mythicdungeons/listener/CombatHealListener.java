package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;

/**
 * Passes regained health to CombatMechanics and never changes the event, as MONITOR requires. A
 * heal cancelled earlier is never recorded.
 */
public class CombatHealListener implements Listener {

    private final CombatMechanics combatMechanics;

    public CombatHealListener(CombatMechanics combatMechanics) {
        this.combatMechanics = combatMechanics;
    }

    /**
     * Healing is only recorded, so MONITOR sees the amount after other plugins have changed it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent event) {
        combatMechanics.handleRegain(event);
    }
}
