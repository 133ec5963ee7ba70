package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Cleans up a leaving player's run and party membership.
 */
public class PlayerQuitListener implements Listener {

    private final PartySystem partySystem;
    private final InstanceManager instanceManager;

    public PlayerQuitListener(PartySystem partySystem, InstanceManager instanceManager) {
        this.partySystem = partySystem;
        this.instanceManager = instanceManager;
    }

    /**
     * The instance manager goes first: it looks up the player's party to close a run nobody is
     * left in, and the party system then removes the player from that party.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        instanceManager.handlePlayerQuit(player);
        // Swapping these two calls would leave the instance manager without the player's party, so
        // a run nobody is in could stay open.
        partySystem.handlePlayerQuit(player);
    }
}
