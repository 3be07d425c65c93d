// Stand-in of Paper's (Folia's) EntityScheduler: only so that Sched compiles; this stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler that follows an entity. */
public interface EntityScheduler {

    void run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks, long periodTicks);
}
