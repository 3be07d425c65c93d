/*
 * Keeps three pools of holograms, all keyed by id: the named ones of /nova hologram, saved in
 * holograms.yml; the ones put by other plugins for everyone; and the ones put for a single viewer,
 * dropped when that viewer quits. sync builds, for one viewer, the entries of the viewer's world
 * with placeholders filled for them, compares each entry's text with what the session records as
 * sent, and sends only sets and removes; a world change clears and sends the new world's. tick
 * resyncs everyone every refresh interval, soon folds many requests into one sync on the next
 * tick, and every change to the named pool rewrites holograms.yml in the background.
 */
package pro.talladex.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Legacy;

/** Holograms drawn by the players' Nova: text lines at a place, no entity on the server. */
final class Holograms {

    /** At most this many messages are sent to a viewer per sync. */
    private static final int MAX_MESSAGES = 6;

    /**
     * Keys the entry builds itself; they are passed to Draw.extras so that extra fields cannot
     * supply them.
     */
    private static final Set<String> OWN =
            Set.of("id", "x", "y", "z", "lines", "through_walls", "shadow", "background");

    /** One hologram; lines are kept as given, in legacy colour codes, and filled per viewer. */
    record Holo(String id, String world, double x, double y, double z, List<String> lines,
                boolean throughWalls, boolean shadow, boolean background, JsonObject extra) {

        /** The entry for one viewer, placeholders filled in for them. */
        JsonObject entryFor(Player v) {
            List<String> filled = new ArrayList<>(lines.size());
            for (String line : lines) filled.add(Papi.set(v, line));
            JsonArray json = Draw.lines(filled, Draw.HOLOGRAM_LINES, Draw.HOLOGRAM_CHARS, true);
            JsonObject e = Draw.hologram(id, x, y, z, json, throughWalls, shadow, background);
            return Draw.with(e, Draw.extras(Draw.mapStrings(extra, l -> Papi.set(v, l)).getAsJsonObject(), OWN));
        }

        Holo at(String w, double nx, double ny, double nz) {
            return new Holo(id, w, nx, ny, nz, lines, throughWalls, shadow, background, extra);
        }

        Holo with(List<String> newLines) {
            return new Holo(id, world, x, y, z, List.copyOf(newLines), throughWalls, shadow, background, extra);
        }
    }

    private final TallaDexPlugin plugin;
    private final File file;
    /** The named holograms of /nova hologram, as in holograms.yml. */
    private final Map<String, Holo> saved = new ConcurrentHashMap<>();
    /** Put by other plugins for every viewer. */
    private final Map<String, Holo> api = new ConcurrentHashMap<>();
    /** viewer -> id -> hologram, put by other plugins for that viewer alone. */
    private final Map<UUID, Map<String, Holo>> personal = new ConcurrentHashMap<>();
    private volatile int refreshSeconds = 5;
    /**
     * Only tick touches this, so it is a plain counter rather than a volatile.
     */
    private int seconds;
    /**
     * True from the moment a sync is scheduled until it starts running.
     */
    private final AtomicBoolean soon = new AtomicBoolean();

