// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_LOCKED, ENTITY_ENDERMAN_TELEPORT, ENTITY_ENDER_DRAGON_DEATH, ENTITY_ENDER_DRAGON_GROWL,
    ENTITY_WITHER_AMBIENT, ENTITY_WITHER_SPAWN, UI_TOAST_CHALLENGE_COMPLETE
}
