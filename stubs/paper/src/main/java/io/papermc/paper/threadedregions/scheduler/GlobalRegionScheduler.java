// Stand-in of Paper's (Folia's) GlobalRegionScheduler: only so that Sched compiles; this stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler of the global region. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);

    void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks);
}
