package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathDungeonListener implements Listener {

    private final CombatMechanics combatMechanics;

    public PlayerDeathDungeonListener(CombatMechanics combatMechanics) {
        this.combatMechanics = combatMechanics;
    }

    /**
     * The run's death count and the death token penalty come only from here.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        combatMechanics.handleDeath(event);
    }
}
