// Part of the Paper stand-in: the scheduler; main-thread tasks run by tick, async ones on a pool.
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Tasks wait for their tick; the main thread runs the due ones each tick. Async tasks go to a pool
 * at once, async timers when their tick is due. A disabled plug-in's tasks are dropped.
 */
final class Ticks implements BukkitScheduler {

    private static final class Task {
        final Plugin plugin;
        final Runnable run;
        final long period;
        final boolean async;
        final int id;
        long due;

        Task(Plugin plugin, Runnable run, long due, long period, boolean async, int id) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
            this.async = async;
            this.id = id;
        }
    }

    private final StandinServer server;
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> waiting = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger busy = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    Ticks(StandinServer server) { this.server = server; }

    private void add(Plugin plugin, Runnable run, long delay, long period, boolean async) {
        checkEnabled(plugin);
        added.add(new Task(plugin, run, tick + Math.max(1, delay), period, async, ids.incrementAndGet()));
    }

    private static void checkEnabled(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    @Override public void runTask(Plugin plugin, Runnable task) { add(plugin, task, 1, 0, false); }

    @Override public void runTaskLater(Plugin plugin, Runnable task, long delay) { add(plugin, task, delay, 0, false); }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        submit(new Task(plugin, task, 0, 0, true, ids.incrementAndGet()));
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period), true);
    }

    private void submit(Task t) {
        busy.incrementAndGet();
        pool.execute(() -> {
            try {
                guarded(t);
            } finally {
                busy.decrementAndGet();
            }
        });
    }

    private void guarded(Task t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            t.plugin.getLogger().log(Level.WARNING, "Plugin " + t.plugin.getName()
                    + " generated an exception while executing task " + t.id, e);
        }
    }

    /** One tick on the main thread: the due tasks in the order of their ticks, then of their making. */
    void tick() {
        long now = ++tick;
        for (Task t; (t = added.poll()) != null; ) waiting.add(t);
        List<Task> due = new ArrayList<>();
        waiting.removeIf(t -> t.due <= now && due.add(t));
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (!t.plugin.isEnabled()) continue;
            if (t.async) submit(t);
            else guarded(t);
            if (t.period > 0 && t.plugin.isEnabled()) {
                t.due = now + t.period;
                waiting.add(t);
            }
        }
    }

    /** Forgets the waiting tasks of a plug-in. */
    void cancel(Plugin plugin) {
        for (Task t; (t = added.poll()) != null; ) waiting.add(t);
        waiting.removeIf(t -> t.plugin == plugin);
    }

    /** Waits up to {@code millis} for the async tasks running now (and those they start) to finish. */
    void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (busy.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** At stop: no new async tasks; those running may finish. */
    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) server.log().warning("Async tasks still run after 10 seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
