/*
 * Lets a player revive a downed player by right-clicking them. The attempt is handed to
 * PartySystem.revive; the event is cancelled on success, and the reviver gets a message on
 * failure.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class ReviveInteractListener implements Listener {

    private final PartySystem partySystem;

    public ReviveInteractListener(PartySystem partySystem) {
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (!(clicked instanceof Player)) {
            return;
        }
        Player downed = (Player) clicked;
        Player reviver = event.getPlayer();
        // Clicks on players who are not downed return early, so normal player interaction is
        // unaffected.
        if (!partySystem.isDowned(downed.getUniqueId())) {
            return;
        }
        if (partySystem.revive(reviver, downed)) {
            // The interaction is cancelled only when the revive succeeds; a failed attempt leaves
            // it to other handlers.
            event.setCancelled(true);
        } else {
            reviver.sendMessage(ChatColor.RED + "Cannot revive this player.");
        }
    }
}
