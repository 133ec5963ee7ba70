// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block;

public class Sign extends BlockState {
    Sign(Block block) {
        super(block);
    }

    public void setLine(int index, String line) {
        block.getWorld().getSignLines(block)[index] = line == null ? "" : line;
    }

    public String getLine(int index) {
        return block.getWorld().getSignLines(block)[index];
    }
}
