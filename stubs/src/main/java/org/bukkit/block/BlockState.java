// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot handle of a block; chest contents and sign lines are kept by the world. */
public class BlockState {
    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return block.getType();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    /**
     * Changes are stored at once here; in Paper a snapshot is written only on update.
     */
    public boolean update() {
        return true;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
