// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

public enum Particle {
    CRIMSON_SPORE, DAMAGE_INDICATOR, EXPLOSION_HUGE, EXPLOSION_LARGE, FLAME, LAVA, PORTAL, SMOKE_LARGE, SNOWFLAKE,
    SOUL, TOTEM
}
