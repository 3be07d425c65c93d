/*
 * Turns the plugin's loaded config.yml into parsed settings and answers per-world questions from
 * them. load logs warnings for bad relay targets, waypoints, nametag lines and unknown group
 * names. It then parses the disable blocks, waypoints and objects and hands the rest of the config
 * to the constructor, which clamps numbers and caps list sizes. After that the instance is only
 * read. offFor builds a fresh off matrix by layering the global block, a world block, caller
 * extras and matching profiles. setFor layers set values in the same order, with later layers
 * winning.
 */
package pro.talladex.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Groups;

/**
 * Settings parsed from config.yml: a global "disable" block, per-world blocks under "worlds",
 * waypoints, profiles, Nova message handling and the remaining options.
 */
public final class Rules {

    /** Group names a config block may list; anything else is warned about at load. */
    public static final List<String> GROUPS = Groups.ALL;

    /**
     * Maps each yml list key of a disable or allow block to the key it gets in the off matrix, so
     * a "modules" list becomes "module". readOff walks this map in insertion order, so each
     * block's keys come out in this order. Only "groups" keeps its name.
     */
    private static final Map<String, String> KEYS = new LinkedHashMap<>();
    static {
        KEYS.put("groups", "groups");
        KEYS.put("modules", "module");
        KEYS.put("widgets", "widget");
        KEYS.put("events", "event");
        KEYS.put("automarkers", "automarker");
        KEYS.put("settings", "setting");
        KEYS.put("options", "option");
    }

    /** A configured waypoint: position, look, and any extra fields it carries. */
    public record Waypoint(String name, int x, int y, int z,
                           String icon, String color, JsonObject extra) {}

    /** One profile: who it applies to (permission, condition) and what it contributes.
     *  Disable lists union in, allow lists subtract, set values override. */
    record Profile(String name, String permission, String when,
                   Map<String, Set<String>> off, Map<String, Set<String>> allow,
                   JsonObject set) {}

    /**
     * The global disable block as matrix key to names. A key is present only when its list held at
     * least one non-blank name.
     */
    private final Map<String, Set<String>> global;
    /**
     * World name to that world's disable block, in the same shape. Every key under "worlds" gets
     * an entry, even one with no disable list.
     */
    private final Map<String, Map<String, Set<String>>> worlds;
    /**
     * World name to its configured waypoints, keyed "cfg:<id>", in yml order within each world.
     */
    private final Map<String, Map<String, Waypoint>> waypoints;

    /** The welcome card settings. */
    private final boolean welcomeEnabled;
    private final String welcomeTitle;
    private final String welcomeText;

    /** Whether Nova players are announced. */
    private final boolean announce;

    private final boolean stats;

    private final boolean eventsFromPluginOnly;
    private final boolean autoEvents;
    /**
     * Integration names, lowercased, that the auto-events section lists with an explicit false.
     */
    private final Set<String> autoEventsOff;

    /** Commands for the first-join and daily rewards. */
    private final List<String> rewardsFirst;
    private final List<String> rewardsDaily;

    /** Up to 3 nametag lines above the name. */
    private final List<String> nametagLines;
    private final int nametagRefresh;
    private final int hologramRefresh;
    private final boolean teamsScoreboard;
    private final int teamsRefresh;
    /**
     * Values from the top-level "set" section, the lowest layer in setFor.
     */
    private final JsonObject setGlobal;
    /**
     * World name to the values of "worlds.<world>.set". Worlds whose set section is missing or
     * empty have no entry.
     */
    private final Map<String, JsonObject> setWorlds;
    /**
     * Objects that passed ClientObjects.check, in yml order, at most 256.
     */
    private final List<ClientObjects.Obj> objects;
    /**
     * Parsed profiles in yml order, at most 64; matched and applyProfiles read them.
     */
    private final List<Profile> profiles;
    private final int profilesRefresh;

