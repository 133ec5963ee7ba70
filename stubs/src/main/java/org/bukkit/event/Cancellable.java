// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
