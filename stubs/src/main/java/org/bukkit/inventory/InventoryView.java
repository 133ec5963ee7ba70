// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open inventory window: the top inventory and the player's own inventory below it.
 */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
