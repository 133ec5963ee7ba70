// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Stairs extends Bisected, Directional {
}
