/*
 * Keeps four pools of objects, all keyed by "type id": the config.yml list, the saved ones, the
 * API ones and the per-player ones. It turns them into a per-player difference that is sent
 * through Wire. tick runs once a second: it drops expired objects and re-syncs everyone on the
 * shortest refresh among the changing objects. soon folds many requests into one sync on the next
 * tick. sync compares each object's entry text with what the session records as sent, and sends
 * only sets and removes. Every change recomputes refreshSeconds and schedules a sync, and a change
 * to the saved pool rewrites objects.yml in the background.
 */
package pro.talladex.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;

// Objects of any type, drawn by the players' Nova for each type it accepts. The ones from config.yml
// are replaced as a whole list at once; the ones put over the API or by commands live as long as the
// plugin runs, or until their ttl runs out; the saved ones are kept in objects.yml over restarts and
// never have a ttl. Objects for a single player are kept apart from the rest.
final class ClientObjects {
    // Options of an object. All optional; only an object that can look different per viewer is
    // synced again on the timer.
    record Options(int refresh, long ttlSeconds, String permission, String when, boolean save) {
        /**
         * A refresh of 5 here matches the fallback of refreshSeconds and the refresh that save()
         * leaves out of objects.yml.
         */
        static final Options DEFAULT = new Options(5, 0, null, null, false);

        Options {
            // Clamps the values: refresh to 1..300 seconds (0 becomes 1, 1000 becomes 300) and ttl
            // to 0..2,592,000 seconds, where 0 means no expiry. A blank permission or when becomes
            // null, so "no check" has only one form.
            refresh = Math.max(1, Math.min(300, refresh));
            ttlSeconds = Math.max(0, Math.min(30L * 24 * 3600, ttlSeconds));
            permission = permission == null || permission.isBlank() ? null : permission.trim();
            when = when == null || when.isBlank() ? null : when.trim();
        }

        // Options taken out of the payload fields (they are removed from them); what is not given
        // keeps base's value.
        static Options take(JsonObject fields, Options base) {
            if (fields == null) return base;
            int refresh = base.refresh();
            long ttl = base.ttlSeconds();
            String perm = base.permission();
            String when = base.when();
            JsonElement e;
            // remove() both reads the option key and strips it, so option keys never reach the
            // entry sent to clients; a value that is not a number keeps the base value.
            if ((e = fields.remove("refresh")) != null) refresh = num(e, refresh);
            if ((e = fields.remove("ttl")) != null) ttl = num(e, (int) ttl);
            // A permission that is not a primitive is still stripped from the fields but is
            // ignored.
            if ((e = fields.remove("permission")) != null && e.isJsonPrimitive())
                perm = e.getAsString();
            if ((e = fields.remove("when")) != null && e.isJsonPrimitive()) when = e.getAsString();
            // save is never read from the fields; it always comes from base.
            return new Options(refresh, ttl, perm, when, base.save());
        }

        private static int num(JsonElement e, int or) {
            try {
                // Rounds to the nearest int, so 2.6 or "2.6" gives 3; a primitive that is not a
                // number throws, and or is returned instead.
                return e.isJsonPrimitive() ? (int) Math.round(e.getAsDouble()) : or;
            } catch (RuntimeException x) {
                return or;
            }
        }
    }

    // One object. A null world is every world; worlds, when set, limits it to those.
    // expiresAt, 0 for none, is when the object expires on its own.
    // fixed is the entry of an object without placeholders, built once, and fixedKey its text.
    static final class Obj {
        final String type, id, world;
        final java.util.Set<String> worlds;
        final JsonObject fields;
        final Options options;
        final long expiresAt;
        final JsonObject fixed;
        final String fixedKey;

        Obj(String type, String id, String world, java.util.Set<String> worlds, JsonObject fields,
            int refresh) {
            this(type, id, world, worlds, fields, new Options(refresh, 0, null, null, false));
        }

