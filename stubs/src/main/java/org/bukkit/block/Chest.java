// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    Chest(Block block) {
        super(block);
    }

    /**
     * A chest beside another of its kind forms a double chest with it, as when a player places one
     * next to the other; the half at the lower x, then the lower z, is the left one and keeps the
     * shared inventory.
     */
    @Override
    public Inventory getInventory() {
        for (int[] side : SIDES) {
            Block other = block.getWorld().getBlockAt(block.getX() + side[0], block.getY(), block.getZ() + side[1]);
            if (other.getType() == block.getType()) {
                Chest left = side[0] + side[1] < 0 ? new Chest(other) : this;
                return block.getWorld().getChestInventory(left.block, new DoubleChest(left), 54);
            }
        }
        return block.getWorld().getChestInventory(block, this, 27);
    }
}
