/*
 * Decides once, by whether a Folia class exists, which scheduler each method uses. Under Folia the
 * call goes to the nested Folia class; otherwise it goes to the Bukkit scheduler. player, global
 * and region run the task in place when already on the owning thread, so in that case it has
 * finished before the call returns; anything else is queued.
 */
package pro.talladex.plugin;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Where things are allowed to be touched.
 *
 * <p>Under Folia a {@link Player} belongs to one region at a time, so work on a player runs on {@link #player}'s thread, and work that belongs to no region runs on {@link #global}.
 * On Paper all of that is the primary thread.
 */
final class Sched {

    /**
     * Evaluated once, when the class loads.
     */
    static final boolean FOLIA =
            exists("io.papermc.paper.threadedregions.RegionizedServer");

    private Sched() {}

    private static boolean exists(String cls) {
        try { Class.forName(cls); return true; } catch (ClassNotFoundException e) { return false; }
    }

    /** Run {@code r} on the thread that owns {@code p}: {@code p}'s region on Folia, the primary thread on Paper. */
    static void player(Plugin plugin, Player p, Runnable r) {
        // Off the primary thread on Paper, the task runs on the next tick.
        if (FOLIA) Folia.player(plugin, p, r);
        else if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(plugin, r);
    }

    /** {@link #player} on a delay; under Folia the task follows the player. */
    static void playerLater(Plugin plugin, Player p, Runnable r, long ticks) {
        if (FOLIA) Folia.playerLater(plugin, p, r, ticks);
        else Bukkit.getScheduler().runTaskLater(plugin, r, ticks);
    }

    /** {@link #player} every {@code ticks}; only scheduled under Folia. */
    static void playerTimer(Plugin plugin, Player p, Runnable r, long ticks) {
        if (FOLIA) Folia.playerTimer(plugin, p, r, ticks);
    }

    /** Run {@code r} on the global region on Folia, the primary thread on Paper. */
    static void global(Plugin plugin, Runnable r) {
        if (FOLIA) Folia.global(plugin, r);
        else if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(plugin, r);
    }

    /** {@link #global} on a delay, in ticks. */
    static void later(Plugin plugin, Runnable r, long ticks) {
        if (FOLIA) Folia.globalLater(plugin, r, ticks);
        else Bukkit.getScheduler().runTaskLater(plugin, r, Math.max(1, ticks));
    }

    /** Run {@code r} on the thread that owns {@code at}, after {@code ticks}; at once when {@code ticks <= 0} and already on that thread. */
    static void region(Plugin plugin, Location at, Runnable r, long ticks) {
        if (FOLIA) Folia.region(plugin, at, r, ticks);
        else if (ticks <= 0 && Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTaskLater(plugin, r, Math.max(1, ticks));
    }

    /** {@link #global} but on a loop; {@code ticks} both between runs and before the first */
    static void globalTimer(Plugin plugin, Runnable r, long ticks) {
        if (FOLIA) Folia.globalTimer(plugin, r, ticks);
        else Bukkit.getScheduler().runTaskTimer(plugin, r, ticks, ticks);
    }

    /** Run {@code r} on the async pool. */
    static void async(Plugin plugin, Runnable r) {
        if (FOLIA) Folia.async(plugin, r);
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
    }

    /** Run {@code r} on the async pool every {@code minutes}, starting after the first interval. */
    static void asyncTimer(Plugin plugin, Runnable r, long minutes) {
        if (FOLIA) Folia.asyncTimer(plugin, r, minutes);
        else Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, r, minutes * 60 * 20, minutes * 60 * 20);
    }

    /** The only class holding Folia's API, only touched under Folia. */
    private static final class Folia {
        static void player(Plugin plugin, Player p, Runnable r) {
            // already on the owning region: run it now
            if (Bukkit.isOwnedByCurrentRegion(p)) r.run();
            else p.getScheduler().run(plugin, t -> r.run(), null);
        }
        static void asyncTimer(Plugin plugin, Runnable r, long minutes) {
            Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> r.run(), minutes, minutes, TimeUnit.MINUTES);
        }
        static void async(Plugin plugin, Runnable r) {
            Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
        }
        static void global(Plugin plugin, Runnable r) {
            // execute queues the task on the global region.
            Bukkit.getGlobalRegionScheduler().execute(plugin, r);
        }
        static void globalTimer(Plugin plugin, Runnable r, long ticks) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> r.run(), ticks, ticks);
        }
        static void globalLater(Plugin plugin, Runnable r, long ticks) {
            // Clamped to at least one tick.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> r.run(), Math.max(1, ticks));
        }
        static void region(Plugin plugin, Location at, Runnable r, long ticks) {
            // Same rule as player: run now only with no delay and when the location belongs to the
            // current region.
            if (ticks <= 0 && Bukkit.isOwnedByCurrentRegion(at)) r.run();
            else if (ticks <= 0) Bukkit.getRegionScheduler().execute(plugin, at, r);
            else Bukkit.getRegionScheduler().runDelayed(plugin, at, t -> r.run(), ticks);
        }
        static void playerLater(Plugin plugin, Player p, Runnable r, long ticks) {
            // Clamped to at least one tick, like globalLater.
            p.getScheduler().runDelayed(plugin, t -> r.run(), null, Math.max(1, ticks));
        }
        static void playerTimer(Plugin plugin, Player p, Runnable r, long ticks) {
            p.getScheduler().runAtFixedRate(plugin, t -> r.run(), null, ticks, ticks);
        }
    }
}
