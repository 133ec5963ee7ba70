// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/**
 * Block data of a block that faces a direction.
 */
public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
