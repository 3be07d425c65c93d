/*
 * Turns the proxy's YAML configuration into two things per server: the off lists that
 * Messages.rules carries as off, and the pushed setting values it carries as set. parse does all
 * reading once and collects readable problems instead of throwing, so a damaged file still yields
 * a usable, mostly empty config. offFor and setFor merge the network-wide part with a server's own
 * part on each call and never change the stored maps. Server names are lowercased both when read
 * and when looked up, so lookups ignore case.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * What the proxy owner wants switched off and pushed on their network, read from
 * config.yml.
 *
 * <p>Every group named in {@code disable:} is checked against {@link Groups#ALL}, so
 * an unknown one can be reported instead of silently doing nothing.
 */
public final class ProxyConfig {

    /**
     * Maps each YAML list name under disable to the category name used in the off object, for
     * example modules to module. Its insertion order fixes the category order of every off object,
     * and keys not listed here are ignored.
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

    /**
     * Category name to names for the whole network, in the shape readOff returns.
     */
    private final Map<String, Set<String>> global;
    /**
     * Lowercased server name to that server's own categories; a server listed without a usable
     * disable section still has an empty entry here.
     */
    private final Map<String, Map<String, Set<String>>> servers;
    /** Pushed setting values, network-wide and per lowercased server name. */
    private JsonObject setGlobal = new JsonObject();
    /**
     * Not final and not set by the constructor: parse assigns both set fields right after
     * construction, and only servers with a non-empty set section get an entry.
     */
    private Map<String, JsonObject> setServers = Map.of();
    private final boolean stats;
    /**
     * True only when the text failed to parse as YAML.
     */
    private final boolean broken;
    private final List<String> unknownGroups;
    private final List<String> problems;

    private ProxyConfig(Map<String, Set<String>> global,
                        Map<String, Map<String, Set<String>>> servers, boolean stats,
                        boolean broken, List<String> unknownGroups, List<String> problems) {
        this.global = global;
        this.servers = servers;
        this.stats = stats;
        this.broken = broken;
        this.unknownGroups = unknownGroups;
        this.problems = problems;
    }

