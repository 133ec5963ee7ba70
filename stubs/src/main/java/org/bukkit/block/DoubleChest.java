// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side that share one inventory. */
public class DoubleChest implements InventoryHolder {
    private final Chest left;

    DoubleChest(Chest left) {
        this.left = left;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    @Override
    public Inventory getInventory() {
        return left.getInventory();
    }
}
