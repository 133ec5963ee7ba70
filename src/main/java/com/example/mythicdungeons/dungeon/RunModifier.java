/*
 * Defines the run-wide modifiers, each with an id, colored display name, description, token
 * multiplier, extra chest rolls and boss health and damage multipliers. fromId resolves a text id,
 * and roll draws a random set of distinct modifiers. DungeonInstance stores the chosen modifiers,
 * multiplies their multipliers together and adds up their chest rolls. A multiplier of 1.0 or zero
 * extra rolls leaves that stat unchanged.
 */
package com.example.mythicdungeons.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bukkit.ChatColor;

public enum RunModifier {
    /**
     * Constructor order: tokens 1.18, one extra chest roll, boss health and damage unchanged. It
     * is the only modifier with extra chest rolls.
     */
    TREASURE_SURGE(
            "treasure_surge",
            "Treasure Surge",
            ChatColor.GOLD,
            "Room chests roll extra loot and run rewards scale higher.",
            1.18D,
            1,
            1.0D,
            1.0D
    ),
    /**
     * In numbers it scales tokens by 1.12 and boss damage by 1.18, and leaves boss health alone.
     */
    BLOOD_MOON(
            "blood_moon",
            "Blood Moon",
            ChatColor.DARK_RED,
            "Room monsters are empowered and the final payout increases.",
            1.12D,
            0,
            1.0D,
            1.18D
    ),
    /**
     * Of the numeric fields, only the token multiplier (1.08) differs from neutral.
     */
    FROSTBITE(
            "frostbite",
            "Frostbite",
            ChatColor.AQUA,
            "A freezing aura slows intruders, but the run pays better.",
            1.08D,
            0,
            1.0D,
            1.0D
    ),
    /**
     * Boss health is multiplied by 1.35, boss damage by 1.20 and tokens by 1.10.
     */
    TITANIC_BOSS(
            "titanic_boss",
            "Titanic Boss",
            ChatColor.LIGHT_PURPLE,
            "The boss gains more health and damage in exchange for bonus tokens.",
            1.10D,
            0,
            1.35D,
            1.20D
    );

    private final String id;
    private final String displayName;
    private final ChatColor color;
    private final String description;
    private final double tokenMultiplier;
    private final int extraChestRolls;
    private final double bossHealthMultiplier;
    private final double bossDamageMultiplier;

    RunModifier(
            String id,
            String displayName,
            ChatColor color,
            String description,
            double tokenMultiplier,
            int extraChestRolls,
            double bossHealthMultiplier,
            double bossDamageMultiplier
    ) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.description = description;
        this.tokenMultiplier = tokenMultiplier;
        this.extraChestRolls = extraChestRolls;
        this.bossHealthMultiplier = bossHealthMultiplier;
        this.bossDamageMultiplier = bossDamageMultiplier;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatColor getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public double getTokenMultiplier() {
        return tokenMultiplier;
    }

    public int getExtraChestRolls() {
        return extraChestRolls;
    }

    public double getBossHealthMultiplier() {
        return bossHealthMultiplier;
    }

    public double getBossDamageMultiplier() {
        return bossDamageMultiplier;
    }

    public String formatDisplay() {
        return color + displayName;
    }

    public String formatSummary() {
        // The gray code after the name keeps the color from carrying into the description.
        return formatDisplay() + ChatColor.GRAY + " - " + description;
    }

    /**
     * Unlike RoomAffix.fromId, blank or unknown input returns null, so callers must check for
     * null. Matching ignores case and surrounding spaces.
     */
    public static RunModifier fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (RunModifier modifier : values()) {
            if (modifier.id.equals(normalized)) {
                return modifier;
            }
        }
        return null;
    }

    /**
     * Shuffles a copy of all constants and takes the first min(count, 4). For example, count 2
     * gives two different modifiers, and count 10 gives all four in random order. A count of 0 or
     * less returns an immutable empty list. Otherwise the result is a new mutable list, separate
     * from the pool. A null Random is replaced by a new unseeded one.
     */
    public static List<RunModifier> roll(Random random, int count) {
        if (count <= 0) {
            return Collections.emptyList();
        }
        ArrayList<RunModifier> pool = new ArrayList<>(List.of(values()));
        Collections.shuffle(pool, random == null ? new Random() : random);
        return new ArrayList<>(pool.subList(0, Math.min(count, pool.size())));
    }
}