    /**
     * Parse the yaml text. Server names are lowercased.
     */
    public static ProxyConfig parse(String yaml) {
        List<String> problems = new ArrayList<>();
        Map<String, Object> root = Map.of();
        boolean broken = false;

        try {
            // SafeConstructor limits loaded values to plain maps, lists and scalars. Null text is
            // read as empty, which loads as null and leaves root empty without a problem.
            Object o = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(yaml == null ? "" : yaml);
            if (o instanceof Map) root = (Map<String, Object>) o;
            else if (o != null) problems.add("config.yml is not a list of settings");
        } catch (Exception e) {
            // Parsing continues with the empty root, so a broken file gives a config with nothing
            // switched off and no settings pushed.
            broken = true;
            problems.add("config.yml is not valid YAML: "
                + Text.yamlError(e.getMessage()));
        }

        Map<String, Set<String>> global = readOff(root.get("disable"), "disable", problems);

        Map<String, Map<String, Set<String>>> servers = new LinkedHashMap<>();
        Map<String, JsonObject> setServers = new LinkedHashMap<>();
        Object s = root.get("servers");
        if (s instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) s).entrySet()) {
                Object v = e.getValue();
                Object off = v instanceof Map ? ((Map<?, ?>) v).get("disable") : null;
                // Two server keys that differ only in case share one entry and the later one wins;
                // problem messages still quote the key as written.
                String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                servers.put(name, readOff(off,
                    "servers." + e.getKey() + ".disable", problems));
                JsonObject set = readSet(
                    v instanceof Map ? ((Map<?, ?>) v).get("set") : null,
                    "servers." + e.getKey() + ".set", problems);
                if (set.size() > 0) setServers.put(name, set);
            }
        } else if (s != null) problems.add("servers: should list servers by name");

        Object st = root.get("stats");
        // Stats stay on unless the value is a real YAML boolean false: "stats: false" turns them
        // off, while a quoted "false" or any other value leaves them on.
        boolean stats = !(st instanceof Boolean) || (Boolean) st;

        Set<String> unknown = new LinkedHashSet<>();
        // Server lists are checked first and the global list last, which sets the order of
        // unknownGroups; the LinkedHashSet reports each unknown name only once.
        List<Map<String, Set<String>>> all = new ArrayList<>(servers.values());
        all.add(global);
        for (Map<String, Set<String>> m : all) {
            for (String g : m.getOrDefault("groups", Set.of())) {
                if (!Groups.ALL.contains(g)) unknown.add(g);
            }
        }

        JsonObject setGlobal = readSet(root.get("set"), "set", problems);
        ProxyConfig out = new ProxyConfig(global, servers, stats, broken,
            List.copyOf(unknown), List.copyOf(problems));
        out.setGlobal = setGlobal;
        // Map.copyOf makes the per-server setting map immutable once parsing ends.
        out.setServers = Map.copyOf(setServers);
        return out;
    }

    /**
     * Reads a {@code set:} section into an object of setting name to value. An absent
     * section is an empty object; at most 128 keys of up to 100 characters are kept.
     */
    private static JsonObject readSet(Object section, String where, List<String> problems) {
        JsonObject out = new JsonObject();
        if (section == null) return out;
        if (!(section instanceof Map)) {
            problems.add(where + ": should list settings with values, like \"NameTags|Range\": 32");
            return out;
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) section).entrySet()) {
            String k = String.valueOf(e.getKey());
            // Keys are the YAML keys turned into strings, so a numeric key 5 becomes "5". Blank
            // keys and keys over 100 characters are skipped, and once 128 keys are kept every
            // later one is skipped.
            if (out.size() >= 128 || k.isBlank() || k.length() > 100) continue;
            // Each value is converted by Draw.tree before it is stored.
            out.add(k, Draw.tree(e.getValue()));
        }
        return out;
    }

    /** The pushed settings for one server: the global ones, overridden by the server's own. */
    public JsonObject setFor(String server) {
        // deepCopy keeps callers from changing the stored settings through the returned object.
        JsonObject out = setGlobal.deepCopy();
        JsonObject own = server == null ? null : setServers.get(server.toLowerCase(Locale.ROOT));
        // Server values replace global ones key by key, with no merging inside a value: global
        // {"A":1,"B":2} with server {"B":3} gives {"A":1,"B":3}.
        if (own != null) for (Map.Entry<String, JsonElement> e : own.entrySet())
            out.add(e.getKey(), e.getValue().deepCopy());
        return out;
    }

    private static Map<String, Set<String>> readOff(Object section, String where, List<String> problems) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        if (section == null) return out;
        if (!(section instanceof Map)) {
            problems.add(where + ": should list groups, modules, widgets, events or settings");
            return out;
        }
        Map<String, Object> m = (Map<String, Object>) section;
        for (Map.Entry<String, String> k : KEYS.entrySet()) {
            Object v = m.get(k.getKey());
            if (v == null) continue;
            // A category that is not a list is reported and skipped, and the other categories are
            // still read.
            if (!(v instanceof List)) {
                problems.add(where + "." + k.getKey() + ": should be a list, like [minimap, zoom]");
                continue;
            }
            Set<String> names = new LinkedHashSet<>();
            for (Object n : (List<?>) v) {
                // Null items become empty and are dropped, as are names over 80 characters after
                // trimming; the set keeps first-seen order and drops duplicates.
                String t = n == null ? "" : String.valueOf(n).trim();
                if (!t.isEmpty() && t.length() <= 80) {
                    // Group names are compared in lower case.
                    names.add(k.getKey().equals("groups") ? t.toLowerCase(Locale.ROOT) : t);
                }
            }
            // Empty categories are left out, so a section with no usable names adds nothing.
            if (!names.isEmpty()) out.put(k.getValue(), names);
        }
        return out;
    }

    /** What one server's players must not see: the global list plus its own, merged
     * into arrays, because this object is what goes over the channel. */
    public JsonObject offFor(String server) {
        // Global names come first, then the server's own, with duplicates removed: global module
        // [minimap] with server module [zoom, minimap] gives module [minimap, zoom].
        Map<String, Set<String>> merged = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : global.entrySet()) {
            merged.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
        }
        // An unknown or null server gets only the global lists.
        Map<String, Set<String>> own = server == null ? null
            : servers.get(server.toLowerCase(Locale.ROOT));
        if (own != null) for (Map.Entry<String, Set<String>> e : own.entrySet()) {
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

    public boolean broken() { return broken; }
    public boolean statsEnabled() { return stats; }
    public List<String> unknownGroups() { return unknownGroups; }
    public List<String> problems() { return problems; }
    /**
     * An unmodifiable view of the lowercased names, including servers whose entries are empty.
     */
    public Set<String> serverNames() { return Collections.unmodifiableSet(servers.keySet()); }

    /** One line for console about what is switched off. */
    public String summary() {
        // Nothing counts as switched off only when the global list and every server's list are
        // empty.
        boolean none = global.isEmpty() && servers.values().stream().allMatch(Map::isEmpty);
        if (none) return "Nothing is switched off for Nova players (config.yml → disable).";
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : global.entrySet())
            parts.add(e.getKey() + " " + e.getValue());
        // Only global entries are spelled out, each as category [names], while servers are named
        // but not listed; a config with only per-server entries reads as "nothing; per server:
        // [lobby]".
        return "Switched off on the network: " + (parts.isEmpty() ? "nothing" : String.join(", ", parts))
            + (servers.isEmpty() ? "" : "; per server: " + servers.keySet());
    }
}
