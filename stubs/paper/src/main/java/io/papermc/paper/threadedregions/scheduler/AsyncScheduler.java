// Stand-in of Paper's (Folia's) AsyncScheduler: only so that Sched compiles; this stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler off the regions. */
public interface AsyncScheduler {

    void runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit);
}
