// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
