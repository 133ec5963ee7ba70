// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.generator;

import org.bukkit.Material;

/**
 * Decides what an unset block of a world is. The base generator leaves every block air; a world
 * created without a generator gets the server's own flat terrain instead.
 */
public abstract class ChunkGenerator {
    public Material getDefaultMaterial(int x, int y, int z) {
        return Material.AIR;
    }
}
