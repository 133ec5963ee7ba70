/*
 * Runs an in-game chest editor in which a player lays out shop items and their token costs, then
 * hands the layout to the loot manager. openEditor builds one session per player from the loot
 * manager's items: slots 0–44 get copies tagged with a cost lore line and a persistent-data cost,
 * and slots 45–53 get control buttons. Click events are routed by raw slot either to slot editing
 * or to a button action. Costs are kept in the session maps, with the item's own stored cost as a
 * fallback. Saving strips the editor tags before handing items back, and closing the view drops
 * the session.
 */
package com.example.mythicdungeons.shop;

import com.example.mythicdungeons.MythicDungeons;
import com.example.mythicdungeons.loot.LootManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ShopAdminGuiManager implements Listener {
    /**
     * Slots 0–44 (five rows of nine) are shop slots and the rest of the 54-slot inventory is the
     * control row; every loop and range check in this class splits on this value.
     */
    private static final int EDITABLE_SLOT_LIMIT = 45;
    private static final int DEFAULT_COST = 100;
    /**
     * readCost matches this label case-insensitively, while decorateForEditor and
     * stripEditorDecoration match the literal "cost:", so changing the label puts those checks out
     * of step.
     */
    private static final String COST_LABEL = "Cost:";

    private static final String EDITOR_TITLE = ChatColor.DARK_PURPLE + "Dungeon Shop Editor";

    private final MythicDungeons plugin;
    private final LootManager lootManager;
    private final NamespacedKey editorCostKey;
    /**
     * Holds at most one session per player UUID; a new openEditor replaces the entry and onClose
     * removes it.
     */
    private final Map<UUID, EditorSession> sessions;

    public ShopAdminGuiManager(MythicDungeons plugin, LootManager lootManager) {
        this.plugin = plugin;
        this.lootManager = lootManager;
        // The persistent-data cost lets readCost recover a price from the item itself before it
        // falls back to parsing lore.
        this.editorCostKey = new NamespacedKey(plugin, "shop_editor_cost");
        this.sessions = new HashMap<>();
    }

    public void openEditor(Player player) {
        if (player == null) {
            return;
        }

        ShopEditorHolder holder = new ShopEditorHolder(player.getUniqueId());
        // 54 slots make six rows: 45 editable slots plus the nine-slot control row.
        Inventory inventory = Bukkit.createInventory(holder, 54, EDITOR_TITLE);
        // The holder needs the inventory reference because the event handlers recognise the editor
        // by the type of the holder.
        holder.setInventory(inventory);

        EditorSession session = new EditorSession(holder, inventory);
        for (LootManager.ShopEditorItem editorItem : lootManager.getShopItemsForEditor()) {
            int slot = editorItem.slot();
            // Items whose slot is outside 0–44 are not shown, and since saveEditor only scans 0–44
            // they are left out of the next save.
            if (slot < 0 || slot >= EDITABLE_SLOT_LIMIT) {
                continue;
            }

            // Stored costs are clamped to at least 1, so a configured 0 or -5 becomes 1.
            int cost = Math.max(1, editorItem.cost());
            session.slotCosts.put(slot, cost);
            session.slotIds.put(slot, editorItem.id());
            // If two items share a slot, the later one overwrites the earlier in both maps and in
            // the inventory.
            inventory.setItem(slot, decorateForEditor(editorItem.itemStack(), cost));
        }

        refreshControlRow(session);
        sessions.put(player.getUniqueId(), session);
        player.openInventory(inventory);
        player.sendMessage(ChatColor.AQUA + "Shop editor opened. Hold item in main hand, left-click slot to place, right-click to clear.");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ShopEditorHolder)) {
            return;
        }

        EditorSession session = sessions.get(player.getUniqueId());
        // The inventory check ignores a stale view when a newer session has replaced this one, as
        // happens after a reload.
        if (session == null || !session.inventory.equals(top)) {
            return;
        }

        // Every click in the editor view is cancelled, including clicks in the player's own
        // inventory, so items only enter the editor as clones of the held item.
        event.setCancelled(true);

        int rawSlot = event.getRawSlot();
        // Raw slots at or above the top size belong to the player's inventory, and negative values
        // fall outside the window, so neither does anything.
        if (rawSlot < 0 || rawSlot >= top.getSize()) {
            return;
        }

        if (rawSlot < EDITABLE_SLOT_LIMIT) {
            handleEditorSlotClick(player, session, rawSlot, event);
            return;
        }

        handleControlClick(player, session, rawSlot);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ShopEditorHolder)) {
            return;
        }

        if (!sessions.containsKey(player.getUniqueId())) {
            return;
        }

        // Only drags that touch a top-inventory slot are cancelled; a drag wholly inside the
        // player's own inventory goes through.
        for (int slot : event.getRawSlots()) {
            if (slot >= 0 && slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ShopEditorHolder)) {
            return;
        }

        EditorSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.inventory.equals(top)) {
            return;
        }

        // Removing the session discards all unsaved edits, since only saveEditor passes them to
        // the loot manager.
        sessions.remove(player.getUniqueId());
    }

    private void handleEditorSlotClick(Player player, EditorSession session, int slot, InventoryClickEvent event) {
        // The slot is selected even on a right-click clear, so the cost buttons then report
        // "Selected slot is empty".
        session.selectedSlot = slot;

        if (event.isRightClick()) {
            session.inventory.setItem(slot, null);
            session.slotCosts.remove(slot);
            session.slotIds.remove(slot);
            refreshControlRow(session);
            player.sendMessage(ChatColor.YELLOW + "Cleared slot " + slot + ".");
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        // The held stack is cloned with its amount, and the player keeps the original in hand.
        if (held != null && held.getType() != Material.AIR) {
            ItemStack placed = held.clone();
            // A cost already recorded for the slot wins, so swapping in a different item keeps the
            // old price; otherwise the held item's tagged or lore cost is used, else 100.
            int cost = session.slotCosts.getOrDefault(slot, readCost(placed));
            cost = Math.max(1, cost);
            session.slotCosts.put(slot, cost);
            // Unlike the cost, the id is always rebuilt from the newly placed item.
            session.slotIds.put(slot, buildItemId(placed, slot));
            session.inventory.setItem(slot, decorateForEditor(placed, cost));
            refreshControlRow(session);
            player.sendMessage(ChatColor.GREEN + "Placed item in slot " + slot + " with cost " + cost + " tokens.");
            return;
        }

        ItemStack existing = session.inventory.getItem(slot);
        if (existing != null && existing.getType() != Material.AIR) {
            // putIfAbsent fills in missing entries so the Selected Slot button shows the item's
            // real cost rather than the default.
            session.slotCosts.putIfAbsent(slot, readCost(existing));
            session.slotIds.putIfAbsent(slot, buildItemId(existing, slot));
            refreshControlRow(session);
            player.sendMessage(ChatColor.GRAY + "Selected slot " + slot + ".");
            return;
        }

        player.sendMessage(ChatColor.RED + "Hold an item in your main hand, then left-click a slot.");
        refreshControlRow(session);
    }

    private void handleControlClick(Player player, EditorSession session, int slot) {
        // These cases match the button positions set in refreshControlRow; slot 50 is the
        // display-only Selected Slot tag and falls to the default.
        switch (slot) {
            case 45 -> saveEditor(player, session);
            case 46 -> {
                // Opening again builds a new session and inventory from the loot manager and
                // replaces this player's session entry. The close event for the old view then
                // finds a different inventory in the session and leaves the new session in place.
                // It runs on the next tick, since no inventory may be opened inside a click event.
                Bukkit.getScheduler().runTask(plugin, () -> openEditor(player));
                player.sendMessage(ChatColor.YELLOW + "Reloaded shop editor from config.");
            }
            // Closing fires onClose, which drops the session without saving.
            case 47 -> player.closeInventory();
            case 48 -> adjustSelectedCost(player, session, -100);
            case 49 -> adjustSelectedCost(player, session, -10);
            case 51 -> adjustSelectedCost(player, session, 10);
            case 52 -> adjustSelectedCost(player, session, 100);
            case 53 -> clearAll(player, session);
            default -> {
            }
        }
    }

    private void saveEditor(Player player, EditorSession session) {
        List<LootManager.ShopEditorItem> items = new ArrayList<>();

        // The inventory, not the maps, decides which slots are saved; map entries for empty slots
        // are ignored.
        for (int slot = 0; slot < EDITABLE_SLOT_LIMIT; slot++) {
            ItemStack stack = session.inventory.getItem(slot);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            int cost = Math.max(1, session.slotCosts.getOrDefault(slot, readCost(stack)));
            String id = session.slotIds.getOrDefault(slot, buildItemId(stack, slot));
            // Stripping removes the editor's cost lore and key so the items handed to the loot
            // manager do not carry them.
            ItemStack clean = stripEditorDecoration(stack);
            items.add(new LootManager.ShopEditorItem(id, slot, cost, clean));
        }

        lootManager.saveShopItemsFromEditor(items);
        player.sendMessage(ChatColor.GREEN + "Shop config saved and reloaded.");
    }

    /**
     * Only the editor view and session are wiped; the loot manager is untouched until Save.
     */
    private void clearAll(Player player, EditorSession session) {
        for (int slot = 0; slot < EDITABLE_SLOT_LIMIT; slot++) {
            session.inventory.setItem(slot, null);
        }

        session.slotCosts.clear();
        session.slotIds.clear();
        session.selectedSlot = -1;
        refreshControlRow(session);
        player.sendMessage(ChatColor.RED + "Cleared all shop slots in editor. Click Save to apply.");
    }

    /**
     * The cost never drops below 1: with a cost of 50, -100 gives max(1, -50) = 1, and +10 then
     * gives 11.
     */
    private void adjustSelectedCost(Player player, EditorSession session, int delta) {
        int slot = session.selectedSlot;
        if (slot < 0 || slot >= EDITABLE_SLOT_LIMIT) {
            player.sendMessage(ChatColor.RED + "Select a shop slot first.");
            return;
        }

        ItemStack stack = session.inventory.getItem(slot);
        if (stack == null || stack.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + "Selected slot is empty.");
            return;
        }

        int current = Math.max(1, session.slotCosts.getOrDefault(slot, readCost(stack)));
        int updated = Math.max(1, current + delta);
        session.slotCosts.put(slot, updated);

        // The stack is stripped and redecorated so the cost lore line and key are replaced rather
        // than appended to.
        ItemStack clean = stripEditorDecoration(stack);
        session.inventory.setItem(slot, decorateForEditor(clean, updated));
        refreshControlRow(session);

        player.sendMessage(ChatColor.AQUA + "Slot " + slot + " cost set to " + updated + " tokens.");
    }

    private void refreshControlRow(EditorSession session) {
        Inventory inventory = session.inventory;

        for (int slot = EDITABLE_SLOT_LIMIT; slot < 54; slot++) {
            inventory.setItem(slot, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        }

        inventory.setItem(45, button(Material.EMERALD_BLOCK, ChatColor.GREEN + "" + ChatColor.BOLD + "Save Shop", List.of(
                ChatColor.GRAY + "Writes items to config.yml",
                ChatColor.GRAY + "and reloads shop runtime."
        )));

        inventory.setItem(46, button(Material.KNOWLEDGE_BOOK, ChatColor.YELLOW + "" + ChatColor.BOLD + "Reload From Config", List.of(
                ChatColor.GRAY + "Discard unsaved editor changes."
        )));

        inventory.setItem(47, button(Material.BARRIER, ChatColor.RED + "" + ChatColor.BOLD + "Close", List.of(
                ChatColor.GRAY + "Exit editor without saving."
        )));

        inventory.setItem(48, button(Material.REDSTONE_BLOCK, ChatColor.DARK_RED + "" + ChatColor.BOLD + "Cost -100", List.of(
                ChatColor.GRAY + "Decrease selected slot cost."
        )));

        inventory.setItem(49, button(Material.REDSTONE, ChatColor.RED + "" + ChatColor.BOLD + "Cost -10", List.of(
                ChatColor.GRAY + "Decrease selected slot cost."
        )));

        int selected = session.selectedSlot;
        // A selectedSlot of -1 means none; a selected slot with no map entry, for example one just
        // cleared, shows the default of 100.
        String selectedInfo = selected < 0
                ? ChatColor.RED + "None selected"
                : ChatColor.GREEN + "Slot " + selected + ChatColor.GRAY + " | Cost: "
                + ChatColor.GOLD + session.slotCosts.getOrDefault(selected, DEFAULT_COST);

        inventory.setItem(50, button(Material.NAME_TAG, ChatColor.AQUA + "" + ChatColor.BOLD + "Selected Slot", List.of(
                ChatColor.GRAY + selectedInfo
        )));

        inventory.setItem(51, button(Material.GOLD_NUGGET, ChatColor.GOLD + "" + ChatColor.BOLD + "Cost +10", List.of(
                ChatColor.GRAY + "Increase selected slot cost."
        )));

        inventory.setItem(52, button(Material.GOLD_INGOT, ChatColor.YELLOW + "" + ChatColor.BOLD + "Cost +100", List.of(
                ChatColor.GRAY + "Increase selected slot cost."
        )));

        inventory.setItem(53, button(Material.LAVA_BUCKET, ChatColor.DARK_RED + "" + ChatColor.BOLD + "Clear All Slots", List.of(
                ChatColor.GRAY + "Wipes editor layout.",
                ChatColor.GRAY + "Click Save to apply."
        )));
    }

    private ItemStack decorateForEditor(ItemStack source, int cost) {
        // A null source becomes a stone placeholder so a decorated item is always returned.
        ItemStack item = source == null ? new ItemStack(Material.STONE) : source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        // Any earlier cost line is removed case-insensitively before the new one is added, so an
        // item keeps exactly one; item lore that happens to start with "cost:" is removed too.
        lore.removeIf(line -> {
            String stripped = ChatColor.stripColor(line);
            return stripped != null && stripped.toLowerCase(Locale.ROOT).startsWith("cost:");
        });
        lore.add(ChatColor.GOLD + COST_LABEL + " " + Math.max(1, cost) + " tokens");

        meta.setLore(lore);
        // The persistent-data copy takes priority over the lore line when readCost reads the item
        // back.
        meta.getPersistentDataContainer().set(editorCostKey, PersistentDataType.INTEGER, Math.max(1, cost));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack stripEditorDecoration(ItemStack source) {
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.getPersistentDataContainer().remove(editorCostKey);

        List<String> lore = meta.getLore();
        if (lore != null && !lore.isEmpty()) {
            List<String> cleaned = new ArrayList<>();
            for (String line : lore) {
                String stripped = ChatColor.stripColor(line);
                if (stripped != null && stripped.toLowerCase(Locale.ROOT).startsWith("cost:")) {
                    continue;
                }
                cleaned.add(line);
            }
            meta.setLore(cleaned);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Looks up a cost in order: a positive persistent-data value, then the first lore line
     * starting with "Cost:" that yields digits, else 100. For example, "Cost: 250 tokens" keeps
     * "250" and returns 250.
     */
    private int readCost(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return DEFAULT_COST;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return DEFAULT_COST;
        }

        Integer stored = meta.getPersistentDataContainer().get(editorCostKey, PersistentDataType.INTEGER);
        if (stored != null && stored > 0) {
            return stored;
        }

        if (meta.getLore() != null) {
            for (String line : meta.getLore()) {
                String stripped = ChatColor.stripColor(line);
                if (stripped == null || !stripped.toLowerCase(Locale.ROOT).startsWith(COST_LABEL.toLowerCase(Locale.ROOT))) {
                    continue;
                }

                // All digits on the line are joined, so "Cost: 1,500" reads as 1500; a digit run
                // too long for an int throws and the next line is tried.
                String digits = stripped.replaceAll("[^0-9]", "");
                if (digits.isBlank()) {
                    continue;
                }

                try {
                    return Math.max(1, Integer.parseInt(digits));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return DEFAULT_COST;
    }

    /**
     * Example: display name "Fire Sword!" in slot 12 becomes "fire_sword_" and then "fire_sword",
     * giving "fire_sword_12"; with no name a DIAMOND_SWORD gives "diamond_sword_12"; a name like
     * "!!!" cleans to blank, giving "item_12_12".
     */
    private String buildItemId(ItemStack stack, int slot) {
        String base = stack.getType().name().toLowerCase(Locale.ROOT);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String stripped = ChatColor.stripColor(meta.getDisplayName());
            if (stripped != null && !stripped.isBlank()) {
                base = stripped.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
            }
        }

        base = base.replaceAll("_+", "_").replaceAll("^_+", "").replaceAll("_+$", "");
        if (base.isBlank()) {
            base = "item_" + slot;
        }

        return base + "_" + slot;
    }

    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack filler(Material material, String name) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // The enchantment adds a glint and HIDE_ENCHANTS keeps its tooltip line hidden.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Holds per-player edit state; slotCosts and slotIds are keyed by shop slot 0–44 and can hold
     * entries for slots that are already empty.
     */
    private static class EditorSession {
        private final ShopEditorHolder holder;
        private final Inventory inventory;
        private final Map<Integer, Integer> slotCosts;
        private final Map<Integer, String> slotIds;
        /**
         * -1 means no slot is selected; it is reset to -1 by clearAll.
         */
        private int selectedSlot;

        private EditorSession(ShopEditorHolder holder, Inventory inventory) {
            this.holder = holder;
            this.inventory = inventory;
            this.slotCosts = new HashMap<>();
            this.slotIds = new HashMap<>();
            this.selectedSlot = -1;
        }
    }

    /**
     * Marks an inventory as an editor so the listeners can tell it apart from other inventories;
     * it records the UUID of the player who opened it.
     */
    private static class ShopEditorHolder implements InventoryHolder {
        private final UUID owner;
        private Inventory inventory;

        private ShopEditorHolder(UUID owner) {
            this.owner = owner;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }
}
