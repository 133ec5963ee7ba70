/*
 * Builds dungeon loot items and runs a token shop for a Bukkit plugin. Loot definitions are read
 * from loot.yml into per-rarity pools. Each roll picks a rarity, walks a fallback order until a
 * pool has items allowed at the dungeon tier, avoids the player's recent drops, and turns the
 * chosen definition into an ItemStack, or gives a material reward when nothing fits. Boss and
 * room-chest rewards go into player inventories with overflow dropped on the ground, and boss
 * rewards also credit tokens through DataStorage. Shop entries come from the plugin config or a
 * built-in default set, and an editor list can rewrite them, saving the config and calling reload
 * to rebuild all state.
 */
package com.example.mythicdungeons.loot;

import com.example.mythicdungeons.data.DataStorage;
import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class LootManager {

    private final JavaPlugin plugin;
    private final DataStorage dataStorage;
    private final Random random;
    /**
     * One list per rarity, recreated empty by reload before loot.yml is parsed, so every enum
     * constant has a pool even when no item uses it.
     */
    private final Map<LootRarity, List<LootItemDefinition>> lootByRarity;
    /**
     * Per-player queue of the last loot ids handed out, oldest first, trimmed to eight entries by
     * rememberLoot and read by createLootItemForPlayer to avoid repeats.
     */
    private final Map<UUID, Deque<String>> recentLoot;
    private String shopTitle;
    /**
     * Row count of the shop inventory, kept within 1 to 6; reload sets it from config, and loading
     * entries may raise it so the highest used slot fits.
     */
    private int shopRows;
    private boolean shopPurchasedTagEnabled;
    private String shopPurchasedTagLine;
    /**
     * Single holder shared by every opened shop inventory; isShopInventory recognises the shop by
     * this holder's type, not by title.
     */
    private final ShopHolder shopHolder;
    /**
     * Key under which each shop display item stores its lowercased entry id; handleShopPurchase
     * reads it back to find the entry that was clicked.
     */
    private final NamespacedKey shopItemIdKey;
    private final NamespacedKey shopItemCostKey;
    /**
     * Lookup from lowercased id to entry for purchases, filled in step with shopEntries; both are
     * cleared together whenever entries are reloaded.
     */
    private final Map<String, ShopEntry> shopEntriesById;
    /**
     * Entries in slot order, used to fill the shop inventory and to build the editor list.
     */
    private final List<ShopEntry> shopEntries;

    public LootManager(JavaPlugin plugin, DataStorage dataStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.random = new Random();
        this.lootByRarity = new EnumMap<>(LootRarity.class);
        this.recentLoot = new HashMap<>();
        this.shopHolder = new ShopHolder();
        this.shopItemIdKey = new NamespacedKey(plugin, "shop_item_id");
        this.shopItemCostKey = new NamespacedKey(plugin, "shop_item_cost");
        this.shopEntriesById = new LinkedHashMap<>();
        this.shopEntries = new ArrayList<>();
        // All maps and keys must exist before reload runs, since reload fills them.
        reload();
    }

    /**
     * Rebuilds loot pools and shop state from config and loot.yml; the shop settings are read
     * before loading shop entries because that step can raise shopRows.
     */
    public void reload() {
        for (LootRarity rarity : LootRarity.values()) {
            lootByRarity.put(rarity, new ArrayList<>());
        }

        shopTitle = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("shop.title", "Dungeon Shop"));
        // A configured value of 8 rows becomes 6, and 0 becomes 1.
        shopRows = clamp(plugin.getConfig().getInt("shop.rows", 3), 1, 6);
        shopPurchasedTagEnabled = plugin.getConfig().getBoolean("shop.addPurchasedTag", true);
        shopPurchasedTagLine = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("shop.purchasedTagLine", "&7Purchased from Dungeon Shop"));

        loadShopEntriesFromConfig();

        try {
            File lootFile = new File(plugin.getDataFolder(), "loot.yml");
            // On first run the bundled loot.yml is copied into the data folder so there is a file
            // to parse and edit.
            if (!lootFile.exists()) {
                plugin.saveResource("loot.yml", false);
            }

            YamlConfiguration config = YamlConfiguration.loadConfiguration(lootFile);
            ConfigurationSection itemsSection = config.getConfigurationSection("items");
            // Without an items section all pools stay empty, so every loot roll ends in the
            // fallback reward.
            if (itemsSection == null) {
                return;
            }

            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) {
                    continue;
                }

                LootRarity rarity = LootRarity.fromString(itemSection.getString("rarity", "COMMON"));
                // An unknown material name falls back to stone instead of skipping the item.
                Material material = Material.matchMaterial(itemSection.getString("material", "STONE"));
                if (material == null) {
                    material = Material.STONE;
                }

                Map<String, Integer> enchants = new HashMap<>();
                ConfigurationSection enchantSection = itemSection.getConfigurationSection("enchantments");
                if (enchantSection != null) {
                    for (String enchantKey : enchantSection.getKeys(false)) {
                        enchants.put(enchantKey, enchantSection.getInt(enchantKey, 1));
                    }
                }

                LootItemDefinition def = new LootItemDefinition(
                        key,
                        itemSection.getString("displayName", key),
                        itemSection.getStringList("lore"),
                        material,
                        enchants,
                        itemSection.getInt("customModelData", 0),
                        itemSection.getDouble("dropChance", 0.1),
                        itemSection.getInt("requiredTier", 1),
                        rarity
                );

                // The item is skipped when no pool exists for the parsed rarity.
                List<LootItemDefinition> pool = lootByRarity.get(rarity);
                if (pool == null) {
                    continue;
                }
                pool.add(def);
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load loot tables.", ex);
        }
    }

    /**
     * Uniform roll split into bands: below 0.60 common (60%), below 0.85 rare (25%), below 0.95
     * epic (10%), otherwise legendary (5%).
     */
    public LootRarity rollRarity() {
        double roll = random.nextDouble();
        if (roll < 0.60) {
            return LootRarity.COMMON;
        }
        if (roll < 0.85) {
            return LootRarity.RARE;
        }
        if (roll < 0.95) {
            return LootRarity.EPIC;
        }
        return LootRarity.LEGENDARY;
    }

    /**
     * Gives one loot item for a player at a tier, rolling a rarity when forcedRarity is null. The
     * rarity is resolved to one with tier-eligible items, ids the player got recently are filtered
     * out, and a random pick is recorded in the recent history before being built.
     */
    public ItemStack createLootItemForPlayer(UUID playerId, DungeonTier tier, LootRarity forcedRarity) {
        LootRarity requestedRarity = forcedRarity == null ? rollRarity() : forcedRarity;
        LootRarity resolvedRarity = resolveRarityForTier(tier, requestedRarity);
        if (resolvedRarity == null) {
            // No rarity has any item allowed at this tier, so a material reward is returned
            // instead; the label shows the forced rarity, or AUTO when it was rolled.
            return buildFallbackCompensation(tier, forcedRarity);
        }

        List<LootItemDefinition> pool = getTierEligiblePool(resolvedRarity, tier.getLevel());
        if (pool.isEmpty()) {
            return buildFallbackCompensation(tier, resolvedRarity);
        }

        Deque<String> recent = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        List<LootItemDefinition> filtered = new ArrayList<>();
        for (LootItemDefinition def : pool) {
            if (recent.contains(def.getId())) {
                continue;
            }
            filtered.add(def);
        }
        if (filtered.isEmpty()) {
            // When every eligible item was among the recent eight, the full pool is used again so
            // a repeat is allowed rather than returning nothing.
            filtered = pool;
        }

        LootItemDefinition selected = filtered.get(random.nextInt(filtered.size()));
        rememberLoot(playerId, selected.getId());
        return buildItem(selected);
    }

    /**
     * Rewards each online party member with one guaranteed item, at most one bonus item, and
     * tokens; offline or missing members get nothing.
     */
    public void distributeBossLoot(DungeonInstance instance, Party party) {
        if (instance == null || party == null) {
            return;
        }

        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null || !player.isOnline()) {
                continue;
            }

            LootRarity guaranteed = guaranteedBossRarity(instance.getTier());
            ItemStack guaranteedLoot = createLootItemForPlayer(memberId, instance.getTier(), guaranteed);
            // addItem returns the leftover stacks that didn't fit, and they are dropped at the
            // player's feet, so a full inventory keeps the reward.
            dropLeftovers(player, player.getInventory().addItem(guaranteedLoot));

            boolean bonusDrop = false;
            // Legendary chance grows by 0.02 per tier level from 0.03 and is capped at 0.20: level
            // 3 gives 0.09, level 9 would give 0.21 and is cut to 0.20.
            double legendaryChance = Math.min(0.20D, 0.03D + (instance.getTier().getLevel() * 0.02D));
            if (random.nextDouble() <= legendaryChance) {
                ItemStack legendary = createLootItemForPlayer(memberId, instance.getTier(), LootRarity.LEGENDARY);
                dropLeftovers(player, player.getInventory().addItem(legendary));
                bonusDrop = true;
            } else if (instance.getTier().getLevel() >= 2 && random.nextDouble() <= 0.35D) {
                LootRarity bonusRarity = instance.getTier().getLevel() >= 4 ? LootRarity.EPIC : LootRarity.RARE;
                ItemStack bonus = createLootItemForPlayer(memberId, instance.getTier(), bonusRarity);
                dropLeftovers(player, player.getInventory().addItem(bonus));
                bonusDrop = true;
            }

            int tierLevel = Math.max(1, instance.getTier().getLevel());
            // Tokens scale with tier level, plus 10 per level in hard mode: level 3 in hard mode
            // gives 75 + 30 = 105.
            int tokens = 25 * tierLevel;
            if (instance.isHardMode()) {
                tokens += 10 * tierLevel;
            }
            dataStorage.addTokens(memberId, tokens);
            String bonusText = bonusDrop ? ChatColor.LIGHT_PURPLE + " + bonus drop" : "";
            // The message names the guaranteed rarity that was asked for, which can differ from
            // the rarity the item resolved to after fallback.
            player.sendMessage(ChatColor.GOLD + "Boss reward: " + ChatColor.AQUA + guaranteed.name() + ChatColor.GOLD + " loot" + bonusText + ChatColor.GOLD + " + " + tokens + " tokens.");
        }
    }

    /**
     * A room chest gives a single rolled item; overflow lands at the player's feet.
     */
    public void distributeRoomChestLoot(Player player, DungeonTier tier) {
        if (player == null) {
            return;
        }

        List<ItemStack> rolled = createRoomChestLoot(player.getUniqueId(), tier, 1);
        for (ItemStack item : rolled) {
            dropLeftovers(player, player.getInventory().addItem(item));
        }
    }

    /** Stacks that did not fit in the player's inventory are dropped at the player's feet. */
    public void dropLeftovers(Player player, Map<Integer, ItemStack> leftovers) {
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    public List<ItemStack> createRoomChestLoot(UUID playerId, DungeonTier tier, int rolls) {
        // The roll count is clamped to 1 through 9, so 0 still yields one item and 20 yields nine.
        int safeRolls = Math.max(1, Math.min(9, rolls));
        ArrayList<ItemStack> items = new ArrayList<>(safeRolls);
        for (int i = 0; i < safeRolls; i++) {
            // Each roll passes null, so rollRarity picks the rarity independently per item.
            items.add(createLootItemForPlayer(playerId, tier, null));
        }
        return items;
    }

    /**
     * Boss drops are epic from tier level 3 and rare below that, with levels under 1 treated as 1.
     */
    private LootRarity guaranteedBossRarity(DungeonTier tier) {
        int level = Math.max(1, tier.getLevel());
        if (level >= 3) {
            return LootRarity.EPIC;
        }
        return LootRarity.RARE;
    }

    /**
     * Tries the preferred rarity and then lower ones; if none of those has items for the tier, it
     * scans from legendary down, so a request can be raised. For example, common requested at
     * level 1 when only a rare item allows level 1 resolves to rare. Returns null only when all
     * four pools are empty for this level.
     */
    private LootRarity resolveRarityForTier(DungeonTier tier, LootRarity preferred) {
        int tierLevel = Math.max(1, tier.getLevel());
        for (LootRarity candidate : buildFallbackRarityOrder(preferred)) {
            if (!getTierEligiblePool(candidate, tierLevel).isEmpty()) {
                return candidate;
            }
        }

        for (LootRarity candidate : List.of(LootRarity.LEGENDARY, LootRarity.EPIC, LootRarity.RARE, LootRarity.COMMON)) {
            if (!getTierEligiblePool(candidate, tierLevel).isEmpty()) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Lists the preferred rarity followed only by lower rarities; null gets the full order from
     * legendary down.
     */
    private List<LootRarity> buildFallbackRarityOrder(LootRarity preferred) {
        if (preferred == null) {
            return List.of(LootRarity.LEGENDARY, LootRarity.EPIC, LootRarity.RARE, LootRarity.COMMON);
        }
        return switch (preferred) {
            case LEGENDARY -> List.of(LootRarity.LEGENDARY, LootRarity.EPIC, LootRarity.RARE, LootRarity.COMMON);
            case EPIC -> List.of(LootRarity.EPIC, LootRarity.RARE, LootRarity.COMMON);
            case RARE -> List.of(LootRarity.RARE, LootRarity.COMMON);
            case COMMON -> List.of(LootRarity.COMMON);
        };
    }

    /**
     * Returns a new list of the rarity's items whose required tier is at most the given level, so
     * callers can keep or mutate it without touching the pool.
     */
    private List<LootItemDefinition> getTierEligiblePool(LootRarity rarity, int tierLevel) {
        List<LootItemDefinition> base = lootByRarity.getOrDefault(rarity, Collections.emptyList());
        ArrayList<LootItemDefinition> filtered = new ArrayList<>();
        for (LootItemDefinition item : base) {
            if (item.getRequiredTier() <= tierLevel) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Compensation stack when no loot definition applies: iron ingot at level 1, emerald at 2 and
     * 3, diamond from 4, with an amount equal to the level capped at 3 (level 2 gives 2 emeralds,
     * level 5 gives 3 diamonds).
     */
    private ItemStack buildFallbackCompensation(DungeonTier tier, LootRarity requested) {
        int level = Math.max(1, tier.getLevel());
        Material material = level >= 4 ? Material.DIAMOND : level >= 2 ? Material.EMERALD : Material.IRON_INGOT;
        ItemStack item = new ItemStack(material, Math.max(1, Math.min(3, level)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String rarityText = requested == null ? "AUTO" : requested.name();
            meta.setDisplayName(ChatColor.GOLD + "Dungeon Reward");
            meta.setLore(List.of(
                    ChatColor.GRAY + "Fallback reward generated",
                    ChatColor.DARK_GRAY + "Requested: " + rarityText,
                    ChatColor.DARK_GRAY + "Tier: " + tier.name()
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    public void openShop(Player player) {
        if (player == null) {
            return;
        }

        // Size is rows times nine within 9 to 54, and entries whose slot falls outside it are not
        // placed.
        int size = Math.max(9, Math.min(54, shopRows * 9));
        Inventory inventory = Bukkit.createInventory(shopHolder, size, shopTitle);

        for (ShopEntry entry : shopEntries) {
            if (entry.slot >= 0 && entry.slot < size) {
                // A clone is placed so changes to the inventory copy never reach the stored
                // display item.
                inventory.setItem(entry.slot, entry.displayItem.clone());
            }
        }

        player.openInventory(inventory);
    }

    public boolean isShopInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof ShopHolder;
    }

    /**
     * Returns false when the item is not a recognised shop entry, and true when the click was
     * handled, including when the player could not afford it and received nothing.
     */
    public boolean handleShopPurchase(Player player, ItemStack clickedItem) {
        if (player == null || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = clickedItem.getItemMeta();
        if (meta == null) {
            return false;
        }

        // The entry is found only through the id stored in persistent data, so lore or name
        // changes on the clicked item do not affect which entry is bought.
        String itemId = meta.getPersistentDataContainer().get(shopItemIdKey, PersistentDataType.STRING);
        ShopEntry entry = itemId == null ? null : shopEntriesById.get(itemId);
        if (entry == null) {
            return false;
        }
        int cost = entry.cost;
        if (cost <= 0) {
            return false;
        }

        // Tokens are spent first; the reward is only given after the spend succeeds.
        if (!dataStorage.trySpendTokens(player.getUniqueId(), cost)) {
            int balance = dataStorage.getTokens(player.getUniqueId());
            player.sendMessage(ChatColor.RED + "Not enough tokens. Required: " + cost + ", current: " + balance);
            return true;
        }

        // The reward is cloned from the stored entry, which has no cost line and no shop keys, and
        // is then given the optional purchased tag.
        ItemStack reward = entry.rewardItem.clone();
        appendPurchasedTag(reward);

        dropLeftovers(player, player.getInventory().addItem(reward));
        player.sendMessage(ChatColor.GREEN + "Purchased item for " + cost + " tokens.");
        return true;
    }

    /**
     * Copies are handed out so the editor cannot change the live entries' reward items.
     */
    public List<ShopEditorItem> getShopItemsForEditor() {
        ArrayList<ShopEditorItem> items = new ArrayList<>();
        for (ShopEntry entry : shopEntries) {
            items.add(new ShopEditorItem(entry.id, entry.slot, entry.cost, entry.rewardItem.clone()));
        }
        return items;
    }

    /**
     * Replaces every shop item in the config with the editor list and then reloads, so ids, slots
     * and rows on disk follow the edited layout. Empty, air and out-of-range items are skipped;
     * with nothing saved, the next load falls back to the default entries.
     */
    public void saveShopItemsFromEditor(List<ShopEditorItem> editorItems) {
        if (editorItems == null) {
            return;
        }

        // Clearing the whole section first means entries missing from the editor list are removed
        // from the config.
        plugin.getConfig().set("shop.items", null);

        int maxSlot = -1;
        // Counts only saved items, starting at 1, and is used to build ids for entries without
        // one.
        int index = 1;
        for (ShopEditorItem editorItem : editorItems) {
            if (editorItem == null || editorItem.itemStack() == null || editorItem.itemStack().getType() == Material.AIR) {
                continue;
            }

            int slot = editorItem.slot();
            if (slot < 0 || slot > 53) {
                continue;
            }
            maxSlot = Math.max(maxSlot, slot);

            String rawId = (editorItem.id() == null || editorItem.id().isBlank())
                    ? "item_" + slot + "_" + index
                    : editorItem.id();
            String cleanId = sanitizeConfigKey(rawId, slot, index);
            String path = "shop.items." + cleanId;

            ItemStack stack = editorItem.itemStack().clone();
            ItemMeta meta = stack.getItemMeta();

            plugin.getConfig().set(path + ".slot", slot);
            plugin.getConfig().set(path + ".material", stack.getType().name());
            // Amounts and costs below 1 are stored as 1.
            plugin.getConfig().set(path + ".amount", Math.max(1, stack.getAmount()));
            plugin.getConfig().set(path + ".cost", Math.max(1, editorItem.cost()));
            plugin.getConfig().set(path + ".customModelData", meta != null && meta.hasCustomModelData() ? meta.getCustomModelData() : 0);
            plugin.getConfig().set(path + ".unbreakable", meta != null && meta.isUnbreakable());
            plugin.getConfig().set(path + ".glow", false);
            String fallbackName = ChatColor.WHITE + cleanId.replace('_', ' ');
            // Colour codes are turned back into ampersand form so colorize restores them on the
            // next load.
            plugin.getConfig().set(path + ".name", meta != null && meta.hasDisplayName() ? toConfigColor(meta.getDisplayName()) : toConfigColor(fallbackName));

            List<String> loreLines = new ArrayList<>();
            if (meta != null && meta.getLore() != null) {
                for (String loreLine : meta.getLore()) {
                    String stripped = ChatColor.stripColor(loreLine);
                    // Lines containing cost: are dropped so a shop price line carried by the
                    // edited item is not stored as reward lore.
                    if (stripped != null && stripped.toLowerCase(Locale.ROOT).contains("cost:")) {
                        continue;
                    }
                    loreLines.add(toConfigColor(loreLine));
                }
            }
            plugin.getConfig().set(path + ".lore", loreLines);

            plugin.getConfig().set(path + ".enchantments", null);
            if (meta != null && !meta.getEnchants().isEmpty()) {
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    Enchantment enchantment = entry.getKey();
                    if (enchantment == null || enchantment.getKey() == null) {
                        continue;
                    }
                    // Enchantments are stored by key without namespace, for example sharpness,
                    // which resolveEnchantment accepts as a minecraft key on load.
                    plugin.getConfig().set(path + ".enchantments." + enchantment.getKey().getKey(), Math.max(1, entry.getValue()));
                }
            }

            index++;
        }

        // Rows follow the highest saved slot: slot 30 gives 30 / 9 + 1 = 4 rows; with no saved
        // item the shop gets 3.
        int requiredRows = maxSlot < 0 ? 3 : Math.max(1, (maxSlot / 9) + 1);
        plugin.getConfig().set("shop.rows", clamp(requiredRows, 1, 6));
        plugin.saveConfig();

        reload();
    }

    /**
     * Parses each configured shop item, rejecting bad ones and duplicate slots. It uses the
     * default set when the section is missing or nothing valid remains, then raises shopRows to
     * fit the highest slot and sorts entries by slot.
     */
    private void loadShopEntriesFromConfig() {
        shopEntries.clear();
        shopEntriesById.clear();
        ConfigurationSection itemsSection = plugin.getConfig().getConfigurationSection("shop.items");
        if (itemsSection == null) {
            loadDefaultShopEntries();
            return;
        }

        HashSet<Integer> usedSlots = new HashSet<>();
        int highestSlot = 0;
        for (String itemId : itemsSection.getKeys(false)) {
            ConfigurationSection section = itemsSection.getConfigurationSection(itemId);
            if (section == null) {
                continue;
            }

            ShopEntry entry = parseShopEntry(itemId, section);
            if (entry == null) {
                continue;
            }
            // The first entry in key order keeps a slot; later ones using it are logged and
            // dropped.
            if (!usedSlots.add(entry.slot)) {
                plugin.getLogger().warning("Duplicate shop slot " + entry.slot + " for item " + itemId + ". Entry skipped.");
                continue;
            }

            shopEntries.add(entry);
            shopEntriesById.put(entry.id, entry);
            highestSlot = Math.max(highestSlot, entry.slot);
        }

        if (shopEntries.isEmpty()) {
            loadDefaultShopEntries();
            return;
        }

        int neededRows = Math.max(1, (highestSlot / 9) + 1);
        // Rows only grow here: 2 configured rows with a highest slot of 22 become 22 / 9 + 1 = 3.
        shopRows = Math.max(shopRows, neededRows);
        shopRows = clamp(shopRows, 1, 6);
        shopEntries.sort((a, b) -> Integer.compare(a.slot, b.slot));
    }

    /**
     * Builds a shop entry from its config section, or null when the slot, material or item meta is
     * unusable. The reward item is what the buyer gets; the display item is a clone with an extra
     * cost line and the id and cost in persistent data.
     */
    private ShopEntry parseShopEntry(String itemId, ConfigurationSection section) {
        int slot = section.getInt("slot", -1);
        if (slot < 0 || slot > 53) {
            plugin.getLogger().warning("Invalid slot for shop item " + itemId + ". Must be 0-53.");
            return null;
        }

        Material material = Material.matchMaterial(section.getString("material", "STONE"));
        if (material == null || material.isAir()) {
            plugin.getLogger().warning("Invalid material for shop item " + itemId + ". Entry skipped.");
            return null;
        }

        // Amount is held between 1 and the material's stack size, so 64 ender pearls become 16.
        int amount = clamp(section.getInt("amount", 1), 1, material.getMaxStackSize());
        int cost = Math.max(1, section.getInt("cost", 1));
        String name = section.getString("name", "&f" + itemId);
        List<String> lore = section.getStringList("lore");
        int customModelData = Math.max(0, section.getInt("customModelData", 0));
        boolean glow = section.getBoolean("glow", false);
        boolean unbreakable = section.getBoolean("unbreakable", false);

        ItemStack rewardItem = new ItemStack(material, amount);
        ItemMeta rewardMeta = rewardItem.getItemMeta();
        if (rewardMeta == null) {
            return null;
        }

        rewardMeta.setDisplayName(colorize(name));
        if (!lore.isEmpty()) {
            rewardMeta.setLore(colorizeList(lore));
        }
        if (customModelData > 0) {
            rewardMeta.setCustomModelData(customModelData);
        }
        rewardMeta.setUnbreakable(unbreakable);

        ConfigurationSection enchantSection = section.getConfigurationSection("enchantments");
        if (enchantSection != null) {
            for (String enchantKey : enchantSection.getKeys(false)) {
                Enchantment enchantment = resolveEnchantment(enchantKey);
                if (enchantment == null) {
                    plugin.getLogger().warning("Unknown enchantment '" + enchantKey + "' for shop item " + itemId + ".");
                    continue;
                }
                int level = Math.max(1, enchantSection.getInt(enchantKey, 1));
                rewardMeta.addEnchant(enchantment, level, true);
            }
        }

        // Glow adds a hidden unbreaking level 1 only when no real enchantment was added, giving
        // the shine without a visible enchantment line.
        if (glow && rewardMeta.getEnchants().isEmpty()) {
            Enchantment glowEnchant = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
            if (glowEnchant != null) {
                rewardMeta.addEnchant(glowEnchant, 1, true);
                rewardMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
        rewardMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        rewardItem.setItemMeta(rewardMeta);

        ItemStack displayItem = rewardItem.clone();
        ItemMeta displayMeta = displayItem.getItemMeta();
        if (displayMeta != null) {
            ArrayList<String> displayLore = displayMeta.getLore() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(displayMeta.getLore());
            displayLore.add(ChatColor.GOLD + "Cost: " + cost + " tokens");
            displayMeta.setLore(displayLore);
            // The stored id is lowercased to match the map key, so config keys that differ only in
            // case still resolve on purchase.
            displayMeta.getPersistentDataContainer().set(shopItemIdKey, PersistentDataType.STRING, itemId.toLowerCase(Locale.ROOT));
            displayMeta.getPersistentDataContainer().set(shopItemCostKey, PersistentDataType.INTEGER, cost);
            displayItem.setItemMeta(displayMeta);
        }

        return new ShopEntry(itemId.toLowerCase(Locale.ROOT), slot, cost, rewardItem, displayItem);
    }

    /**
     * Built-in shop of four entries in slots 10, 12, 14 and 16, with at least three rows so those
     * slots fit.
     */
    private void loadDefaultShopEntries() {
        shopEntries.clear();
        shopEntriesById.clear();
        shopRows = Math.max(shopRows, 3);
        shopRows = clamp(shopRows, 1, 6);

        addDefaultShopEntry("healing_draft", 10, Material.GOLDEN_APPLE, "&6Healing Draft", 120,
                List.of("&7Strong emergency healing consumable"));
        addDefaultShopEntry("blink_charge", 12, Material.ENDER_PEARL, "&bBlink Charge", 180,
                List.of("&7Short-range tactical teleport"));
        addDefaultShopEntry("revival_sigil", 14, Material.TOTEM_OF_UNDYING, "&dRevival Sigil", 420,
                List.of("&7Automatic protection from lethal hit"));
        addDefaultShopEntry("forge_catalyst", 16, Material.NETHERITE_SCRAP, "&5Forge Catalyst", 520,
                List.of("&7Upgrade material for high tier crafting"));
    }

    /**
     * Same reward and display split as parseShopEntry, with an amount of one and no enchantments.
     */
    private void addDefaultShopEntry(String id, int slot, Material material, String name, int cost, List<String> lore) {
        ItemStack reward = new ItemStack(material, 1);
        ItemMeta rewardMeta = reward.getItemMeta();
        if (rewardMeta != null) {
            rewardMeta.setDisplayName(colorize(name));
            rewardMeta.setLore(colorizeList(lore));
            rewardMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            reward.setItemMeta(rewardMeta);
        }
        ItemStack display = reward.clone();
        ItemMeta displayMeta = display.getItemMeta();
        if (displayMeta != null) {
            ArrayList<String> displayLore = displayMeta.getLore() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(displayMeta.getLore());
            displayLore.add(ChatColor.GOLD + "Cost: " + cost + " tokens");
            displayMeta.setLore(displayLore);
            displayMeta.getPersistentDataContainer().set(shopItemIdKey, PersistentDataType.STRING, id.toLowerCase(Locale.ROOT));
            displayMeta.getPersistentDataContainer().set(shopItemCostKey, PersistentDataType.INTEGER, cost);
            display.setItemMeta(displayMeta);
        }

        ShopEntry entry = new ShopEntry(id, slot, cost, reward, display);
        shopEntries.add(entry);
        shopEntriesById.put(id, entry);
    }

    /**
     * Adds the configured purchased line to the reward's lore unless the tag is disabled, the line
     * is blank, or the lore already holds that exact line.
     */
    private void appendPurchasedTag(ItemStack reward) {
        if (!shopPurchasedTagEnabled || reward == null || reward.getType() == Material.AIR) {
            return;
        }

        ItemMeta meta = reward.getItemMeta();
        if (meta == null) {
            return;
        }

        String tagLine = shopPurchasedTagLine == null ? "" : shopPurchasedTagLine.trim();
        if (tagLine.isEmpty()) {
            return;
        }

        ArrayList<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        if (!lore.contains(tagLine)) {
            lore.add(tagLine);
            meta.setLore(lore);
            reward.setItemMeta(meta);
        }
    }

    private ItemStack sanitizeFallbackPurchasedItem(ItemStack clickedItem) {
        ItemStack reward = clickedItem.clone();
        ItemMeta meta = reward.getItemMeta();
        if (meta == null) {
            return reward;
        }

        meta.getPersistentDataContainer().remove(shopItemIdKey);
        meta.getPersistentDataContainer().remove(shopItemCostKey);

        List<String> lore = meta.getLore();
        if (lore != null && !lore.isEmpty()) {
            ArrayList<String> filtered = new ArrayList<>();
            for (String line : lore) {
                String stripped = ChatColor.stripColor(line);
                if (stripped != null && stripped.toLowerCase().contains("cost:")) {
                    continue;
                }
                filtered.add(line);
            }
            meta.setLore(filtered);
        }

        reward.setItemMeta(meta);
        return reward;
    }

    /**
     * Looks the key up first as a name with getByName, then as a minecraft-namespaced key in lower
     * case; a blank key returns null.
     */
    private Enchantment resolveEnchantment(String enchantKey) {
        if (enchantKey == null || enchantKey.isBlank()) {
            return null;
        }

        Enchantment enchantment = Enchantment.getByName(enchantKey.trim().toUpperCase());
        if (enchantment != null) {
            return enchantment;
        }

        return Enchantment.getByKey(NamespacedKey.minecraft(enchantKey.trim().toLowerCase()));
    }

    private String colorize(String text) {
        if (text == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String toConfigColor(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('§', '&');
    }

    /**
     * Lowercases the id, turns anything other than letters, digits, underscore and hyphen into
     * underscores, collapses runs and trims them at both ends: My Sword!! becomes my_sword. An id
     * left empty becomes item_slot_index.
     */
    private String sanitizeConfigKey(String input, int slot, int index) {
        String cleaned = input.toLowerCase(Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_\\-]", "_");
        cleaned = cleaned.replaceAll("_+", "_");
        cleaned = cleaned.replaceAll("^_+", "");
        cleaned = cleaned.replaceAll("_+$", "");
        if (cleaned.isBlank()) {
            return "item_" + slot + "_" + index;
        }
        return cleaned;
    }

    private List<String> colorizeList(List<String> lines) {
        ArrayList<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(colorize(line));
        }
        return colored;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private int extractCost(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            return -1;
        }

        for (String line : lore) {
            String stripped = ChatColor.stripColor(line);
            if (stripped == null || !stripped.toLowerCase().contains("cost:")) {
                continue;
            }
            String digits = stripped.replaceAll("[^0-9]", "");
            if (digits.isBlank()) {
                continue;
            }
            return Integer.parseInt(digits);
        }
        return -1;
    }

    /**
     * Appends the id and drops the oldest ones until at most eight remain.
     */
    private void rememberLoot(UUID playerId, String itemId) {
        Deque<String> deque = recentLoot.computeIfAbsent(playerId, k -> new ArrayDeque<>());
        deque.addLast(itemId);
        while (deque.size() > 8) {
            deque.removeFirst();
        }
    }

    /**
     * Turns a loot definition into a single item with coloured name and lore, a rarity line,
     * optional model data and enchantments. Names are tried through getByName and then as
     * minecraft keys; unknown ones are skipped, and levels may exceed the normal maximum.
     */
    private ItemStack buildItem(LootItemDefinition def) {
        ItemStack item = new ItemStack(def.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', def.getDisplayName()));

        ArrayList<String> lore = new ArrayList<>();
        for (String line : def.getLore()) {
            lore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        lore.add(ChatColor.DARK_GRAY + "Rarity: " + def.getRarity().name());
        meta.setLore(lore);

        if (def.getCustomModelData() > 0) {
            meta.setCustomModelData(def.getCustomModelData());
        }

        for (Map.Entry<String, Integer> entry : def.getEnchantments().entrySet()) {
            Enchantment enchantment = Enchantment.getByName(entry.getKey().toUpperCase(Locale.ROOT));
            if (enchantment == null) {
                enchantment = Enchantment.getByKey(NamespacedKey.minecraft(entry.getKey().toLowerCase(Locale.ROOT)));
            }
            if (enchantment == null) {
                continue;
            }
            meta.addEnchant(enchantment, Math.max(1, entry.getValue()), true);
        }

        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Marker holder for shop inventories; only its type is checked, and it holds no inventory
     * itself.
     */
    private static class ShopHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * One shop slot: the lowercased id, slot, token cost, the item given on purchase and the
     * priced item shown in the shop.
     */
    private static class ShopEntry {
        private final String id;
        private final int slot;
        private final int cost;
        private final ItemStack rewardItem;
        private final ItemStack displayItem;

        private ShopEntry(String id, int slot, int cost, ItemStack rewardItem, ItemStack displayItem) {
            this.id = id;
            this.slot = slot;
            this.cost = cost;
            this.rewardItem = rewardItem;
            this.displayItem = displayItem;
        }
    }

    /**
     * Editable view of a shop entry passed to and from the editor; on save the stack's type,
     * amount, name, lore, model data, unbreakable flag and enchantments are written to the config.
     */
    public record ShopEditorItem(String id, int slot, int cost, ItemStack itemStack) {
    }
}
