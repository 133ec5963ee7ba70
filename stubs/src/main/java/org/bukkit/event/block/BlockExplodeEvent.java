// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockExplodeEvent extends CancellableEvent {
    private final Block block;
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() {
        return block;
    }

    /** The blocks the explosion destroys; handlers may remove from it. */
    public List<Block> blockList() {
        return blocks;
    }
}
