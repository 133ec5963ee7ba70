// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block.data;

/**
 * Block data of a block that has a top and a bottom half.
 */
public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();

    void setHalf(Half half);
}
