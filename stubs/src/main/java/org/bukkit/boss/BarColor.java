// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
