/*
 * Holds the state of one generated dungeon room: a template id, category, affix, fixed grid
 * coordinates, floor level, an optional world location and a cleared flag. The grid position is
 * final, and every other field can be changed through setters after construction.
 */
package com.example.mythicdungeons.dungeon;

import org.bukkit.Location;

public class DungeonRoom {
    private String templateId;
    private RoomCategory category;
    private RoomAffix affix;
    private final int gridX;
    private final int gridZ;
    private int floorLevel;
    /**
     * Stays null until setWorldLocation is called.
     */
    private Location worldLocation;
    private boolean cleared;

    /**
     * The constructor stores templateId as given, without the null or blank check that
     * setTemplateId applies.
     */
    public DungeonRoom(String templateId, RoomCategory category, int gridX, int gridZ) {
        this.templateId = templateId;
        this.category = category;
        // New rooms start with no affix, and floor level 0 and not cleared are set explicitly.
        this.affix = RoomAffix.NONE;
        this.gridX = gridX;
        this.gridZ = gridZ;
        this.floorLevel = 0;
        this.cleared = false;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        // A null or blank id is ignored, so the previous template id is kept.
        if (templateId == null || templateId.isBlank()) {
            return;
        }
        this.templateId = templateId;
    }

    public RoomCategory getCategory() {
        return category;
    }

    public void setCategory(RoomCategory category) {
        this.category = category;
    }

    public RoomAffix getAffix() {
        // Null is mapped to NONE, so callers never have to null-check the affix.
        return affix == null ? RoomAffix.NONE : affix;
    }

    public void setAffix(RoomAffix affix) {
        // Storing NONE instead of null keeps getAffix and this field in agreement.
        this.affix = affix == null ? RoomAffix.NONE : affix;
    }

    public int getGridX() {
        return gridX;
    }

    public int getGridZ() {
        return gridZ;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public void setFloorLevel(int floorLevel) {
        this.floorLevel = floorLevel;
    }

    public Location getWorldLocation() {
        return worldLocation;
    }

    public void setWorldLocation(Location worldLocation) {
        this.worldLocation = worldLocation;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }
}
