// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.CancellableEvent;

public class WorldUnloadEvent extends CancellableEvent {
    private final World world;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
