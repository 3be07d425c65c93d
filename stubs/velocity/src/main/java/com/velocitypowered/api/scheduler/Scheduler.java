// Stand-in of Velocity's API: the proxy's task scheduler.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        /** Runs the task again and again, this far apart. */
        TaskBuilder repeat(long time, TimeUnit unit);

        void schedule();
    }
}
