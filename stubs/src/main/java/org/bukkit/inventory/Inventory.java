// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A fixed number of item slots, owned by a holder. Equality is identity.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The stack in the slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Puts a copy of the stack in the slot; null or air empties it. */
    public void setItem(int index, ItemStack item) {
        slots[index] = isEmpty(item) ? null : item.clone();
    }

    /**
     * Adds the stacks, first onto similar stacks up to the max stack size, then into empty slots. Returns what
     * did not fit, keyed by the argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null stacks are skipped here; Bukkit's addItem throws IllegalArgumentException for a
            // null element.
            if (isEmpty(item)) {
                continue;
            }
            int max = item.getMaxStackSize();
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack existing = slots[slot];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(remaining, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }

    /** A copy of the slot array; empty slots are null. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    public void clear(int index) {
        slots[index] = null;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
