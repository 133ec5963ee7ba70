package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Runs for every player death in every world. No world or run check is made here.
 */
public class PlayerDeathDungeonListener implements Listener {

    private final CombatMechanics combatMechanics;
    private final PartySystem partySystem;

    public PlayerDeathDungeonListener(CombatMechanics combatMechanics, PartySystem partySystem) {
        this.combatMechanics = combatMechanics;
        this.partySystem = partySystem;
    }

    /**
     * The run's death count and the death token penalty come only from here. A death ends the
     * player's downed state, so a dead player can no longer be revived.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        combatMechanics.handleDeath(event);
        partySystem.clearDowned(event.getPlayer());
    }
}
