// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots; the held item is in the hotbar slot {@link #getHeldItemSlot()}.
 */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    /** The held stack, or an air stack when the hand is empty; never null. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }
}
