/*
 * Keeps named byte files, read from a folder in the background or added and removed by plugin
 * code, and streams them to clients as base64 slices. load() fills one map and put()/remove() fill
 * another. rebuild() merges them into the list in force and flags a change only when names or
 * hashes differ. get() fills a per-player queue and a per-player send count. tick() first pushes a
 * changed list to every listening player, then walks the queues in turn under one shared budget
 * per tick. forget() drops a player's queue and counts, which otherwise stay after they leave.
 */
package pro.talladex.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;

/**
 * Files shipped to a player's Nova: plugins/TallaDex/assets/ holds
 * them on disk, the plugin API adds them from code. The client asks for
 * files by name and gets them in slices, each carrying the file's sha256.
 *
 * <p>Every player with requests has a queue; each tick the players take
 * turns and each gets one slice, up to a fixed budget for the whole tick.
 * When the list in force changes, every Nova that draws assets gets it
 * again on the next tick.</p>
 */
final class Assets {

    /**
     * Message type names: the list, a client's request, and one slice of a file.
     */
    static final String LIST = "assets", GET = "asset_get", PART = "asset_part";
    static final int PART_BYTES = 11_000; // raw bytes per slice, before base64
    static final int MAX_FILES = 256;
    static final int PARTS_PER_TICK = 8;  // slices sent per tick, across everybody
    /**
     * A fourth request for the same file by the same player is refused until forget() clears the
     * counts.
     */
    static final int SENDS_PER_FILE = 3;  // sends of one file to one Nova per visit

