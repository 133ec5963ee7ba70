/*
 * Makes any inventory view whose top inventory LootManager recognises as a shop read-only. Clicks
 * on items in the shop grid are passed on as purchase requests.
 */
package com.example.mythicdungeons.listener;

import com.example.mythicdungeons.loot.LootManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ShopInventoryListener implements Listener {

    private final LootManager lootManager;

    public ShopInventoryListener(LootManager lootManager) {
        this.lootManager = lootManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Inventory topInventory = event.getView().getTopInventory();
        if (!lootManager.isShopInventory(topInventory)) {
            return;
        }
        // Cancelling before the clicked-inventory check also blocks clicks in the player's own
        // bottom inventory, such as shift-clicking items into the shop.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(topInventory)) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        // Empty slots give no item, so nothing is bought; which purchase a stack stands for is
        // decided inside handleShopPurchase.
        if (item == null) {
            return;
        }
        lootManager.handleShopPurchase(player, item);
    }
}
