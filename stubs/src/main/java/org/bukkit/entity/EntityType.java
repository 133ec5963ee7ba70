// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

public enum EntityType {
    BLAZE, CAVE_SPIDER, CREEPER, DROPPED_ITEM, DROWNED, ENDERMAN, EVOKER, HUSK, IRON_GOLEM, LIGHTNING, PHANTOM,
    PILLAGER, PLAYER, SILVERFISH, SKELETON, SLIME, SPIDER, STRAY, UNKNOWN, VEX, VINDICATOR, WITCH, WITHER_SKELETON,
    WOLF, ZOMBIE, ZOMBIE_VILLAGER;

    public boolean isAlive() {
        return this != UNKNOWN && this != LIGHTNING && this != DROPPED_ITEM;
    }

    /** Helper for the entity stand-in: living types other than players, iron golems and wolves are monsters. */
    public boolean isHostile() {
        return isAlive() && this != PLAYER && this != IRON_GOLEM && this != WOLF;
    }
}