    /**
     * One leading letter or digit plus up to 63 more characters, so names are 1 to 64 characters
     * long.
     */
    static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,63}");

    record Asset(String name, String sha256, byte[] data) {
        int parts() {
            // Ceiling division, with an empty file still counted as one slice. For example, 22,000
            // bytes gives 32,999 / 11,000 = 2 slices, and 22,001 bytes gives 3.
            return Math.max(1, (data.length + PART_BYTES - 1) / PART_BYTES);
        }
    }

    /** A file on its way to a Nova, with the index of the next slice. */
    private static final class Sending {
        final Asset asset;
        /**
         * Starts at 0 and is only advanced by tick() while it holds the queue's lock.
         */
        int next;

        Sending(Asset asset) {
            this.asset = asset;
        }
    }

    private final TallaDexPlugin plugin;
    private final File folder;

    /**
     * Defaults are 4 MB per file and 32 MB in all. They are volatile because load() reads them on
     * a background thread.
     */
    private volatile long maxFile = 4L << 20;
    private volatile long maxTotal = 32L << 20;

    /** Files from the folder. */
    private volatile Map<String, Asset> files = Map.of();
    /** Files from plugin code. */
    private final Map<String, Asset> fromPlugins = new ConcurrentHashMap<>();
    /** The list in force: plugin files win over folder files of the same name. */
    private volatile Map<String, Asset> all = Map.of();

    /** Pending sends per Nova. */
    private final Map<UUID, ArrayDeque<Sending>> queues = new ConcurrentHashMap<>();
    /** How often a Nova asked for each file this visit. */
    private final Map<UUID, Map<String, Integer>> sent = new ConcurrentHashMap<>();
    // work left for tick(), and a changed list to push
    private volatile boolean busy, listChanged;
    /**
     * Where the round-robin starts each tick. Only tick() reads or changes it.
     */
    private int turn;

    Assets(TallaDexPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "assets");
    }

    /**
     * Files already loaded are not checked again. New limits apply at the next load() or put().
     */
    void configure(long maxFileBytes, long maxTotalBytes) {
        this.maxFile = maxFileBytes;
        this.maxTotal = maxTotalBytes;
    }

    int count() {
        return all.size();
    }

    /** Reads the assets folder in the background, applying the name, size
     *  and count limits. */
    void load() {
        // The work runs off the main thread. files and all are replaced whole, so readers see
        // either the old map or the new one, never a half-built one.
        Sched.async(plugin, () -> {
            Map<String, Asset> out = new TreeMap<>();
            long total = 0;
            // When the folder can't be made, files is left untouched and the previous list stays
            // in force.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return;
            }
            File[] list = folder.listFiles();
            if (list != null) {
                // Sorting makes the total and count limits predictable: earlier names claim room
                // first.
                Arrays.sort(list, Comparator.comparing(File::getName));
                for (File f : list) {
                    String n = f.getName();
                    if (!f.isFile() || n.startsWith(".")) {
                        continue;
                    }
                    if (!NAME.matcher(n).matches()) {
                        plugin.getLogger().warning("assets/" + n + " skipped: names are lower-case letters, digits, _ . - (up to 64)");
                        continue;
                    }
                    long len = f.length();
                    if (len > maxFile) {
                        plugin.getLogger().warning("assets/" + n + " skipped: over " + (maxFile >> 20) + " MB (config.yml assets.max-file-mb)");
                        continue;
                    }
                    // A file that doesn't fit is skipped, but later, smaller ones may still fit.
                    // With a 32 MB limit and files of 20, 15 and 5 MB in name order, the 20 and
                    // the 5 are kept.
                    if (total + len > maxTotal || out.size() >= MAX_FILES) {
                        plugin.getLogger().warning("assets/" + n + " skipped: the files together are over " + (maxTotal >> 20)
                                + " MB or " + MAX_FILES + " files (config.yml assets.max-total-mb)");
                        continue;
                    }
                    try {
                        byte[] b = Files.readAllBytes(f.toPath());
                        out.put(n, new Asset(n, sha256(b), b));
                        total += b.length;
                    } catch (IOException e) {
                        plugin.getLogger().warning("assets/" + n + " could not be read: " + e.getMessage());
                    }
                }
            }
            // Also runs when nothing was read, so emptying the folder clears the folder files.
            files = Map.copyOf(out);
            rebuild();
        });
    }

    /** Rebuilds the list in force and marks it changed when names or
     *  hashes differ, so the next tick pushes it. */
    private synchronized void rebuild() {
        // putAll after copying the folder files lets a plugin file replace a folder file of the
        // same name.
        Map<String, Asset> m = new TreeMap<>(files);
        m.putAll(fromPlugins);
        Map<String, Asset> next = Map.copyOf(m);
        // Only names and hashes are compared, so reloading identical bytes pushes nothing.
        boolean changed = !sameList(next, all);
        // The new list is in force before the flag is set, so the tick that clears the flag sends
        // this list.
        all = next;
        if (changed) {
            listChanged = true;
        }
    }

    /**
     * Equal sizes plus every name of a being found in b with the same hash means both hold the
     * same names and contents.
     */
    private static boolean sameList(Map<String, Asset> a, Map<String, Asset> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Asset> e : a.entrySet()) {
            Asset o = b.get(e.getKey());
            if (o == null || !o.sha256().equals(e.getValue().sha256())) {
                return false;
            }
        }
        return true;
    }

    /** After a hello: sends the list, if anything is there and they listen. */
    void hello(Player p, Session s) {
        // An empty list is not sent on hello. A list that became empty is still pushed by tick().
        if (!s.draws(Assets.LIST) || all.isEmpty()) {
            return;
        }
        sendList(p, all);
    }

    private void sendList(Player p, Map<String, Asset> list) {
        List<JsonObject> set = new ArrayList<>(list.size());
        for (Asset a : list.values()) {
            set.add(entry(a));
        }
        // Each message Draw.batches returns for the entries is sent in order.
        for (JsonObject m : Draw.batches(LIST, true, set, List.of())) {
            Wire.send(plugin, p, m);
        }
    }

    static JsonObject entry(Asset a) {
        JsonObject e = new JsonObject();
        e.addProperty("id", a.name());
        e.addProperty("sha256", a.sha256());
        e.addProperty("size", a.data().length);
        return e;
    }

    /** A request from a Nova user: puts the asked files into their queue. */
    void get(Player p, JsonObject m) {
        Session s = plugin.session(p);
        // Only players whose session has the channel flag, which hello sets, can ask for files.
        if (s == null || !s.channel) {
            return;
        }
        List<String> ids = new ArrayList<>();
        // Both a single id and an ids array are read. The 64 cap includes the single id.
        JsonElement one = m.get("id");
        if (one != null && one.isJsonPrimitive()) {
            ids.add(one.getAsString());
        }
        JsonElement many = m.get("ids");
        if (many != null && many.isJsonArray()) {
            for (JsonElement e : many.getAsJsonArray()) {
                if (ids.size() >= 64) {
                    break;
                }
                if (e.isJsonPrimitive()) {
                    ids.add(e.getAsString());
                }
            }
        }
        // The queue and counts are made even when no id matches, and stay until forget().
        ArrayDeque<Sending> q = queues.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        Map<String, Integer> count = sent.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>());
        boolean added = false;
        // The same lock tick() takes, so slices are never taken while ids are being added.
        synchronized (q) {
            for (String id : ids) {
                Asset a = all.get(id);
                // Unknown names are ignored, and at most 64 sends wait per player.
                if (a == null || q.size() >= 64) {
                    continue;
                }
                boolean queued = false;
                // Linear scan over at most 64 entries to skip a file already waiting.
                for (Sending x : q) {
                    queued |= x.asset.name().equals(id);
                }
                if (queued) {
                    continue; // already on the way
                }
                // The count rises before the check, so requests 1 to 3 are queued and request 4
                // onward is refused. Known files already waiting don't count.
                if (count.merge(id, 1, Integer::sum) > SENDS_PER_FILE) {
                    // Keyed by player only, so one warning per player whichever file repeats.
                    plugin.events().warnOnce("assetagain:" + p.getUniqueId(),
                            p.getName() + "'s Nova asks for " + id + " again and again: it went " + SENDS_PER_FILE + " times, no more this visit");
                    continue;
                }
                q.add(new Sending(a));
                added = true;
            }
        }
        if (added) {
            // Volatile, because get() may run on a thread other than tick().
            busy = true; // first slice goes out on the next tick
        }
    }

    /** Sends a changed list, then puts out slices, one to each queue in
     *  turn until the tick's budget is used. */
    void tick() {
        if (listChanged) {
            listChanged = false;
            // tick() pushes the list before any slices, and takes a single snapshot so a
            // concurrent rebuild can't give players different lists in this loop.
            Map<String, Asset> list = all; // one snapshot for everyone
            for (Player p : Bukkit.getOnlinePlayers()) {
                Session s = plugin.session(p);
                if (s != null && s.channel && s.draws(Assets.LIST)) {
                    sendList(p, list);
                }
            }
        }
        if (!busy) {
            return;
        }
        // Cleared before the loop. Any queue left non-empty, or a used-up budget, sets it again.
        busy = false;
        List<UUID> ids = new ArrayList<>(queues.keySet());
        int budget = PARTS_PER_TICK;
        int n = ids.size();
        for (int k = 0; k < n && budget > 0; k++) {
            // With 3 queues and turn 4, the order is index 1, 2, 0. floorMod keeps the index
            // non-negative even after turn overflows.
            UUID u = ids.get(Math.floorMod(turn + k, n)); // turns each tick, nobody goes hungry
            ArrayDeque<Sending> q = queues.get(u);
            Player p = Bukkit.getPlayer(u);
            // Queues of players who went offline are skipped but kept.
            if (q == null || p == null) {
                continue;
            }
            JsonObject part;
            synchronized (q) {
                Sending x = q.peek();
                if (x == null) {
                    continue;
                }
                // The slice is built under the lock and sent after it is released.
                part = part(x.asset, x.next++);
                if (x.next >= x.asset.parts()) {
                    // With 3 slices, next goes 0, 1, 2. After slice 2 it is 3, so the file leaves
                    // the queue.
                    q.poll();
                }
                if (!q.isEmpty()) {
                    busy = true; // goes on next tick
                }
            }
            Wire.send(plugin, p, part);
            budget--;
        }
        // Queues may be left unvisited when the budget runs out. The next tick then checks them,
        // or does an empty pass.
        if (budget == 0) {
            busy = true; // budget gone, goes on next tick
        }
        // Moves the starting player each busy tick, so no queue always goes first.
        turn++;
    }

    /**
     * Slice i covers bytes i*11,000 up to the end or 11,000 more. For 25,000 bytes, slice 2 is
     * bytes 22,000 to 25,000. Math.min(from, to) yields an empty slice for empty data or an index
     * past the end.
     */
    static JsonObject part(Asset a, int i) {
        int from = i * PART_BYTES;
        int to = Math.min(a.data().length, from + PART_BYTES);
        JsonObject m = new JsonObject();
        m.addProperty("type", PART);
        m.addProperty("id", a.name());
        m.addProperty("sha256", a.sha256());
        m.addProperty("size", a.data().length);
        m.addProperty("part", i);
        m.addProperty("parts", a.parts());
        m.addProperty("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(a.data(), Math.min(from, to), to)));
        return m;
    }

    /** API: adds or replaces a file; null when accepted, otherwise the reason. */
    String put(String name, byte[] data) {
        // Checks run in order: name, then size, then total, then count. The first failure is the
        // message returned.
        if (name == null || !NAME.matcher(name).matches()) {
            return "A file name is lower-case letters, digits, _ . - (up to 64)";
        }
        if (data == null || data.length > maxFile) {
            return "Over " + (maxFile >> 20) + " MB (config.yml assets.max-file-mb)";
        }
        long total = 0;
        for (Asset a : all.values()) {
            // Folder files count toward the total as well.
            if (!a.name().equals(name)) { // replacing does not eat the old file's room
                total += a.data().length;
            }
        }
        if (total + data.length > maxTotal) {
            return "The files together would be over " + (maxTotal >> 20) + " MB (config.yml assets.max-total-mb)";
        }
        // Only plugin-added files are counted here. Replacing an existing name never hits this
        // cap.
        if (!fromPlugins.containsKey(name) && fromPlugins.size() >= MAX_FILES) {
            return "Up to " + MAX_FILES + " files";
        }
        // The clone keeps later changes to the caller's array out of the stored bytes and hash.
        fromPlugins.put(name, new Asset(name, sha256(data), data.clone()));
        rebuild();
        return null;
    }

    /** API: takes back a file that plugin code added. */
    boolean remove(String name) {
        // Only plugin files can be removed. A folder file of the same name comes back into force
        // after rebuild().
        if (name == null || fromPlugins.remove(name) == null) {
            return false;
        }
        rebuild();
        return true;
    }

    /** Drop a player's queue and sent count on quit. */
    void forget(UUID u) {
        queues.remove(u);
        sent.remove(u);
    }

    String describe() {
        Map<String, Asset> m = all;
        if (m.isEmpty()) {
            return "none (plugins/TallaDex/assets)";
        }
        long bytes = 0;
        for (Asset a : m.values()) {
            bytes += a.data().length;
        }
        // Rounds down to whole KB, showing at least 1. For example, 500 bytes shows 1 KB and 3,000
        // bytes shows 2 KB.
        return m.size() + " file" + (m.size() == 1 ? "" : "s") + ", " + Math.max(1, bytes / 1024) + " KB";
    }

    static String sha256(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(b); // safe by jvm spec
            StringBuilder out = new StringBuilder(64);
            for (byte x : d) {
                // Two lowercase hex digits per byte, high nibble first: 64 characters for the
                // 32-byte digest.
                out.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