    /** Budget of Nova messages per 10 seconds. */
    private final int messagesPer10s;
    /** type -> commands configured for it, without a leading slash. */
    private final Map<String, List<String>> messageCommands;
    /** type -> the answer fields configured for it. */
    private final Map<String, JsonObject> messageAnswers;
    /** type -> relay target: "team", "world", "all" or "nearby:<blocks>". */
    private final Map<String, String> messageRelay;
    /** Budget of relayed messages per 10 seconds. */
    private final int relayPer10s;

    /** Asset size limits in bytes, per file and in total. */
    private final long assetsMaxFile;
    private final long assetsMaxTotal;

    /** The teams placeholder, or null when none containing a % is set. */
    private final String teamsPlaceholder;
    private final JsonObject nametagExtra;

    /** Fields a waypoint reads itself; every other field goes into its extra. */
    static final Set<String> WAYPOINT_KEYS = Set.of(
            "type", "id", "name", "x", "y", "z", "icon", "color", "seconds");
    /**
     * Per-world cap on configured waypoints. load counts only entries that have x, y and z.
     */
    static final int MAX_WAYPOINTS = 24;

    /**
     * Scalar options are read straight from c here, while the disable blocks, waypoints and
     * objects arrive already parsed from load. Every number goes through clamp, so an out-of-range
     * setting is pulled to the nearest bound rather than rejected.
     */
    private Rules(Map<String, Set<String>> global, Map<String, Map<String, Set<String>>> worlds,
                  Map<String, Map<String, Waypoint>> waypoints, FileConfiguration c,
                  List<ClientObjects.Obj> objects) {
        // The list is copied, so later changes to the list load built do not reach this instance.
        this.objects = List.copyOf(objects);
        this.global = global;
        this.worlds = worlds;
        this.waypoints = waypoints;
        this.welcomeEnabled = c.getBoolean("welcome-card.enabled", false);
        this.welcomeTitle = c.getString("welcome-card.title", "Welcome");
        this.welcomeText = c.getString("welcome-card.text", "Events on your island");
        this.announce = c.getBoolean("announce-nova-players", false);
        this.stats = c.getBoolean("stats", true);
        this.eventsFromPluginOnly = c.getBoolean("events-from-plugin-only", false);
        this.autoEvents = c.getBoolean("auto-events.enabled", true);
        Set<String> off = new LinkedHashSet<>();
        ConfigurationSection ae = c.getConfigurationSection("auto-events");
        if (ae != null) {
            for (String k : ae.getKeys(false)) {
                // Only keys explicitly set to boolean false count; a true value, a string, or
                // "enabled" itself leave the integration on. Example: auto-events {enabled: true,
                // Foo: false} stores "foo", so autoEvents("FOO") returns false.
                if (!k.equals("enabled") && ae.isBoolean(k) && !ae.getBoolean(k)) {
                    off.add(k.toLowerCase(Locale.ROOT));
                }
            }
        }
        this.autoEventsOff = Set.copyOf(off);
        this.rewardsFirst = commands(c.getStringList("rewards.first-join"));
        this.rewardsDaily = commands(c.getStringList("rewards.daily"));
        // Null entries are skipped and only the first three real lines are kept. load warns when
        // the yml list has more than three.
        List<String> lines = new ArrayList<>();
        for (String line : c.getStringList("nametags.lines")) {
            if (line != null && lines.size() < Draw.NAMETAG_LINES) lines.add(line);
        }
        this.nametagLines = List.copyOf(lines);
        // A missing key falls back to the default given to getInt, then clamp pulls it into range.
        // Example: nametags.refresh 0 becomes 1, and 90 becomes 60.
        this.nametagRefresh = clamp(c.getInt("nametags.refresh", 2), 1, 60);
        this.hologramRefresh = clamp(c.getInt("holograms.refresh", 5), 1, 300);
        this.teamsScoreboard = c.getBoolean("teams.scoreboard", false);
        this.teamsRefresh = clamp(c.getInt("teams.refresh", 10), 2, 100);
        this.setGlobal = values(c.getConfigurationSection("set"));
        Map<String, JsonObject> sw = new HashMap<>();
        ConfigurationSection ws = c.getConfigurationSection("worlds");
        if (ws != null) {
            for (String world : ws.getKeys(false)) {
                // The path "<world>.set" reads the set block that sits beside that world's disable
                // block. values returns an empty object when the block is missing, and an empty
                // object is not stored.
                JsonObject v = values(ws.getConfigurationSection(world + ".set"));
                if (v.size() > 0) sw.put(world, v);
            }
        }
        this.setWorlds = sw;
        this.profiles = readProfiles(c.getConfigurationSection("profiles"));
        this.profilesRefresh = clamp(c.getInt("profiles-refresh", 3), 1, 60);
        // An out-of-range budget is pulled in, so 10 becomes 40 and 5000 becomes 2000.
        this.messagesPer10s = clamp(c.getInt("nova-messages.per-10-seconds", 200), 40, 2000);
        Map<String, List<String>> mc = new LinkedHashMap<>();
        ConfigurationSection cmds = c.getConfigurationSection("nova-messages.commands");
        if (cmds != null) {
            for (String type : cmds.getKeys(false)) {
                // A type is taken only if Draw.type accepts it, it is not in Draw.RESERVED, and
                // fewer than 32 types are stored. A type whose commands are all dropped is not
                // stored, so it does not use up one of the 32.
                if (Draw.type(type) && !Draw.RESERVED.contains(type) && mc.size() < 32) {
                    List<String> list = new ArrayList<>();
                    for (String cmd : cmds.getStringList(type)) {
                        // Each command is trimmed and loses one leading slash, then kept if it is
                        // non-empty and at most 256 characters, up to 16 per type. Example: " /say
                        // hi " becomes "say hi".
                        String t = cmd == null ? "" : cmd.trim();
                        if (t.startsWith("/")) t = t.substring(1);
                        if (!t.isEmpty() && t.length() <= 256 && list.size() < 16) list.add(t);
                    }
                    if (!list.isEmpty()) mc.put(type, List.copyOf(list));
                }
            }
        }
        this.messageCommands = Map.copyOf(mc);
        Map<String, JsonObject> ma = new LinkedHashMap<>();
        ConfigurationSection ans = c.getConfigurationSection("nova-messages.answers");
        if (ans != null) {
            for (String type : ans.getKeys(false)) {
                ConfigurationSection f = ans.getConfigurationSection(type);
                if (f != null && Draw.type(type) && !Draw.RESERVED.contains(type) && ma.size() < 32) {
                    JsonObject o = new JsonObject();
                    for (Map.Entry<String, Object> e : tree(f).entrySet()) {
                        // "type" and "reply_to" are never copied from config. Other keys must be 1
                        // to 32 letters, digits, underscores or hyphens.
                        if (!e.getKey().equals("type") && !e.getKey().equals("reply_to")
                                && e.getKey().matches("[A-Za-z0-9_-]{1,32}")) {
                            o.add(e.getKey(), Draw.tree(e.getValue()));
                        }
                    }
                    // The whole type is dropped when no field survives or its JSON text exceeds
                    // 8192 characters; nothing is trimmed to fit.
                    if (o.size() > 0 && o.toString().length() <= 8192) ma.put(type, o);
                }
            }
        }
        this.messageAnswers = Map.copyOf(ma);
        Map<String, String> mr = new LinkedHashMap<>();
        ConfigurationSection rel = c.getConfigurationSection("nova-messages.relay");
        if (rel != null) for (String type : rel.getKeys(false)) {
            // relayTo normalizes the target first. Entries load already warned about are dropped
            // here without a second warning.
            String to = relayTo(rel.getString(type));
            if (to != null && Draw.type(type) && !Draw.RESERVED.contains(type) && mr.size() < 32)
                mr.put(type, to);
        }
        this.messageRelay = Map.copyOf(mr);
        this.relayPer10s = clamp(c.getInt("nova-messages.relay-per-10-seconds", 40), 10, 400);
        // The megabyte value is clamped, cast to long, then shifted left by 20 to give bytes.
        // Example: the default 4 becomes 4194304.
        this.assetsMaxFile = (long) clamp(c.getInt("assets.max-file-mb", 4), 1, 64) << 20;
        this.assetsMaxTotal = (long) clamp(c.getInt("assets.max-total-mb", 32), 1, 256) << 20;
        // A blank value, or one without a %, gives null; anything else is trimmed. Example: "
        // %team%  " becomes "%team%".
        String ph = c.getString("teams.placeholder", "");
        this.teamsPlaceholder = ph == null || ph.isBlank() || ph.indexOf('%') < 0
                ? null : ph.trim();
        JsonObject ne = new JsonObject();
        ConfigurationSection nes = c.getConfigurationSection("nametags.extra");
        // tree turns nested sections into plain maps first, so Draw.tree receives nested maps
        // instead of ConfigurationSection objects.
        if (nes != null) for (Map.Entry<String, Object> e : tree(nes).entrySet())
            ne.add(e.getKey(), Draw.tree(e.getValue()));
        this.nametagExtra = Draw.extras(ne, Set.of("player", "lines"));
    }