        Obj(String type, String id, String world, java.util.Set<String> worlds, JsonObject fields,
            Options options) {
            this.type = type;
            this.id = id;
            this.world = world;
            // An empty set is stored as null, which places no limit on worlds.
            this.worlds = worlds == null || worlds.isEmpty() ? null : java.util.Set.copyOf(worlds);
            this.fields = fields;
            this.options = options;
            // The expiry is fixed when the object is built, so putting an object again restarts
            // its ttl; a ttl of 60 at time t gives t + 60000.
            expiresAt =
                options.ttlSeconds() > 0 ? System.currentTimeMillis() + options.ttlSeconds() * 1000 : 0;
            // An object without placeholders gets its entry built once, so sync can reuse it and
            // compare fixedKey without serializing it again.
            this.fixed = Draw.hasPlaceholders(fields) ? null : entry(fields);
            this.fixedKey = fixed == null ? null : fixed.toString();
        }

        private JsonObject entry(JsonObject f) {
            JsonObject e = new JsonObject();
            // The object's own id goes first and any "id" in the fields is skipped, so the id the
            // object is keyed by always wins.
            e.addProperty("id", id);
            for (Map.Entry<String, JsonElement> x : f.entrySet())
                if (!x.getKey().equals("id")) e.add(x.getKey(), x.getValue());
            return e;
        }

        int refresh() {
            return options.refresh();
        }

        boolean in(String w) {
            // Both the world and the worlds set must match; put and load always pass null worlds,
            // so only objects handed to configure carry a worlds set.
            return (world == null || world.equals(w))
                && (worlds == null || worlds.contains(w));
        }

        // Whether this object can look different depending on who looks, so that it needs to be
        // synced again on the timer.
        boolean changing() {
            // A fixed entry with a permission or a when check still counts as changing, because
            // the viewer's permission or the condition can change between syncs.
            return fixed == null || options.permission() != null || options.when() != null;
        }

        // Whether this object is shown to the player right now.
        boolean forViewer(Player v) {
            // The permission is checked first, and the when condition is only evaluated after it
            // passes, with the viewer's placeholders filled in.
            if (options.permission() != null && !v.hasPermission(options.permission())) return false;
            return options.when() == null
                || Draw.condition(options.when(), l -> Papi.set(v, l));
        }

        // The entry for that viewer, with placeholders filled in. Without placeholders, the fixed
        // one is used as it is.
        JsonObject entryFor(Player v) {
            // A fixed entry is the same shared instance for every viewer.
            return fixed != null
                ? fixed
                : entry(Draw.mapStrings(fields, l -> Papi.set(v, l)).getAsJsonObject());
        }
    }

    /**
     * Keys of an object entry that are settings for the object rather than drawn fields.
     */
    static final java.util.Set<String> CONFIG_KEYS =
        java.util.Set.of("type", "world", "worlds", "refresh", "ttl", "permission", "when");
    private final TallaDexPlugin plugin;
    private final File file;
    /**
     * Replaced as a whole by configure with an immutable map, so a reader sees either the old list
     * or the new one.
     */
    private volatile Map<String, Obj> config = Map.of();
    /**
     * Keyed by key(type, id); these maps are read by syncs that run on each player's thread while
     * commands change them.
     */
    private final Map<String, Obj> saved = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Obj> api = new java.util.concurrent.ConcurrentHashMap<>();
    // Objects for exactly one player: never saved, dropped when the player quits, and not in list().
    private final Map<UUID, Map<String, Obj>> personal =
        new java.util.concurrent.ConcurrentHashMap<>();
    // The shortest refresh among the objects that change; 5 when none do.
    private volatile int refreshSeconds = 5;
    /**
     * Seconds since the last timed sync; only tick reads and resets it.
     */
    private int seconds;
    /**
     * True while a sync from soon() is scheduled and has not started yet.
     */
    private final java.util.concurrent.atomic.AtomicBoolean soon =
        new java.util.concurrent.atomic.AtomicBoolean();

