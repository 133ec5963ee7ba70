package com.example.mythicdungeons.loot;

import java.util.Locale;

/**
 * Loot rarities from lowest to highest; COMMON is the value that lookups fall back to.
 */
public enum LootRarity {
    /**
     * Declaration order runs from lowest to highest, so ordinal() and compareTo rank rarities. New
     * values must be inserted in that order.
     */
    COMMON,
    RARE,
    EPIC,
    LEGENDARY;

    /**
     * Matching ignores case and surrounding whitespace, so " epic " gives EPIC; null, blank or
     * unknown names give COMMON rather than null, since callers use the result without a check.
     */
    public static LootRarity fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return COMMON;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (LootRarity value : values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        return COMMON;
    }
}
