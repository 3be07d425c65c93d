// Stand-in of Bukkit's BukkitScheduler: tasks on the main thread by ticks, and on the async pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread (20 ticks a second) or on a pool of other threads. */
public interface BukkitScheduler {

    /** On the main thread, on the next tick. */
    void runTask(Plugin plugin, Runnable task);

    /** On the main thread, after {@code delay} ticks. */
    void runTaskLater(Plugin plugin, Runnable task, long delay);

    /** On the main thread, after {@code delay} ticks and then every {@code period}. */
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** On the async pool, now. */
    void runTaskAsynchronously(Plugin plugin, Runnable task);

    /** On the async pool, after {@code delay} ticks and then every {@code period}. */
    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
