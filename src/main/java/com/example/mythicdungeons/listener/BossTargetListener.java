/*
 * Limits which players entities tagged md_boss or md_boss_minion may target. Targeting is
 * cancelled when the player is in no instance, is in a different world, or belongs to a party
 * other than the instance's. The instance's boss location is then used as an anchor with two
 * configured radii: a player beyond the combat radius cannot be targeted, and a boss beyond the
 * leash radius is teleported back to the anchor.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.instance.InstanceManager;
import com.example.mythicdungeons.party.Party;
import com.example.mythicdungeons.party.PartySystem;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BossTargetListener implements Listener {
    private final JavaPlugin plugin;
    private final InstanceManager instanceManager;
    private final PartySystem partySystem;

    public BossTargetListener(JavaPlugin plugin, InstanceManager instanceManager, PartySystem partySystem) {
        this.plugin = plugin;
        this.instanceManager = instanceManager;
        this.partySystem = partySystem;
    }

    @EventHandler
    public void onTarget(EntityTargetEvent event) {
        Entity entity = event.getEntity();
        // Non-living entities and non-player targets pass through, and the metadata check comes
        // after these type checks.
        if (!(entity instanceof LivingEntity)) {
            return;
        }
        Entity targetEntity = event.getTarget();
        if (!(targetEntity instanceof Player)) {
            return;
        }
        Player player = (Player) targetEntity;
        if (!entity.hasMetadata("md_boss") && !entity.hasMetadata("md_boss_minion")) {
            return;
        }
        DungeonInstance instance = instanceManager.getInstanceByPlayer(player.getUniqueId());
        // Targeting is cancelled when the player is in no instance or is in another world than the
        // entity.
        if (instance == null || !player.getWorld().equals(entity.getWorld())) {
            event.setCancelled(true);
            return;
        }

        Party party = partySystem.getParty(player.getUniqueId());
        // A player in another party, or in no party, cannot be targeted even if an instance is
        // found for them.
        if (party == null || !party.getPartyId().equals(instance.getPartyId())) {
            event.setCancelled(true);
            return;
        }

        Location anchor = instance.getBossLocation();
        // Without an anchor in the player's world, targeting is allowed with no radius checks.
        // Location.distanceSquared throws for locations in different worlds, so both later checks
        // depend on this.
        if (anchor == null || anchor.getWorld() == null || !anchor.getWorld().equals(player.getWorld())) {
            return;
        }

        // The combat radius is at least 12 (default 42), and the leash radius at least combat + 4
        // (default 52). Config values of 10 and 10 give 12 and max(16, 10) = 16.
        double combatRadius = Math.max(12.0D, plugin.getConfig().getDouble("boss.combatRadius", 42.0D));
        double leashRadius = Math.max(combatRadius + 4.0D, plugin.getConfig().getDouble("boss.leashRadius", 52.0D));
        // Squared radii are compared with distanceSquared, so no square root is needed.
        double combatSquared = combatRadius * combatRadius;
        double leashSquared = leashRadius * leashRadius;

        if (player.getLocation().distanceSquared(anchor) > combatSquared) {
            // The current target is cleared as well as the event cancelled, so a mob stops chasing
            // a player who has moved out of range.
            event.setCancelled(true);
            if (entity instanceof Mob) {
                ((Mob) entity).setTarget(null);
            }
            return;
        }

        // Here the player is inside the combat radius, but the entity itself has strayed past the
        // leash and is pulled back to the anchor.
        if (entity.getLocation().distanceSquared(anchor) > leashSquared) {
            event.setCancelled(true);
            if (entity instanceof Mob) {
                Mob mob = (Mob) entity;
                mob.setTarget(null);
                mob.teleport(anchor);
            } else {
                entity.teleport(anchor);
            }
        }
    }
}
