// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The state of a placed block; made by {@link Material#createBlockData()}.
 */
public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
