// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Every chunk of the stand-in's worlds is in memory. */
    public boolean load(boolean generate) {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }
}
