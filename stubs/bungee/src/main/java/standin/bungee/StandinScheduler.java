// Stand-in of the BungeeCord proxy's task scheduler: a clock that moves only when asked.
package standin.bungee;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Keeps the plug-ins' timed tasks and runs them, on the caller's thread, when
 * {@link #advance} moves the clock past their time.
 */
final class StandinScheduler implements TaskScheduler {

    private final StandinProxy proxy;
    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int nextId;

    StandinScheduler(StandinProxy proxy) {
        this.proxy = proxy;
    }

    /** Moves the clock on by millis, running each task as its time comes, in time order. */
    synchronized void advance(long millis) {
        long until = now + millis;
        while (true) {
            Task due = null;
            for (Task t : tasks) if (t.at <= until && (due == null || t.at < due.at)) due = t;
            if (due == null) break;
            now = due.at;
            if (due.period > 0) due.at += due.period;
            else tasks.remove(due);
            try {
                due.task.run();
            } catch (Throwable e) {
                proxy.getLogger().log(Level.WARNING, "Task " + due.id + " of "
                        + due.owner.getDescription().getName() + " generated an exception", e);
            }
        }
        now = until;
    }

    @Override public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(++nextId, owner, task, now + unit.toMillis(delay), unit.toMillis(period));
        tasks.add(t);
        return t;
    }

    @Override public synchronized void cancel(ScheduledTask task) {
        tasks.remove(task);
    }

    @Override public synchronized int cancel(Plugin owner) {
        int before = tasks.size();
        tasks.removeIf(t -> t.owner == owner);
        return before - tasks.size();
    }

    // --- placeholders: nothing here calls them ---

    @Override public void cancel(int id) { throw new UnsupportedOperationException("stand-in"); }
    /**
     * cancel by id, runAsync and the four-argument schedule throw here, while BungeeCord cancels
     * the task, runs it at once, or runs it once after the delay; only the five-argument schedule
     * is kept.
     */
    @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException("stand-in"); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("stand-in"); }

    private final class Task implements ScheduledTask {
        final int id;
        final Plugin owner;
        final Runnable task;
        final long period;
        long at;

        Task(int id, Plugin owner, Runnable task, long at, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.at = at;
            this.period = period;
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void cancel() { StandinScheduler.this.cancel(this); }
    }
}
