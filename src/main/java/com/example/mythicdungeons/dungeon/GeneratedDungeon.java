package com.example.mythicdungeons.dungeon;

import java.util.List;

import org.bukkit.Location;

/**
 * The result of one generation pass: the rooms built in the world and the two spawn points the
 * instance needs, where the party enters and where the boss appears.
 */
public class GeneratedDungeon {
    private final List<DungeonRoom> rooms;
    private final Location startLocation;
    private final Location bossLocation;

    /**
     * The list and both Locations are kept by reference, not copied. Later changes by the caller,
     * including add() on a returned Location, show through the getters.
     */
    public GeneratedDungeon(List<DungeonRoom> rooms, Location startSpawn, Location bossSpawn) {
        this.rooms = rooms;
        this.startLocation = startSpawn;
        this.bossLocation = bossSpawn;
    }

    public List<DungeonRoom> getRooms() {
        return rooms;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public Location getBossLocation() {
        return bossLocation;
    }
}
