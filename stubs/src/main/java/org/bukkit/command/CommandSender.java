// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
