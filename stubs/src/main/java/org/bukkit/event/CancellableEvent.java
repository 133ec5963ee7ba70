// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.event;

/** Shared state of the stand-in's cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
