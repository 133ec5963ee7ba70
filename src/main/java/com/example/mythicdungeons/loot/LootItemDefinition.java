package com.example.mythicdungeons.loot;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * One loot.yml entry, read once per reload. Enchantments are kept as raw key names with their
 * levels; they are resolved only when the item is built.
 */
public class LootItemDefinition {
    private final String id;
    private final String displayName;
    private final List<String> lore;
    private final Material material;
    private final Map<String, Integer> enchantments;
    private final int customModelData;
    private final double dropChance;
    private final int requiredTier;
    private final LootRarity rarity;

    /**
     * Stores every value as given, without checks. The lore list and the enchantment map are kept
     * rather than copied, so the caller must not change them afterwards.
     */
    public LootItemDefinition(String id, String displayName, List<String> lore, Material material,
                              Map<String, Integer> enchantments, int customModelData, double dropChance,
                              int requiredTier, LootRarity rarity) {
        this.id = id;
        this.displayName = displayName;
        this.lore = lore;
        this.material = material;
        this.enchantments = enchantments;
        this.customModelData = customModelData;
        this.dropChance = dropChance;
        this.requiredTier = requiredTier;
        this.rarity = rarity;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The list handed to the constructor, so changes to it change this definition.
     */
    public List<String> getLore() {
        return lore;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Raw key names mapped to levels. Nothing here checks that a name exists or that a level is
     * positive.
     */
    public Map<String, Integer> getEnchantments() {
        return enchantments;
    }

    /**
     * Zero or below means the item carries no custom model data.
     */
    public int getCustomModelData() {
        return customModelData;
    }

    /**
     * The lowest tier level (1 to 5) whose runs may drop this item.
     */
    public int getRequiredTier() {
        return requiredTier;
    }

    public LootRarity getRarity() {
        return rarity;
    }
}
