// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends Mob {
    public Monster(EntityType type, Location location, double maxHealth) {
        super(type, location, maxHealth);
    }
}
