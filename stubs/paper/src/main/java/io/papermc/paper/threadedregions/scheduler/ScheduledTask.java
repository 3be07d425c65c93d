// Stand-in of Paper's (Folia's) ScheduledTask: only so that Sched compiles; this stand-in is not Folia.
package io.papermc.paper.threadedregions.scheduler;

/** A task of Folia's schedulers. */
public interface ScheduledTask {
}
