// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

/**
 * An enchantment, found by its legacy name or by its minecraft key.
 */
public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    /**
     * Only the enchantments listed here are registered, so the name or key of any other real
     * enchantment, such as silk touch, gives null from both lookups.
     */
    public static final Enchantment PROTECTION_ENVIRONMENTAL = register("PROTECTION_ENVIRONMENTAL", "protection");
    public static final Enchantment PROTECTION_FIRE = register("PROTECTION_FIRE", "fire_protection");
    public static final Enchantment PROTECTION_FALL = register("PROTECTION_FALL", "feather_falling");
    public static final Enchantment PROTECTION_EXPLOSIONS = register("PROTECTION_EXPLOSIONS", "blast_protection");
    public static final Enchantment PROTECTION_PROJECTILE = register("PROTECTION_PROJECTILE", "projectile_protection");
    public static final Enchantment THORNS = register("THORNS", "thorns");
    public static final Enchantment DAMAGE_ALL = register("DAMAGE_ALL", "sharpness");
    public static final Enchantment DAMAGE_UNDEAD = register("DAMAGE_UNDEAD", "smite");
    public static final Enchantment DAMAGE_ARTHROPODS = register("DAMAGE_ARTHROPODS", "bane_of_arthropods");
    public static final Enchantment KNOCKBACK = register("KNOCKBACK", "knockback");
    public static final Enchantment FIRE_ASPECT = register("FIRE_ASPECT", "fire_aspect");
    public static final Enchantment LOOT_BONUS_MOBS = register("LOOT_BONUS_MOBS", "looting");
    public static final Enchantment SWEEPING_EDGE = register("SWEEPING_EDGE", "sweeping");
    public static final Enchantment DIG_SPEED = register("DIG_SPEED", "efficiency");
    public static final Enchantment DURABILITY = register("DURABILITY", "unbreaking");
    public static final Enchantment ARROW_DAMAGE = register("ARROW_DAMAGE", "power");
    public static final Enchantment ARROW_KNOCKBACK = register("ARROW_KNOCKBACK", "punch");
    public static final Enchantment ARROW_FIRE = register("ARROW_FIRE", "flame");
    public static final Enchantment ARROW_INFINITE = register("ARROW_INFINITE", "infinity");
    public static final Enchantment LOYALTY = register("LOYALTY", "loyalty");
    public static final Enchantment IMPALING = register("IMPALING", "impaling");
    public static final Enchantment MENDING = register("MENDING", "mending");

    private final String name;
    private final NamespacedKey key;

    private Enchantment(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    private static Enchantment register(String name, String key) {
        Enchantment enchantment = new Enchantment(name, NamespacedKey.minecraft(key));
        BY_NAME.put(name, enchantment);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + name + "]";
    }
}
