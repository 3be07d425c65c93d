/*
 * Keeps the last day each Nova player was seen, in a concurrent map keyed by UUID. load fills the
 * map from the file, seen updates it and marks it dirty, and counts answers the stats command from
 * it. saveIfChanged writes a temporary file and moves it over the real one, dropping entries older
 * than 90 days. The dirty flag is cleared before the snapshot and set again when the write fails.
 */
package pro.talladex.plugin.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the players on a network who run Nova Visuals.
 *
 * <p>What is kept: a player's UUID and the last day that player was seen, written to this
 * file only.
 */
public final class StatsStore {

    /** Kept on disk so the counts survive a restart; nothing older is read back. */
    private static final int KEEP_DAYS = 90;

    private final Path file;
    private final Map<UUID, Long> lastDay = new ConcurrentHashMap<>();
    /**
     * Set by seen when a day changes, cleared by a save and set again when the save fails.
     */
    private volatile boolean dirty;
    /**
     * While disabled, seen records nothing, so saves find nothing new to write.
     */
    private volatile boolean enabled = true;

    public StatsStore(Path file) {
        this.file = file;
    }

    /** The current day, days since the Unix epoch in UTC. */
    public static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Reads the stored file. A missing or unreadable file leaves the counts empty. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        // Days older than today minus 90 are dropped while loading. With today 1000, day 910 is
        // kept and day 909 is skipped.
        long cutoff = today() - KEEP_DAYS;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] p = line.trim().split("\\s+");
                // Comments, blank lines and lines without exactly two fields are skipped.
                if (p.length != 2 || p[0].startsWith("#")) continue;
                try {
                    long d = Long.parseLong(p[1]);
                    if (d >= cutoff) lastDay.put(UUID.fromString(p[0]), d);
                } catch (IllegalArgumentException ignored) {
                    // One broken line must not throw away the rest.
                }
            }
        } catch (IOException ignored) {
            // An unreadable file leaves the counts empty.
        }
    }

    /**
     * Records that this player is here today. Returns the day they were last seen before
     * this, or -1 for someone new.
     */
    public long seen(UUID who) {
        Long prev = lastDay.get(who);
        // While disabled, the stored day is still reported but nothing is updated.
        if (!enabled) return prev == null ? -1 : prev;
        long t = today();
        lastDay.put(who, t);
        // A second sighting on the same day does not mark the store dirty, so it triggers no
        // write.
        if (prev == null || prev != t) dirty = true;
        return prev == null ? -1 : prev;
    }

    /** { today, the last 7 days, the last 30 days } over the stored players. */
    public int[] counts() {
        long t = today();
        int d1 = 0, d7 = 0, d30 = 0;
        for (long d : lastDay.values()) {
            // A day at or after today counts as today.
            if (d >= t) d1++;
            // With today 100, days 94 to 100 count for the last 7 days and days 71 to 100 for the
            // last 30 days.
            if (d > t - 7) d7++;
            if (d > t - 30) d30++;
        }
        return new int[] {d1, d7, d30};
    }

    /**
     * Writes the file only when something changed, and does it atomically: a crash mid-write
     * must not leave an empty file where the history was.
     */
    public synchronized void saveIfChanged() {
        // synchronized keeps two saves from writing the same temporary file at once.
        if (!dirty) return;
        long cutoff = today() - KEEP_DAYS;
        // Cleared before the snapshot, so a player seen while writing is saved next time.
        dirty = false;
        List<String> out = new ArrayList<>();
        out.add("# Players with Nova Visuals on this network: UUID and the last day seen"
                + " (days since 1970-01-01, UTC).");
        out.add("# Used only by /novaproxy stats. Delete to start over; stats: false in"
                + " config.yml stops counting.");
        for (Map.Entry<UUID, Long> e : lastDay.entrySet()) {
            if (e.getValue() >= cutoff) out.add(e.getKey() + " " + e.getValue());
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, out, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // Keep the pending write; the next save tries again.
            dirty = true;
        }
    }
}
