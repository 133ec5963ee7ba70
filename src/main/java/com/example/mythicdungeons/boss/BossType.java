package com.example.mythicdungeons.boss;

/**
 * The five dungeon bosses. The order matters: a tier of level N prefers the boss at index
 * (N - 1) % 5, so INFERNAL_TITAN leads NOVICE runs and NATURE_GUARDIAN leads LEGENDARY runs.
 */
public enum BossType {
    /**
     * Index 0. Inserting or reordering constants changes which boss each tier prefers.
     */
    INFERNAL_TITAN,
    FROST_QUEEN,
    SHADOW_REAPER,
    STORM_HERALD,
    NATURE_GUARDIAN
}
