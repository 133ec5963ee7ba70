// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory;
    private InventoryView openView;

    public HumanEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId, 20.0D);
        this.inventory = new PlayerInventory(this);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open view, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() {
        // Bukkit never returns null here and gives the player's crafting view instead.
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }
}
