// Stand-in of the Paper server API for running the plug-in here; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks run when the server's tick counter reaches them. Sync tasks run on the thread that
 * calls tick(); async tasks are handed to worker threads when they are due, and tick() waits a
 * bounded time for them so that what they post back with runTask runs on the following ticks.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Future<?>> running = new ArrayList<>();
    private long currentTick;

    /**
     * Unlike Bukkit, this stub accepts tasks from a disabled plug-in instead of throwing
     * IllegalPluginAccessException.
     */
    private synchronized BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return add(plugin, runnable, 1, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return add(plugin, runnable, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // Here a negative period repeats every tick; Bukkit runs such a task only once.
        return add(plugin, runnable, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        BukkitTask task = add(plugin, runnable, 0, -1, true);
        synchronized (this) {
            tasks.remove(task);
            running.add(workers.submit(() -> runSafely(task)));
        }
        return task;
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return runTaskTimer(plugin, runnable, delay, period).getTaskId();
    }

    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return add(plugin, runnable, delay, Math.max(1, period), true).getTaskId();
    }

    public synchronized void cancelTask(int taskId) {
        tasks.stream().filter(t -> t.id == taskId).forEach(BukkitTask::cancel);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** Advances one tick: runs every due sync task in order and starts every due async task. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = new ArrayList<>();
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextTick).thenComparingInt(t -> t.id));
        }
        for (BukkitTask task : due) {
            if (task.cancelled) {
                continue;
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
            if (task.async) {
                synchronized (this) {
                    running.add(workers.submit(() -> runSafely(task)));
                }
            } else {
                runSafely(task);
            }
        }
        awaitAsync(5000);
    }

    /** Waits up to the given time for the async tasks started so far. */
    public void awaitAsync(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            Future<?> next;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                next = running.get(0);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                next.get(left, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // The task logged its own failure; a timeout leaves it running.
            }
        }
    }

    private void runSafely(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            task.owner.getLogger().log(Level.WARNING, "Task " + task.id + " for " + task.owner.getName() + " generated an exception", ex);
        }
    }

    public void shutdown() {
        synchronized (this) {
            tasks.clear();
        }
        // As a Paper server does on shutdown, async work already started may finish first.
        awaitAsync(5000);
        workers.shutdown();
    }
}
