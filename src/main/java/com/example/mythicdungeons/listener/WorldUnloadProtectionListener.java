package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Guards instance worlds against unloads started from outside the plug-in.
 */
public class WorldUnloadProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public WorldUnloadProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * Stops anything else from unloading a world while its run is active. closeInstance removes
     * the instance before it unloads the world, so the plug-in's own close is not blocked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // HIGHEST applies the cancel after handlers at lower priorities, so those cannot allow the
        // unload.
        if (instanceManager.isInstanceWorld(event.getWorld().getName())) {
            event.setCancelled(true);
        }
    }
}