    ClientObjects(TallaDexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "objects.yml");
    }

    private static String key(String type, String id) {
        // The space cannot occur in a type that passes check, so the prefix "type " used in
        // removeAll matches only keys of that exact type.
        return type + ' ' + id;
    }

    // Why one object cannot be accepted, or null.
    static String check(String type, String id, JsonObject fields) {
        // The checks run in order and the first failure is returned, so a bad type is reported
        // before a bad id.
        if (!Draw.type(type))
            return "A type is lower-case letters, digits and _ (up to 32)";
        if (Draw.RESERVED.contains(type))
            return type + " is the plugin's own; use its own command (/nova hologram, /nova cooldown, …)";
        if (!Draw.id(id, 32))
            return "An id is letters, digits and _ . : - (up to 32)";
        // The size is that of the serialized JSON in UTF-8 bytes; put calls this after the option
        // keys are removed, so only the drawn fields count.
        if (fields != null && fields.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > Draw.OBJECT_BYTES)
            return "Too much for one object (12000 bytes at most)";
        return null;
    }

    // The whole list of config.yml objects at once; it replaces the previous one.
    void configure(List<Obj> objects) {
        // When two entries have the same type and id, the later one wins.
        Map<String, Obj> in = new HashMap<>();
        for (Obj o : objects) in.put(key(o.type, o.id), o);
        this.config = Map.copyOf(in);
        refreshSeconds();
        soon();
    }

    // How often everything is synced again: the fastest refresh of the objects that change, so
    // objects that never change are not re-synced on the timer.
    private void refreshSeconds() {
        // For example, changing objects with refresh 10 and 3, plus an unchanging one with refresh
        // 1, give 3; the unchanging one does not count.
        int min = Integer.MAX_VALUE;
        for (Obj o : all())
            if (o.changing()) min = Math.min(min, o.refresh());
        for (Map<String, Obj> mine : personal.values())
            for (Obj o : mine.values())
                if (o.changing()) min = Math.min(min, o.refresh());
        this.refreshSeconds = min == Integer.MAX_VALUE ? 5 : min;
    }

    private List<Obj> all() {
        // A fresh list on every call, so sync can append the player's personal objects to it.
        List<Obj> out = new ArrayList<>(config.values());
        out.addAll(saved.values());
        out.addAll(api.values());
        return out;
    }

    // Once a second: drop expired objects, and sync everyone every refreshSeconds.
    void tick() {
        long now = System.currentTimeMillis();
        // Only API and personal objects are checked for expiry here.
        boolean gone = api.values().removeIf(o -> o.expiresAt > 0 && now >= o.expiresAt);
        for (var mine : personal.values())
            gone |= mine.values().removeIf(o -> o.expiresAt > 0 && now >= o.expiresAt);
        // An expiry syncs everyone at once, so the object disappears without waiting for the
        // timer, and the count starts over.
        if (gone) {
            refreshSeconds();
            syncAll();
            seconds = 0;
            return;
        }
        // With refreshSeconds 3, the first two ticks return here and the third one syncs.
        if (++seconds < refreshSeconds) return;
        seconds = 0;
        syncAll();
    }

    // One sync of all players on the next tick; calls before it runs share it.
    void soon() {
        // Only the caller that flips the flag schedules the sync. The flag is cleared before
        // syncAll runs, so a call made during the sync schedules another one.
        if (soon.compareAndSet(false, true))
            Sched.later(plugin, () -> {
                soon.set(false);
                syncAll();
            }, 1);
    }

    // Syncs every player whose channel accepts some type, each on the player's own thread.
    private void syncAll() {
        // When all pools are empty, a player with nothing recorded as sent is skipped, but a
        // player who was sent something is still synced so those objects get removed.
        boolean none = config.isEmpty() && saved.isEmpty() && api.isEmpty() && personal.isEmpty();
        for (Player v : Bukkit.getOnlinePlayers()) {
            Session s = plugin.session(v);
            if (s == null || !s.channel || s.accepts.isEmpty()) continue;
            if (none && s.objects.isEmpty()) continue;
            Sched.player(plugin, v, () -> sync(v, false));
        }
    }

    // Sends one player the difference between what was sent to them and what they should see.
    // With clear, what was sent is forgotten and every accepted type is sent in full.
    void sync(Player v, boolean clear) {
        Session s = plugin.session(v);
        if (s == null || !s.channel || !v.isOnline()) return;
        // Forgetting the record makes every entry differ from what was sent, and the batches carry
        // the clear flag.
        if (clear) s.objects.clear();
        String world = v.getWorld().getName();
        Map<String, List<Obj>> byType = new HashMap<>();
        List<Obj> all = all();
        Map<String, Obj> mine = personal.get(v.getUniqueId());
        if (mine != null) all.addAll(mine.values());
        // The types already sent too, so one that has no objects left is emptied.
        java.util.Set<String> types = new HashSet<>(s.objects.keySet());
        for (Obj o : all) {
            if (!s.accepts.contains(o.type)) continue;
            // With clear, every accepted type that has any object is visited even when nothing of
            // it is visible here, so the client still receives its clearing message.
            if (clear) types.add(o.type);
            if (o.in(world) && o.forViewer(v)) byType.computeIfAbsent(o.type, k -> new ArrayList<>()).add(o);
        }
        types.addAll(byType.keySet());
        for (String type : types) {
            // Per type, this maps an id to the text last sent for it.
            var sent = s.objects.computeIfAbsent(type, k -> new java.util.concurrent.ConcurrentHashMap<>());
            List<Obj> here = byType.getOrDefault(type, List.of());
            List<JsonObject> set = new ArrayList<>();
            Map<String, String> want = new HashMap<>();
            for (Obj o : here) {
                // At most 256 objects of one type per player; the rest are left out.
                if (want.size() >= 256) {
                    plugin.events().warnOnce("obj", "Up to 256 objects of one type for a player: some " + type + " are left out");
                    break;
                }
                JsonObject e = o.entryFor(v);
                // An entry is sent again when its text differs from what was sent last.
                String k = o.fixed != null ? o.fixedKey : e.toString();
                // want holds the text for each id that should be shown; an id missing from it is
                // removed from the client.
                want.put(o.id, k);
                if (!k.equals(sent.get(o.id))) set.add(e);
            }
            List<String> remove = new ArrayList<>();
            // An id that was sent but is no longer wanted goes: removed, expired, in another
            // world, failing its permission or when, or past the 256 limit.
            for (String id : sent.keySet())
                if (!want.containsKey(id)) remove.add(id);
            // At most six messages per type in one sync; what is left goes in a later one.
            List<JsonObject> out = Draw.batches(type, clear, set, remove);
            // sent is updated only from messages that actually go out, so what is left over still
            // differs next time and is sent in a later sync; for example, of 8 batches, 2 wait.
            for (int i = 0; i < out.size() && i < 6; i++) {
                JsonObject m = out.get(i);
                if (m.has("remove")) for (JsonElement e : m.getAsJsonArray("remove")) sent.remove(e.getAsString());
                if (m.has("set")) for (JsonElement e : m.getAsJsonArray("set")) {
                    String id = e.getAsJsonObject().get("id").getAsString();
                    sent.put(id, want.get(id));
                }
                Wire.send(plugin, v, m);
            }
            // An emptied type is dropped from the record, so later syncs skip it and syncAll's
            // "nothing sent" test can hold.
            if (sent.isEmpty()) s.objects.remove(type);
        }
    }

    void quit(Player p) {
        // The player's personal objects go with them; the refresh is recomputed only if they had
        // any.
        if (personal.remove(p.getUniqueId()) != null) refreshSeconds();
    }

    // An object from a plugin or a command: kept until its ttl runs out or it is removed, or saved
    // to objects.yml when its options say so.
    String put(String type, String id, String world, JsonObject fields, int refresh) {
        return put(type, id, world, fields, new Options(refresh, 0, null, null, false));
    }

    String put(String type, String id, String world, JsonObject fields, Options options) {
        // A deep copy, so stripping option keys leaves the caller's object unchanged and later
        // changes by the caller don't reach the stored object.
        JsonObject f = fields == null ? new JsonObject() : fields.deepCopy();
        // Option keys inside the fields override the options passed in.
        Options o = Options.take(f, options == null ? Options.DEFAULT : options);
        String problem = check(type, id, f);
        if (problem != null) return problem;
        String k = key(type, id);
        if (o.save()) {
            if (o.ttlSeconds() > 0)
                return "A saved object stays: no ttl";
            // Replacing an existing key is allowed even at the limit.
            if (!saved.containsKey(k) && saved.size() >= 512)
                return "Too many saved objects (512)";
            saved.put(k, new Obj(type, id, world, null, f, o));
            // A saved object takes the place of an API object with the same key; putting without
            // save leaves a saved object with that key in place.
            api.remove(k);
            save();
        } else {
            if (!api.containsKey(k) && api.size() >= 2048)
                return "Too many objects (2048)";
            api.put(k, new Obj(type, id, world, null, f, o));
        }
        refreshSeconds();
        soon();
        return null;
    }

    boolean remove(String type, String id) {
        String k = key(type, id);
        // Both pools are tried, so one call removes the key wherever it is.
        boolean a = api.remove(k) != null;
        boolean b = saved.remove(k) != null;
        if (!a && !b) return false;
        // objects.yml is rewritten only when a saved object went.
        if (b) save();
        refreshSeconds();
        soon();
        return true;
    }

    // An object that only goes to one player: never saved and not in list(). Options as in put(),
    // except that save is refused.
    String put(Player viewer, String type, String id, String world, JsonObject fields, int refresh) {
        return put(viewer, type, id, world, fields, new Options(refresh, 0, null, null, false));
    }

    String put(Player viewer, String type, String id, String world, JsonObject fields, Options options) {
        if (viewer == null) return "No player";
        JsonObject f = fields == null ? new JsonObject() : fields.deepCopy();
        Options o = Options.take(f, options == null ? Options.DEFAULT : options);
        // save is refused before the other checks run.
        if (o.save())
            return "An object for one player is not saved";
        String problem = check(type, id, f);
        if (problem != null) return problem;
        var mine = personal.computeIfAbsent(viewer.getUniqueId(),
            k -> new java.util.concurrent.ConcurrentHashMap<>());
        String k = key(type, id);
        // As in sync, 256 is the most one player gets; replacing an existing key is allowed at the
        // limit.
        if (!mine.containsKey(k) && mine.size() >= 256)
            return "Too many objects for one player (256)";
        mine.put(k, new Obj(type, id, world, null, f, o));
        // Synced to that player right away.
        refreshSeconds();
        // Only this player is synced, on their own thread, instead of everyone through soon().
        Sched.player(plugin, viewer, () -> sync(viewer, false));
        return null;
    }

    // Removes every object of one type: shared, saved and personal. Returns how many are gone.
    int removeAll(String type) {
        String prefix = type + ' ';
        int n = 0;
        int savedRemoved = 0;
        for (Map<String, Obj> m : List.of(api, saved)) {
            int before = m.size();
            // For type "glow", the key "glow a" matches but "glowing a" does not.
            m.keySet().removeIf(k -> k.startsWith(prefix));
            n += before - m.size();
            if (m == saved) savedRemoved = before - m.size();
        }
        for (Map<String, Obj> mine : personal.values()) {
            int before = mine.size();
            mine.keySet().removeIf(k -> k.startsWith(prefix));
            n += before - mine.size();
        }
        // When nothing matched, there is no file write and no sync.
        if (n == 0) return 0;
        if (savedRemoved > 0) save();
        refreshSeconds();
        soon();
        return n;
    }

    // Removes one of a player's own objects and syncs that player.
    boolean remove(Player viewer, String type, String id) {
        var mine = viewer == null ? null : personal.get(viewer.getUniqueId());
        if (mine != null && mine.remove(key(type, id)) != null) {
            refreshSeconds();
            // Only the owner of the object is synced.
            Sched.player(plugin, viewer, () -> sync(viewer, false));
            return true;
        }
        return false;
    }

    // The saved objects out of objects.yml: an invalid entry is skipped with a warning, past 512 the
    // rest are ignored, and a file with an error keeps what is already loaded.
    synchronized void load() {
        if (!file.exists()) {
            // A missing file means no saved objects.
            saved.clear();
            soon();
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (Exception e) {
            plugin.getLogger().warning("objects.yml has an error, kept what was shown: " + e.getMessage());
            // Returning before the clear keeps the saved objects that were loaded before.
            return;
        }
        Map<String, Obj> in = new LinkedHashMap<>();
        for (Map<?, ?> m : y.getMapList("objects")) {
            // The limit counts accepted entries only, so skipped entries don't use it up.
            if (in.size() >= 512) break;
            JsonElement t = Draw.tree(m);
            if (!t.isJsonObject()) continue;
            JsonObject f = t.getAsJsonObject();
            // type, id and world are taken out so they are not sent as drawn fields.
            String type = str(f.remove("type"));
            String id = str(f.remove("id"));
            String world = str(f.remove("world"));
            // The options are read from the entry's own keys; a saved object has no ttl.
            Options o = Options.take(f, new Options(5, 0, null, null, true));
            String problem = check(type, id, f);
            if (problem != null) {
                plugin.getLogger().warning("objects.yml: " + type + " " + id + " skipped: " + problem);
                continue;
            }
            // The ttl is forced to 0 even if the file gives one.
            in.put(key(type, id), new Obj(type, id, world, null, f,
                new Options(o.refresh(), 0, o.permission(), o.when(), true)));
        }
        // The old set is replaced only after the whole file is parsed.
        saved.clear();
        saved.putAll(in);
        refreshSeconds();
        soon();
    }

    private static String str(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * The list is built from the current saved objects on the calling thread; only the write runs
     * later, in the background.
     */
    private void save() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Obj o : saved.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", o.type);
            m.put("id", o.id);
            if (o.world != null) m.put("world", o.world);
            // The options are written as keys of the same entry as the fields.
            if (o.options.refresh() != 5) m.put("refresh", o.options.refresh());
            if (o.options.permission() != null) m.put("permission", o.options.permission());
            if (o.options.when() != null) m.put("when", o.options.when());
            // take stripped the option keys from the fields, so a field cannot overwrite the
            // options written above.
            for (Map.Entry<String, JsonElement> e : o.fields.entrySet()) m.put(e.getKey(), Draw.plain(e.getValue()));
            list.add(m);
        }
        Sched.async(plugin, () -> write(list));
    }

    /**
     * Synchronized like load, so writing the file and reading it never overlap.
     */
    private synchronized void write(List<Map<String, Object>> list) {
        YamlConfiguration y = new YamlConfiguration();
        y.options().header("Objects of /nova object save: kept over restarts, as Nova players whose "
            + "Nova reads their type see them.\nEdit in the game (/nova object save …, /nova "
            + "object-remove …), or here and then /nova reload.");
        y.set("objects", list);
        try {
            y.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("objects.yml not saved: " + e);
        }
    }

    String describe() {
        int personalCount = 0;
        for (var m : personal.values()) personalCount += m.size();
        // Personal objects are counted across all players.
        return config.size() + " in config.yml"
            + (saved.isEmpty() ? "" : ", " + saved.size() + " saved")
            + (api.isEmpty() ? "" : ", " + api.size() + " from plugins and commands")
            + (personalCount == 0 ? "" : ", " + personalCount + " for single players");
    }

    java.util.Set<String> types() {
        // Sorted and without duplicates; personal objects are not included.
        java.util.Set<String> out = new java.util.TreeSet<>();
        for (Obj o : all()) out.add(o.type);
        return out;
    }

    // The saved and API objects, sorted by type and id, one line each with where it is shown, its
    // options and the time it has left; at most max lines plus a count of the rest.
    List<String> list(int max) {
        List<String> out = new ArrayList<>();
        List<Obj> objs = new ArrayList<>(saved.values());
        objs.addAll(api.values());
        objs.sort(java.util.Comparator.<Obj, String>comparing(o -> o.type).thenComparing(o -> o.id));
        long now = System.currentTimeMillis();
        for (Obj o : objs) {
            // With max 3 and 5 objects, this gives 3 lines and then "… and 2 more".
            if (out.size() >= max) {
                out.add("… and " + (objs.size() - max) + " more");
                break;
            }
            List<String> about = new ArrayList<>();
            if (o.world != null) about.add(o.world);
            if (o.options.save()) about.add("saved");
            if (o.options.permission() != null) about.add("permission " + o.options.permission());
            if (o.options.when() != null) about.add("when " + o.options.when());
            // The time left is in whole seconds, rounded down and never below zero.
            if (o.expiresAt > 0) about.add(Math.max(0, (o.expiresAt - now) / 1000) + " s left");
            out.add(o.type + " " + o.id + (about.isEmpty() ? "" : " (" + String.join(", ", about) + ")"));
        }
        return out;
    }
}
