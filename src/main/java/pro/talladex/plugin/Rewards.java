/*
 * Loads rewards.txt into seen when constructed. grant checks the UTC day, updates the record, asks
 * for a save and runs the commands as the console on the global thread. saveSoon folds repeated
 * saves into one async saveNow, which writes a temp file and moves it over the old one.
 */
package pro.talladex.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * First-join and daily reward commands, with the days each player was rewarded kept in rewards.txt.
 */
final class Rewards {

    private final TallaDexPlugin plugin;
    private final File file;
    /** uuid -> {first day rewarded, last day rewarded} */
    private final Map<UUID, long[]> seen = new ConcurrentHashMap<>();
    private final AtomicBoolean saving = new AtomicBoolean();

    Rewards(TallaDexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "rewards.txt");
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Each line is "uuid first last"; lines with another field count, a bad UUID or
                // bad numbers are skipped.
                final String[] a = line.trim().split(" ");
                if (a.length != 3) continue;
                try { seen.put(UUID.fromString(a[0]), new long[]{ Long.parseLong(a[1]), Long.parseLong(a[2]) }); }
                catch (RuntimeException ignored) {}
            }
        } catch (IOException e) {
            plugin.getLogger().warning("rewards.txt not read: " + e);
        }
    }

    /** Runs the first-join and daily commands for {@code p}, at most once per UTC day. */
    void grant(Player p) {
        final Rules r = plugin.rules();
        // With neither list set, nothing is recorded either.
        if (r.rewardsFirst().isEmpty() && r.rewardsDaily().isEmpty()) return;
        // Days since the epoch in UTC, so the day turns at UTC midnight whatever the server's
        // zone.
        final long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        final UUID id = p.getUniqueId();
        final long[] e = seen.get(id);
        final boolean first = e == null;
        // A first join is also daily, so it runs both lists.
        final boolean daily = e == null || e[1] != today;
        if (!daily) return;
        // Recorded before the commands run, so a second grant on the same day returns early.
        seen.put(id, new long[]{ first ? today : e[0], today });
        saveSoon();

        final List<String> cmds = new ArrayList<>();
        if (first) cmds.addAll(r.rewardsFirst());
        cmds.addAll(r.rewardsDaily());
        final String name = p.getName();
        final String uuid = id.toString();
        // Name and UUID were captured beforehand, so the task never touches the player. Each
        // command is caught on its own, so one failure does not stop the rest.
        Sched.global(plugin, () -> {
            for (String c : cmds) {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            c.replace("%player%", name).replace("%uuid%", uuid));
                } catch (RuntimeException ex) {
                    plugin.getLogger().warning("rewards: \"" + c + "\" failed: " + ex);
                }
            }
        });
    }

    private void saveSoon() {
        // A pending save reads seen when it runs, so it already includes this change.
        if (!saving.compareAndSet(false, true)) return;
        Sched.async(plugin, this::saveNow);
    }

    synchronized void saveNow() {
        // synchronized keeps two saves from writing the same temp file at once. Cleared before the
        // snapshot, so a change made while writing schedules another save.
        saving.set(false);
        final StringBuilder b = new StringBuilder();
        for (Map.Entry<UUID, long[]> e : seen.entrySet())
            b.append(e.getKey()).append(' ').append(e.getValue()[0]).append(' ').append(e.getValue()[1]).append('\n');
        try {
            // The temp file and move keep a failed write from touching the old file; a failed
            // move, including an unsupported atomic move, is an IOException and is logged.
            final File tmp = new File(file.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), b.toString(), StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().warning("rewards.txt not saved: " + e);
        }
    }

    boolean any() {
        return !seen.isEmpty();
    }
}
