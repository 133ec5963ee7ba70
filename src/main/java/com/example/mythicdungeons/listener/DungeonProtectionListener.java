package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.instance.InstanceManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Keeps generated dungeons intact. Only block changes are stopped: chest clicks and mob spawns in
 * instance worlds are left alone, since room chests and room and boss mobs depend on them.
 */
public class DungeonProtectionListener implements Listener {

    private final InstanceManager instanceManager;

    public DungeonProtectionListener(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * Every break in an instance world is cancelled. Only the world name decides, with no
     * exception for permissions or game mode.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!instanceManager.isInstanceWorld(event.getBlock().getWorld().getName())) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Placing is refused by the same world-name rule as breaking.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!instanceManager.isInstanceWorld(event.getBlock().getWorld().getName())) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * The explosion itself still happens and hurts entities; it only destroys no blocks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (instanceManager.isInstanceWorld(event.getEntity().getWorld().getName())) {
            event.blockList().clear();
        }
    }

    /**
     * Explosions caused by blocks, such as beds, are handled like entity explosions: the blast
     * stays and its block list is emptied.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (instanceManager.isInstanceWorld(event.getBlock().getWorld().getName())) {
            event.blockList().clear();
        }
    }
}
