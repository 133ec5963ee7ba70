/*
 * Defines the room affixes, each with a lowercase id, a display name and a chat color. fromId
 * turns a text id into an affix and falls back to NONE, while randomPlayable picks one of the
 * three non-NONE affixes.
 */
package com.example.mythicdungeons.dungeon;

import java.util.Locale;
import java.util.Random;

import org.bukkit.ChatColor;

public enum RoomAffix {
    NONE("none", "None", ChatColor.GRAY),
    CURSED_FOG("cursed_fog", "Cursed Fog", ChatColor.DARK_PURPLE),
    BLOOD_RITUAL("blood_ritual", "Blood Ritual", ChatColor.DARK_RED),
    FROZEN_FLOOR("frozen_floor", "Frozen Floor", ChatColor.AQUA);

    private final String id;
    private final String displayName;
    private final ChatColor color;

    RoomAffix(String id, String displayName, ChatColor color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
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

    /**
     * ChatColor's string form is its formatting code, so the name shows in that color in chat.
     */
    public String formatDisplay() {
        return color + displayName;
    }

    public static RoomAffix fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return NONE;
        }
        // Input is trimmed and lowercased with Locale.ROOT, so " Blood_Ritual " matches
        // "blood_ritual". Unknown ids return NONE, the same as blank input.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (RoomAffix value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        return NONE;
    }

    public static RoomAffix randomPlayable(Random random) {
        if (random == null) {
            // A null Random gives CURSED_FOG every time.
            return CURSED_FOG;
        }
        // NONE is left out of the pool, and each of the three affixes has a one-in-three chance.
        RoomAffix[] pool = new RoomAffix[] { CURSED_FOG, BLOOD_RITUAL, FROZEN_FLOOR };
        return pool[random.nextInt(pool.length)];
    }
}