    /** The "profiles" section in yml order, up to 64 profiles. */
    private static List<Profile> readProfiles(ConfigurationSection sec) {
        List<Profile> out = new ArrayList<>();
        if (sec == null) return out;
        for (String name : sec.getKeys(false)) {
            ConfigurationSection p = sec.getConfigurationSection(name);
            // Entries that are not sections are skipped. Once 64 profiles are stored, the rest are
            // ignored without a warning.
            if (p != null && out.size() < 64) {
                String perm = p.getString("permission");
                String when = p.getString("when");
                // A blank permission or when is stored as null; anything else is trimmed. disable
                // and allow both go through readOff, so profile lists use the same matrix keys and
                // lowercase group names as the global block.
                out.add(new Profile(name, perm != null && !perm.isBlank() ? perm.trim() : null,
                        when != null && !when.isBlank() ? when.trim() : null,
                        readOff(p.getConfigurationSection("disable")),
                        readOff(p.getConfigurationSection("allow")),
                        values(p.getConfigurationSection("set"))));
            }
        }
        return List.copyOf(out);
    }

    /** A section's values as JSON, up to 128 keys of at most 100 characters. */
    private static JsonObject values(ConfigurationSection sec) {
        JsonObject out = new JsonObject();
        if (sec == null) return out;
        for (String k : sec.getKeys(false)) {
            // Keys longer than 100 characters are skipped, and once 128 keys are stored the
            // remaining ones are skipped too.
            if (out.size() < 128 && k.length() <= 100) {
                Object v = sec.get(k);
                // A nested section becomes a plain map first, keeping its yml order.
                if (v instanceof ConfigurationSection cs) v = tree(cs);
                out.add(k, Draw.tree(v));
            }
        }
        return out;
    }

