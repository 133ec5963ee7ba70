// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
