// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return block.getWorld().getChestInventory(block, this);
    }
}
