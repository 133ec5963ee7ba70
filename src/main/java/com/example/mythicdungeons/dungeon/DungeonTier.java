package com.example.mythicdungeons.dungeon;

/**
 * Dungeon difficulty tiers, from NOVICE at level 1 to LEGENDARY at level 5. Tiers are stored by
 * name(), so renaming a constant breaks stored completions and leaderboards.
 */
public enum DungeonTier {
    NOVICE(1),
    APPRENTICE(2),
    EXPERT(3),
    MASTER(4),
    LEGENDARY(5);

    private final int level;

    /**
     * Each level must stay equal to ordinal() + 1. BossType picks a tier's boss by (level - 1) %
     * 5.
     */
    DungeonTier(int level) {
        this.level = level;
    }

    /**
     * Levels run 1 to 5 in declaration order; callers compare them to gate content and index
     * tables with level - 1.
     */
    public int getLevel() {
        return level;
    }
}
