// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** One scheduled task: once or repeating, on the main thread or on a worker. */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    final boolean async;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable runnable, long nextTick, long period, boolean async) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public int getTaskId() {
        return id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
