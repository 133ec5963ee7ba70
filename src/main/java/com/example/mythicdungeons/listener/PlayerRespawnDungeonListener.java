package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.combat.CombatMechanics;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Sends dead players back into their run. HIGH lets this respawn point replace one set by handlers
 * at lower priorities.
 */
public class PlayerRespawnDungeonListener implements Listener {

    private final MythicDungeons plugin;
    private final InstanceManager instanceManager;
    private final CombatMechanics combatMechanics;
    private final PartySystem partySystem;

    public PlayerRespawnDungeonListener(MythicDungeons plugin,
                                        InstanceManager instanceManager,
                                        CombatMechanics combatMechanics,
                                        PartySystem partySystem) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.combatMechanics = combatMechanics;
        this.partySystem = partySystem;
    }

    /**
     * A player still mapped to a run respawns at its start. The downed state is cleared for
     * everyone, since a death ends it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Cleared before the run check, so a player who died outside any run is not left downed.
        partySystem.clearDowned(player);
        if (instance == null) {
            return;
        }

        Location start = instance.getStartLocation();
        // If the start has no world, the server's own respawn point is kept, and the compensation
        // still runs.
        if (start != null && start.getWorld() != null) {
            // A copy, so later changes to the respawn location do not move the run's start.
            event.setRespawnLocation(start.clone());
        }
        // The player's health is reset by the respawn itself, so the compensation is applied on
        // the next tick, after the respawn has finished.
        Bukkit.getScheduler().runTask(plugin, () -> combatMechanics.applyRespawnCompensation(player));
    }
}