    /** Bukkit section tree to nested plain maps. */
    static java.util.Map<String, Object> tree(ConfigurationSection sec) {
        java.util.Map<String, Object> out = new LinkedHashMap<>();
        for (String k : sec.getKeys(false)) {
            Object v = sec.get(k);
            out.put(k, v instanceof ConfigurationSection cs ? tree(cs) : v);
        }
        return out;
    }

    /**
     * Reads the "objects" section for the constructor. Every rejected entry is logged and skipped,
     * so one bad object never stops the rest from loading.
     */
    private static List<ClientObjects.Obj> readObjects(TallaDexPlugin plugin,
                                                       ConfigurationSection sec) {
        List<ClientObjects.Obj> out = new ArrayList<>();
        if (sec == null) return out;
        for (String id : sec.getKeys(false)) {
            ConfigurationSection o = sec.getConfigurationSection(id);
            if (o == null) {
                plugin.getLogger().warning("objects." + id + " needs a type and its fields");
                continue;
            }
            // The cap is checked before an entry is parsed, so the 257th section ends the loop.
            // Later entries are neither checked nor warned about.
            if (out.size() >= 256) {
                plugin.getLogger().warning("objects: up to 256, the rest are skipped");
                break;
            }
            String type = o.getString("type", "");
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, Object> e : tree(o).entrySet()) {
                // Keys in ClientObjects.CONFIG_KEYS are kept out of fields; every other key
                // becomes a field.
                if (!ClientObjects.CONFIG_KEYS.contains(e.getKey()))
                    fields.add(e.getKey(), Draw.tree(e.getValue()));
            }
            // A non-null result from ClientObjects.check is logged with the id as the reason, and
            // the entry is skipped; null lets the entry through.
            String problem = ClientObjects.check(type, id, fields);
            if (problem != null) {
                plugin.getLogger().warning("objects." + id + " skipped: " + problem);
                continue;
            }
            // worlds comes from the "worlds" list and world from the single "world" key; both are
            // passed on as read.
            Set<String> worlds = new LinkedHashSet<>(o.getStringList("worlds"));
            out.add(new ClientObjects.Obj(type, id, o.getString("world"), worlds, fields,
                    new ClientObjects.Options(o.getInt("refresh", 5), 0L,
                            o.getString("permission"), o.getString("when"), false)));
        }
        return out;
    }

    /**
     * Pulls v into the range min to max, assuming min is not above max. Example: clamp(0, 1, 60)
     * is 1, and clamp(500, 40, 2000) is 500.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** The trimmed command list a reward block holds, without leading slashes, capped at 32. */
    private static List<String> commands(List<String> in) {
        // Null and blank entries are dropped and one leading slash removed. Example: "/give @p
        // diamond" becomes "give @p diamond". Unlike message commands, there is no length limit.
        List<String> out = new ArrayList<>();
        for (String x : in) {
            String t = x == null ? "" : x.trim();
            if (t.startsWith("/")) t = t.substring(1);
            if (!t.isEmpty() && out.size() < 32) out.add(t);
        }
        return List.copyOf(out);
    }

    /**
     * Builds a Rules from the plugin's current config. Only this path logs warnings; the
     * constructor drops the same bad relay and nametag entries silently.
     */
    static Rules load(TallaDexPlugin plugin) {
        FileConfiguration c = plugin.getConfig();
        ConfigurationSection relay = c.getConfigurationSection("nova-messages.relay");
        if (relay != null) for (String type : relay.getKeys(false)) {
            // A target that relayTo rejects is warned about first. Only a valid target has its
            // type checked, so an entry with both problems logs one warning.
            if (relayTo(relay.getString(type)) == null)
                plugin.getLogger().warning("nova-messages.relay." + type
                        + ": goes to team, world, all or nearby:<blocks>, not \""
                        + relay.getString(type) + "\"");
            else if (!Draw.type(type) || Draw.RESERVED.contains(type))
                plugin.getLogger().warning("nova-messages.relay: " + type
                        + " is not a type Nova may send to other players");
        }
        Map<String, Set<String>> global = readOff(c.getConfigurationSection("disable"));
        Map<String, Map<String, Set<String>>> worlds = new HashMap<>();
        ConfigurationSection ws = c.getConfigurationSection("worlds");
        if (ws != null) {
            for (String world : ws.getKeys(false)) {
                // Every world key gets an entry, even one with no disable list. That is why
                // summary reports per-world blocks for worlds that only have set values.
                worlds.put(world, readOff(ws.getConfigurationSection(world + ".disable")));
            }
        }

        Map<String, Map<String, Waypoint>> waypoints = new HashMap<>();
        ConfigurationSection wp = c.getConfigurationSection("waypoints");
        if (wp != null) {
            for (String world : wp.getKeys(false)) {
                ConfigurationSection w = wp.getConfigurationSection(world);
                if (w == null) continue;
                Map<String, Waypoint> in = new LinkedHashMap<>();
                for (String id : w.getKeys(false)) {
                    ConfigurationSection e = w.getConfigurationSection(id);
                    // Entries missing any of x, y or z are warned about and skipped before the cap
                    // check, so they do not count toward MAX_WAYPOINTS.
                    if (e == null || !e.contains("x") || !e.contains("y") || !e.contains("z")) {
                        plugin.getLogger().warning("waypoints." + world + "." + id
                                + " needs x, y and z");
                        continue;
                    }
                    if (in.size() >= MAX_WAYPOINTS) {
                        plugin.getLogger().warning("waypoints." + world + ": up to "
                                + MAX_WAYPOINTS + " markers per world (Nova keeps room for"
                                + " event markers), the rest are skipped");
                        break;
                    }
                    // every field outside WAYPOINT_KEYS rides along as extra
                    JsonObject extra = new JsonObject();
                    for (Map.Entry<String, Object> x : tree(e).entrySet()) {
                        if (!WAYPOINT_KEYS.contains(x.getKey()))
                            extra.add(x.getKey(), Draw.tree(x.getValue()));
                    }
                    // The map key is the id with the "cfg:" prefix. name defaults to the id, and
                    // icon and color fall back to fixed values.
                    in.put("cfg:" + id, new Waypoint(e.getString("name", id), e.getInt("x"),
                            e.getInt("y"), e.getInt("z"), e.getString("icon", "●"),
                            e.getString("color", "#A259FF"), Draw.extras(extra, WAYPOINT_KEYS)));
                }
                waypoints.put(world, in);
            }
        }
        // This only warns; the constructor itself keeps the first three lines.
        if (c.getStringList("nametags.lines").size() > Draw.NAMETAG_LINES) {
            plugin.getLogger().warning("nametags.lines: up to 3 lines above a name, the rest are skipped");
        }
        // an unknown group name would never match; warn about those in the global and world blocks
        Set<String> unknown = new LinkedHashSet<>();
        // allGroups gathers the global list and each world's list; profile blocks are not checked
        // here.
        for (Set<String> g : allGroups(global, worlds)) {
            for (String name : g) if (!GROUPS.contains(name)) unknown.add(name);
        }
        if (!unknown.isEmpty()) {
            plugin.getLogger().warning("Unknown groups in config.yml: " + String.join(", ", unknown)
                    + ". Known: " + String.join(", ", GROUPS));
        }
        // readObjects runs last and logs its own warnings.
        return new Rules(global, worlds, waypoints, c,
                readObjects(plugin, c.getConfigurationSection("objects")));
    }

    private static List<Set<String>> allGroups(Map<String, Set<String>> global,
                                               Map<String, Map<String, Set<String>>> worlds) {
        List<Set<String>> out = new ArrayList<>();
        out.add(global.getOrDefault("groups", Set.of()));
        for (Map<String, Set<String>> w : worlds.values()) out.add(w.getOrDefault("groups", Set.of()));
        return out;
    }

    /**
     * Reads one disable or allow block into matrix key to names. A null section gives an empty
     * map, a key whose list holds only blank entries is left out, and duplicate names collapse in
     * the set.
     */
    private static Map<String, Set<String>> readOff(ConfigurationSection s) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        if (s == null) return out;
        for (Map.Entry<String, String> k : KEYS.entrySet()) {
            Set<String> names = new LinkedHashSet<>();
            // getStringList returns an empty list for a missing key, so an absent list adds
            // nothing.
            for (String n : s.getStringList(k.getKey())) {
                String t = n == null ? "" : n.trim();
                if (t.isEmpty()) continue;
                // group names are stored lowercase, every other name keeps its case
                names.add(k.getKey().equals("groups") ? t.toLowerCase(Locale.ROOT) : t);
            }
            if (!names.isEmpty()) out.put(k.getValue(), names);
        }
        return out;
    }

    /** The off matrix for a world, global block and world block unioned. */
    JsonObject offFor(String world) {
        Map<String, Set<String>> merged = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : global.entrySet())
            merged.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
        Map<String, Set<String>> w = worlds.get(world);
        if (w != null) {
            for (Map.Entry<String, Set<String>> e : w.entrySet())
                merged.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
        }
        JsonObject off = new JsonObject();
        for (Map.Entry<String, Set<String>> e : merged.entrySet()) {
            JsonArray a = new JsonArray();
            for (String n : e.getValue()) a.add(n);
            off.add(e.getKey(), a);
        }
        return off;
    }

    /**
     * A world with no waypoints gives an empty immutable map.
     */
    Map<String, Waypoint> waypointsIn(String world) {
        return waypoints.getOrDefault(world, Collections.emptyMap());
    }

    /** One line: what the operator switched off for Nova players. */
    String summary() {
        int n = 0;
        for (Set<String> s : global.values()) n += s.size();
        return n == 0 && worlds.isEmpty()
                ? "Nothing is switched off for Nova players (config.yml → disable)."
                : "Switched off for Nova players: " + describe(global)
                + (worlds.isEmpty() ? "" : "; per world: " + worlds.keySet());
    }

    /**
     * Formats each key with its set's toString. Example: {groups=[chat], module=[map]} gives
     * "groups [chat], module [map]".
     */
    static String describe(Map<String, Set<String>> off) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : off.entrySet())
            parts.add(e.getKey() + " " + e.getValue());
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    Map<String, Set<String>> global() { return global; }
    boolean welcomeEnabled() { return welcomeEnabled; }
    String welcomeTitle() { return welcomeTitle; }
    String welcomeText() { return welcomeText; }
    boolean announce() { return announce; }

    /** False when auto events are off, or the operator switched this integration off. */
    boolean autoEvents(String integration) {
        // The integration name is lowercased before lookup, matching how the off set was stored.
        return autoEvents && !autoEventsOff.contains(integration.toLowerCase(Locale.ROOT));
    }

    List<String> rewardsFirst() { return rewardsFirst; }
    List<String> rewardsDaily() { return rewardsDaily; }

    /** Whether a group is switched off by the global block, the world block, or the
        extra groups passed in, OR-ed together. */
    boolean groupOff(String world, Map<String, Set<String>> extra, String group) {
        if (global.getOrDefault("groups", Set.of()).contains(group)) return true;
        Map<String, Set<String>> w = worlds.get(world);
        if (w != null && w.getOrDefault("groups", Set.of()).contains(group)) return true;
        return extra != null && extra.getOrDefault("groups", Set.of()).contains(group);
    }

    /** groupOff with the matching profiles applied: a disable adds the group, an allow
        removes it. */
    boolean groupOff(String world, Map<String, Set<String>> extra, List<String> profiles, String group) {
        JsonObject off = offFor(world, extra, profiles);
        if (!off.has("groups")) return false;
        for (JsonElement e : off.getAsJsonArray("groups"))
            if (e.getAsString().equals(group)) return true;
        return false;
    }

    /** Profiles as parsed, in yml order. */
    List<Profile> profiles() { return profiles; }
    int profilesRefresh() { return profilesRefresh; }
    int messagesPer10s() { return messagesPer10s; }

    /** The normalized relay target: "team", "world", "all" or "nearby:<1..512>"; null for
     *  anything else. */
    static String relayTo(String raw) {
        String to = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (to.equals("team") || to.equals("world") || to.equals("all")) return to;
        if (to.startsWith("nearby:")) {
            try {
                // substring(7) skips "nearby:" and the number is trimmed, so "Nearby: 16"
                // normalizes to "nearby:16". 0, 513 or a non-number give null.
                int n = Integer.parseInt(to.substring(7).trim());
                return n >= 1 && n <= 512 ? "nearby:" + n : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The configured answers, by type. */
    Map<String, JsonObject> messageAnswers() { return messageAnswers; }
    /** The relay targets, by type. */
    Map<String, String> messageRelay() { return messageRelay; }
    int relayPer10s() { return relayPer10s; }

    /** The asset size limits in bytes, per file and in total. */
    long assetsMaxFile() { return assetsMaxFile; }
    long assetsMaxTotal() { return assetsMaxTotal; }

    /** The configured commands, by type. */
    Map<String, List<String>> messageCommands() { return messageCommands; }

    /** The teams placeholder, or null when the operator set none containing a %. */
    String teamsPlaceholder() { return teamsPlaceholder; }

    /** The extra nametag fields from config, without "player" and "lines". */
    JsonObject nametagExtra() { return nametagExtra; }

    boolean statsEnabled() { return stats; }

    List<String> nametagLines() { return nametagLines; }
    int nametagRefresh() { return nametagRefresh; }
    int hologramRefresh() { return hologramRefresh; }
    boolean teamsScoreboard() { return teamsScoreboard; }
    int teamsRefresh() { return teamsRefresh; }
    List<ClientObjects.Obj> objects() { return objects; }

    /** The set values for a recipient: global, then the world's, then the matching profiles',
        then extra; later ones win. */
    JsonObject setFor(String world, java.util.Map<String, JsonElement> extra) {
        return setFor(world, extra, java.util.List.of());
    }

    /**
     * Each layer replaces whole top-level values without merging nested objects, and profiles
     * apply in yml order. deepCopy keeps callers from changing the stored config through the
     * result. Example: set {a:1,b:1}, world {b:2}, profile {c:3} and extra {a:4} give
     * {a:4,b:2,c:3}.
     */
    JsonObject setFor(String world, java.util.Map<String, JsonElement> extra,
                      java.util.List<String> profiles) {
        JsonObject out = setGlobal.deepCopy();
        JsonObject w = setWorlds.get(world);
        if (w != null) for (var e : w.entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        for (Profile p : matched(profiles))
            for (var e : p.set().entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        if (extra != null) for (var e : extra.entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        return out;
    }

    /** The profiles whose names are listed, in yml order; none when no names are given. */
    private java.util.List<Profile> matched(java.util.List<String> names) {
        // Order follows the profiles list, not names. Names without a profile are ignored, and a
        // name given twice still adds its profile once.
        if (names == null || names.isEmpty() || profiles.isEmpty()) return java.util.List.of();
        java.util.List<Profile> out = new java.util.ArrayList<>();
        for (Profile p : profiles) if (names.contains(p.name())) out.add(p);
        return out;
    }

    /** The off matrix for the world, with extra added and the matching profiles applied. */
    JsonObject offFor(String world, java.util.Map<String, Set<String>> extra,
                      java.util.List<String> profiles) {
        // With no matching profile, the matrix with extra added is returned as is.
        JsonObject off = offFor(world, extra);
        java.util.List<Profile> mine = matched(profiles);
        return mine.isEmpty() ? off : applyProfiles(off, mine);
    }

    /** Profile disables union in, allows remove, over a base matrix; emptied keys are dropped. */
    static JsonObject applyProfiles(JsonObject off, java.util.List<Profile> profiles) {
        java.util.Map<String, Set<String>> m = new LinkedHashMap<>();
        for (var e : off.entrySet()) {
            Set<String> names = new LinkedHashSet<>();
            for (JsonElement n : e.getValue().getAsJsonArray()) names.add(n.getAsString());
            m.put(e.getKey(), names);
        }
        for (Profile p : profiles) {
            for (var e : p.off().entrySet())
                m.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
            for (var e : p.allow().entrySet()) {
                Set<String> names = m.get(e.getKey());
                // An allow for a key not in the matrix does nothing.
                if (names != null) names.removeAll(e.getValue());
            }
        }
        JsonObject out = new JsonObject();
        for (var e : m.entrySet()) {
            // Allowing every name under a key leaves no such key rather than an empty array.
            if (e.getValue().isEmpty()) continue;
            JsonArray a = new JsonArray();
            for (String n : e.getValue()) a.add(n);
            out.add(e.getKey(), a);
        }
        return out;
    }

    boolean eventsFromPluginOnly() { return eventsFromPluginOnly; }

    /**
     * The off matrix for the world with the extra names added per key. Extra only adds names,
     * never removes one from config.
     */
    JsonObject offFor(String world, java.util.Map<String, Set<String>> extra) {
        // Adds to the fresh object offFor(world) returned. Names already present are skipped, so
        // config names come first and new extra names follow. Example: module ["a"] plus extra
        // module {a, c} gives ["a","c"].
        JsonObject off = offFor(world);
        if (extra == null || extra.isEmpty()) return off;
        for (Map.Entry<String, Set<String>> e : extra.entrySet()) {
            // An existing array is appended in place; the add after the loop matters only for a
            // key the config did not have.
            JsonArray a = off.has(e.getKey()) ? off.getAsJsonArray(e.getKey()) : new JsonArray();
            Set<String> have = new LinkedHashSet<>();
            for (int i = 0; i < a.size(); i++) have.add(a.get(i).getAsString());
            for (String n : e.getValue()) if (have.add(n)) a.add(n);
            off.add(e.getKey(), a);
        }
        return off;
    }
}