    Holograms(TallaDexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "holograms.yml");
    }

    void configure(Rules r) {
        refreshSeconds = r.hologramRefresh();
    }

    /** Once a second: every refresh interval everyone is synced again, for their placeholders. */
    void tick() {
        if (++seconds < refreshSeconds) return;
        seconds = 0;
        syncAll();
    }

    /** One sync of all viewers on the next tick; calls before it runs share it. */
    void soon() {
        if (soon.compareAndSet(false, true)) Sched.later(plugin, () -> { soon.set(false); syncAll(); }, 1);
    }

    private void syncAll() {
        for (Player v : Bukkit.getOnlinePlayers()) {
            Session s = plugin.session(v);
            if (s != null && s.draws("holograms")) Sched.player(plugin, v, () -> sync(v, false));
        }
    }

    /** Sends {@code v} the holograms of their world that changed since the last sync; {@code clear} starts over. */
    void sync(Player v, boolean clear) {
        Session s = plugin.session(v);
        if (s == null || !s.draws("holograms") || !v.isOnline()) return;
        String world = v.getWorld().getName();
        // What was sent belongs to another world: the client drops it all and gets this world's.
        if (!world.equals(s.hologramWorld)) clear = true;
        if (clear) {
            s.holograms.clear();
            s.hologramWorld = world;
        }
        // Later pools win for the same id: the viewer's own over the plugins' over the named.
        Map<String, Holo> here = new LinkedHashMap<>();
        for (Holo h : saved.values()) if (h.world().equals(world)) here.put(h.id(), h);
        for (Holo h : api.values()) if (h.world().equals(world)) here.put(h.id(), h);
        Map<String, Holo> mine = personal.get(v.getUniqueId());
        if (mine != null) for (Holo h : mine.values()) if (h.world().equals(world)) here.put(h.id(), h);
        if (here.isEmpty() && s.holograms.isEmpty() && !clear) return;

        List<JsonObject> set = new ArrayList<>();
        Map<String, String> want = new HashMap<>();
        for (Holo h : here.values()) {
            JsonObject e = h.entryFor(v);
            String k = e.toString();
            want.put(h.id(), k);
            if (!k.equals(s.holograms.get(h.id()))) set.add(e);
        }
        List<String> remove = new ArrayList<>();
        for (String id : s.holograms.keySet()) if (!want.containsKey(id)) remove.add(id);

        List<JsonObject> out = Draw.batches(Draw.HOLOGRAMS, clear, set, remove);
        // The record is updated only from the messages that go out, so what is left over still
        // differs at the next sync and goes out then.
        for (int i = 0; i < out.size() && i < MAX_MESSAGES; i++) {
            JsonObject m = out.get(i);
            if (m.has("remove")) for (JsonElement e : m.getAsJsonArray("remove")) s.holograms.remove(e.getAsString());
            if (m.has("set")) for (JsonElement e : m.getAsJsonArray("set")) {
                String id = e.getAsJsonObject().get("id").getAsString();
                s.holograms.put(id, want.get(id));
            }
            Wire.send(plugin, v, m);
        }
    }

    /** The viewer's own holograms go with them. */
    void quit(Player p) {
        personal.remove(p.getUniqueId());
    }

    // ---- the named holograms of /nova hologram --------------------------------

    /** How many shared holograms are in a world, not counting {@code except}. */
    private int inWorld(String world, String except) {
        int n = 0;
        for (Map<String, Holo> m : List.of(saved, api))
            for (Holo h : m.values()) if (h.world().equals(world) && !h.id().equals(except)) n++;
        return n;
    }

    /** Why a line cannot be used, or null. */
    private static String badLine(String line) {
        return Legacy.plain(line).length() > Draw.HOLOGRAM_CHARS
                ? "Up to " + Draw.HOLOGRAM_CHARS + " characters a line" : null;
    }

    private static String unknown(String name) {
        return "No hologram " + name + ". /nova hologram list";
    }

    String create(String name, String world, double x, double y, double z, String firstLine) {
        if (!Draw.id(name, 32)) return "A name is letters, digits and _ . : - (up to 32)";
        if (saved.containsKey(name)) return name + " exists already: /nova hologram move " + name + ", or delete it first";
        if (inWorld(world, name) >= Draw.HOLOGRAMS_PER_WORLD)
            return "Up to " + Draw.HOLOGRAMS_PER_WORLD + " holograms in one world";
        String bad = badLine(firstLine);
        if (bad != null) return bad;
        saved.put(name, new Holo(name, world, x, y, z, List.of(firstLine), false, true, false, new JsonObject()));
        changed();
        return null;
    }

    String addLine(String name, String line) {
        Holo h = saved.get(name);
        if (h == null) return unknown(name);
        if (h.lines().size() >= Draw.HOLOGRAM_LINES) return "Up to " + Draw.HOLOGRAM_LINES + " lines a hologram";
        String bad = badLine(line);
        if (bad != null) return bad;
        List<String> lines = new ArrayList<>(h.lines());
        lines.add(line);
        saved.put(name, h.with(lines));
        changed();
        return null;
    }

    /** {@code n} counts from 1, as list shows the lines. */
    String setLine(String name, int n, String line) {
        Holo h = saved.get(name);
        if (h == null) return unknown(name);
        if (n < 1 || n > h.lines().size()) return lineNumbers(h);
        String bad = badLine(line);
        if (bad != null) return bad;
        List<String> lines = new ArrayList<>(h.lines());
        lines.set(n - 1, line);
        saved.put(name, h.with(lines));
        changed();
        return null;
    }

    String removeLine(String name, int n) {
        Holo h = saved.get(name);
        if (h == null) return unknown(name);
        if (n < 1 || n > h.lines().size()) return lineNumbers(h);
        List<String> lines = new ArrayList<>(h.lines());
        lines.remove(n - 1);
        saved.put(name, h.with(lines));
        changed();
        return null;
    }

    private static String lineNumbers(Holo h) {
        return h.lines().isEmpty() ? h.id() + " has no lines: /nova hologram addline " + h.id() + " <line>"
                : "The lines of " + h.id() + " are 1 to " + h.lines().size();
    }

    String move(String name, String world, double x, double y, double z) {
        Holo h = saved.get(name);
        if (h == null) return unknown(name);
        if (!world.equals(h.world()) && inWorld(world, name) >= Draw.HOLOGRAMS_PER_WORLD)
            return "Up to " + Draw.HOLOGRAMS_PER_WORLD + " holograms in one world";
        saved.put(name, h.at(world, x, y, z));
        changed();
        return null;
    }

    /** through-walls, shadow and background are true or false; any other field takes a value, and none removes it. */
    String option(String name, String field, String value) {
        Holo h = saved.get(name);
        if (h == null) return unknown(name);
        String f = field.toLowerCase(Locale.ROOT).replace('_', '-');
        if (f.equals("through-walls") || f.equals("shadow") || f.equals("background")) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) return f + " is true or false";
            boolean b = Boolean.parseBoolean(value.toLowerCase(Locale.ROOT));
            saved.put(name, new Holo(h.id(), h.world(), h.x(), h.y(), h.z(), h.lines(),
                    f.equals("through-walls") ? b : h.throughWalls(), f.equals("shadow") ? b : h.shadow(),
                    f.equals("background") ? b : h.background(), h.extra()));
        } else {
            JsonObject extra = h.extra().deepCopy();
            if (value.equalsIgnoreCase("none")) {
                if (extra.remove(field) == null) return name + " has no field " + field;
            } else {
                JsonObject one = new JsonObject();
                one.add(field, Draw.parseValue(value));
                if (Draw.extras(one, OWN).size() == 0 || field.equals("name") || field.equals("world"))
                    return "A field is letters, digits, _ and - (up to 32), and not one the hologram sets itself";
                extra.add(field, one.get(field));
                if (Draw.extras(extra, OWN).size() < extra.size())
                    return "Too many fields for one hologram (" + Draw.EXTRA_KEYS + ", " + Draw.EXTRA_BYTES + " bytes)";
            }
            saved.put(name, new Holo(h.id(), h.world(), h.x(), h.y(), h.z(), h.lines(),
                    h.throughWalls(), h.shadow(), h.background(), extra));
        }
        changed();
        return null;
    }

    String delete(String name) {
        if (saved.remove(name) == null) return unknown(name);
        changed();
        return null;
    }

    /** One line per named hologram, by name: where it is and its first line. */
    List<String> list() {
        List<String> out = new ArrayList<>();
        for (Holo h : new TreeMap<>(saved).values()) {
            out.add(h.id() + " \u00b7 " + h.world() + " " + Math.round(h.x()) + " " + Math.round(h.y())
                    + " " + Math.round(h.z()) + " \u00b7 " + h.lines().size() + " line"
                    + (h.lines().size() == 1 ? "" : "s")
                    + (h.lines().isEmpty() ? "" : " \u00b7 1: " + h.lines().get(0)));
        }
        return out;
    }

    /** The names of the holograms in holograms.yml, sorted. */
    Set<String> names() {
        return new TreeSet<>(saved.keySet());
    }

    /** How many holograms other plugins have put, for everyone and for single viewers. */
    int apiCount() {
        int n = api.size();
        for (Map<String, Holo> m : personal.values()) n += m.size();
        return n;
    }

    private void changed() {
        save();
        soon();
    }

    // ---- the holograms of other plugins ----------------------------------------

    /** A hologram for every viewer; false for a bad id, no world or a full world. */
    boolean put(String id, Location at, List<String> lines, JsonObject fields) {
        Holo h = holo(id, at, lines, fields);
        if (h == null || !api.containsKey(id) && inWorld(h.world(), id) >= Draw.HOLOGRAMS_PER_WORLD) return false;
        api.put(id, h);
        soon();
        return true;
    }

    /** A hologram for one viewer only, until they quit. */
    boolean put(Player viewer, String id, Location at, List<String> lines, JsonObject fields) {
        Holo h = viewer == null ? null : holo(id, at, lines, fields);
        if (h == null) return false;
        Map<String, Holo> mine = personal.computeIfAbsent(viewer.getUniqueId(), k -> new ConcurrentHashMap<>());
        if (!mine.containsKey(id) && mine.size() >= Draw.HOLOGRAMS_PER_PLAYER) return false;
        mine.put(id, h);
        Sched.player(plugin, viewer, () -> sync(viewer, false));
        return true;
    }

    /** Removes a hologram for everyone: one put by a plugin, or else a named one. */
    boolean remove(String id) {
        if (id == null) return false;
        if (api.remove(id) != null) {
            soon();
            return true;
        }
        if (saved.remove(id) == null) return false;
        changed();
        return true;
    }

    boolean remove(Player viewer, String id) {
        Map<String, Holo> mine = viewer == null || id == null ? null : personal.get(viewer.getUniqueId());
        if (mine == null || mine.remove(id) == null) return false;
        Sched.player(plugin, viewer, () -> sync(viewer, false));
        return true;
    }

    /**
     * A hologram from an API call: through_walls, shadow and background are read from the fields,
     * the other fields go along with the entry.
     */
    private static Holo holo(String id, Location at, List<String> lines, JsonObject fields) {
        if (!Draw.id(id, 32) || at == null || at.getWorld() == null) return null;
        JsonObject f = fields == null ? new JsonObject() : fields.deepCopy();
        List<String> in = new ArrayList<>();
        if (lines != null) for (String l : lines) if (in.size() < Draw.HOLOGRAM_LINES) in.add(l == null ? "" : l);
        return new Holo(id, at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), List.copyOf(in),
                flag(f, "through_walls", false), flag(f, "shadow", true), flag(f, "background", false), f);
    }

    private static boolean flag(JsonObject f, String key, boolean or) {
        JsonElement e = f.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : or;
    }

    // ---- holograms.yml ------------------------------------------------------------

    /** The named holograms out of holograms.yml; a file with an error keeps what is shown. */
    synchronized void load() {
        if (!file.exists()) {
            saved.clear();
            soon();
            return;
        }
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (Exception e) {
            plugin.getLogger().warning("holograms.yml has an error, kept what was shown: " + e.getMessage());
            return;
        }
        Map<String, Holo> in = new LinkedHashMap<>();
        for (Map<?, ?> m : y.getMapList("holograms")) {
            JsonElement t = Draw.tree(m);
            if (!t.isJsonObject()) continue;
            JsonObject f = t.getAsJsonObject();
            String name = str(f.remove("name"));
            String world = str(f.remove("world"));
            JsonElement x = f.remove("x"), yy = f.remove("y"), z = f.remove("z");
            JsonElement lines = f.remove("lines");
            if (!Draw.id(name, 32) || world == null || !num(x) || !num(yy) || !num(z)) {
                plugin.getLogger().warning("holograms.yml: " + name + " skipped: it needs a name, world, x, y and z");
                continue;
            }
            List<String> ls = new ArrayList<>();
            if (lines != null && lines.isJsonArray())
                for (JsonElement l : lines.getAsJsonArray()) if (ls.size() < Draw.HOLOGRAM_LINES) ls.add(str(l) == null ? "" : str(l));
            boolean throughWalls = flag(f, "through-walls", false), shadow = flag(f, "shadow", true),
                    background = flag(f, "background", false);
            f.remove("through-walls");
            f.remove("shadow");
            f.remove("background");
            in.put(name, new Holo(name, world, x.getAsDouble(), yy.getAsDouble(), z.getAsDouble(),
                    List.copyOf(ls), throughWalls, shadow, background, f));
        }
        saved.clear();
        saved.putAll(in);
        soon();
    }

    private static String str(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean num(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    /** Writes holograms.yml in the background. */
    private void save() {
        Sched.async(plugin, this::write);
    }

    /**
     * Synchronized like load, so writing the file and reading it never overlap; the list is built
     * when the write runs, so the last write holds the last change.
     */
    private synchronized void write() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Holo h : new TreeMap<>(saved).values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", h.id());
            m.put("world", h.world());
            m.put("x", h.x());
            m.put("y", h.y());
            m.put("z", h.z());
            m.put("lines", new ArrayList<>(h.lines()));
            m.put("through-walls", h.throughWalls());
            m.put("shadow", h.shadow());
            m.put("background", h.background());
            for (Map.Entry<String, JsonElement> e : h.extra().entrySet()) m.put(e.getKey(), Draw.plain(e.getValue()));
            list.add(m);
        }
        YamlConfiguration y = new YamlConfiguration();
        y.options().header("Holograms of /nova hologram: drawn by the Nova of the players who see them.\n"
                + "Edit in the game (/nova hologram …), or here and then /nova reload.");
        y.set("holograms", list);
        try {
            y.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("holograms.yml not saved: " + e);
        }
    }
}
