// Stand-in of Paper's (Folia's) RegionScheduler: only so that Sched compiles; this stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Folia's scheduler of the region that owns a place. */
public interface RegionScheduler {

    void execute(Plugin plugin, Location at, Runnable task);

    void runDelayed(Plugin plugin, Location at, Consumer<ScheduledTask> task, long delayTicks);
}
