package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Holds downed players in place while they wait for a revive.
 */
public class DownedPlayerMoveListener implements Listener {

    private final PartySystem partySystem;

    public DownedPlayerMoveListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    /**
     * HIGH runs before DungeonBoundaryListener (HIGHEST), so the boundary check sees the held
     * position. Only the horizontal part of the move is undone: the player keeps falling and can
     * still turn the head.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // False leaves the move untouched, so players who are not downed move freely.
        if (!partySystem.handleDownedMove(event.getPlayer(), from, to)) {
            return;
        }

        // Cloned so the event's from location is not changed.
        Location held = from.clone();
        held.setY(to.getY());
        held.setYaw(to.getYaw());
        held.setPitch(to.getPitch());
        event.setTo(held);
    }
}
