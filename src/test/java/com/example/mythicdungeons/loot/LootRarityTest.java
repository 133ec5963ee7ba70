/*
 * Checks that LootRarity.fromString ignores case and surrounding spaces, and that it maps null,
 * blank or unrecognised text to COMMON.
 */
package com.example.mythicdungeons.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LootRarityTest {

    @Test
    void fromStringMatchesLooselyAndFallsBackToCommon() {
        assertEquals(LootRarity.EPIC, LootRarity.fromString(" epic "));
        assertEquals(LootRarity.LEGENDARY, LootRarity.fromString("Legendary"));
        assertEquals(LootRarity.COMMON, LootRarity.fromString(null));
        assertEquals(LootRarity.COMMON, LootRarity.fromString("  "));
        // An unknown rarity name falls back to COMMON instead of throwing.
        assertEquals(LootRarity.COMMON, LootRarity.fromString("mythic"));
    }
}
