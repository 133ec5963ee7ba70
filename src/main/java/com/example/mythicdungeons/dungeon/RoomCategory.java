package com.example.mythicdungeons.dungeon;

/**
 * The role of a room in the dungeon grid. Generator switches over these have no default, so a new
 * constant must be added to each of them.
 */
public enum RoomCategory {
    START,
    CORRIDOR,
    NORMAL,
    TRAP,
    TREASURE,
    BOSS
}
