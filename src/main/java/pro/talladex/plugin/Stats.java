/*
 * Records, per player UUID, the last UTC day (as an epoch day number) they were seen while
 * counting is on, keeping only the last 90 days. load fills the map from stats.yml, seen updates
 * it and marks it dirty, a repeating background task calls saveNow only when dirty, and counts
 * reads the same map for the summary.
 */
package pro.talladex.plugin;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Which of the players on this server have the mod.
 *
 * What we keep: a UUID and the last day the player was here with the mod, in a
 * file they can read.
 */
final class Stats {
    private static final int KEEP_DAYS = 90;
    private final TallaDexPlugin plugin;
    private final Map<UUID, Long> lastDay = new ConcurrentHashMap<>();
    private volatile boolean dirty;
    private volatile boolean enabled;

    Stats(TallaDexPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.rules().statsEnabled();
    }

    private File file() { return new File(plugin.getDataFolder(), "stats.yml"); }

    private static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /** Loads the players seen in the last KEEP_DAYS days back from the file. */
    void load() {
        File f = file();
        if (!f.isFile()) return;
        ConfigurationSection s = YamlConfiguration.loadConfiguration(f).getConfigurationSection("players");
        if (s == null) return;
        long cutoff = today() - KEEP_DAYS;
        for (String k : s.getKeys(false)) {
            try {
                long d = s.getLong(k);
                // Keys that are not UUIDs throw IllegalArgumentException and are skipped; entries
                // older than the cutoff are dropped here and so never written back.
                if (d >= cutoff) lastDay.put(UUID.fromString(k), d);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /** Writes in the background whenever something changed. */
    void start() {
        Sched.asyncTimer(plugin, () -> { if (dirty) saveNow(); }, 10);
    }

    void setEnabled(boolean on) {
        this.enabled = on;
    }

    /** Records today for this player and returns the day they were seen before, or -1. */
    long seen(UUID id) {
        // When counting is off nothing is recorded and the player reads as never seen.
        if (!enabled) return -1;
        Long prev = lastDay.put(id, today());
        // Only a change of day sets dirty, so repeated visits on the same day cause no write.
        if (prev == null || prev != today()) dirty = true;
        return prev == null ? -1 : prev;
    }

    /** {@code {seen today, in 7 days, in 30 days}}, counted from what is kept. */
    int[] counts() {
        long t = today();
        int d1 = 0, d7 = 0, d30 = 0;
        for (long d : lastDay.values()) {
            if (d >= t) d1++;
            // Each window includes today: with t = 100, day 94 counts for 7 days (94 > 93) but day
            // 93 does not.
            if (d > t - 7) d7++;
            if (d > t - 30) d30++;
        }
        return new int[]{d1, d7, d30};
    }

    synchronized void saveNow() {
        // Skips only when counting is off and nothing is kept; while off, a non-empty map is still
        // written, pruned to the cutoff.
        if (!enabled && lastDay.isEmpty()) return;
        long cutoff = today() - KEEP_DAYS;
        // dirty is cleared before the copy, so a player seen while writing is saved on the next
        // timer run; a failed save sets it again and is tried again then.
        dirty = false;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<UUID, Long> e : lastDay.entrySet())
            if (e.getValue() >= cutoff) out.put(e.getKey().toString(), e.getValue());
        YamlConfiguration y = new YamlConfiguration();
        y.options().header("Players with Nova Visuals on this server: UUID -> the last day seen "
                + "(days since 1970-01-01, UTC).\nUsed only by /nova stats. Delete this file to "
                + "start over; set stats: false in config.yml to stop counting.");
        y.createSection("players", out);
        try { y.save(file()); }
        catch (Exception e) { dirty = true; plugin.getLogger().warning("stats.yml not saved: " + e); }
    }
}
