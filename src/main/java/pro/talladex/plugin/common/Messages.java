/*
 * Builds every JSON message the plugin sends on the plugin-message channel and turns each into the
 * bytes that go out. Each builder checks and normalizes its input against the fixed sets KINDS,
 * EVENT_KINDS and STATES, and returns null where the message would be meaningless. bytes also
 * returns null for a null message or for anything over MAX_BYTES, so a caller can treat null from
 * either step as nothing to send. namesIn and namesInSet flatten the off and set objects of a
 * rules message into flat names such as module:minimap, group:pvp or set:Range. registers tells
 * whether an incoming channel registration includes CHANNEL.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeSet;

/**
 * The wire protocol in one place: every message the plugin sends on the channel,
 * and the framing that carries it.
 */
public final class Messages {

    private Messages() {}

    public static final String CHANNEL = "talladex:api";
    /**
     * Sent as the protocol field of every hello.
     */
    public static final int PROTOCOL = 2;
    /** Largest encoded message that is sent at all. */
    public static final int MAX_BYTES = 16_000;

    // --- outgoing (plugin to mod) ---

    public static JsonObject hello(String source, String pluginVersion, boolean scoreboardEvents) {
        // The shorter hello overloads all end in the six-argument one and pass null for whatever
        // they omit; a null there means the field is left out.
        return hello(source, pluginVersion, scoreboardEvents, null);
    }

    public static JsonObject hello(String source, String pluginVersion, boolean scoreboardEvents,
            String nonce) {
        return hello(source, pluginVersion, scoreboardEvents, nonce, null);
    }

    /** Event kinds the plugin can name. Empty or null adds nothing. */
    public static JsonObject hello(String source, String pluginVersion, boolean scoreboardEvents,
            String nonce, java.util.Collection<String> kinds) {
        return hello(source, pluginVersion, scoreboardEvents, nonce, kinds, null);
    }

    /** The full hello. Kinds and listened-to types are sorted, filtered and capped;
     * an empty result leaves the field out. */
    public static JsonObject hello(String source, String pluginVersion, boolean scoreboardEvents,
            String nonce, java.util.Collection<String> kinds,
            java.util.Collection<String> listens) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "hello");
        m.addProperty("protocol", PROTOCOL);
        m.addProperty("plugin", pluginVersion);
        m.addProperty("source", source);
        // Flags are written only when set, so an absent events or nonce field stands for false or
        // none.
        if (scoreboardEvents) m.addProperty("events", true);
        if (nonce != null) m.addProperty("nonce", nonce);
        if (kinds != null && !kinds.isEmpty()) {
            JsonArray a = new JsonArray();
            // The TreeSet sorts and removes duplicates before the cap applies, so the kept entries
            // are the alphabetically first accepted ones, and the wire order does not depend on
            // the caller's collection.
            for (String k : new TreeSet<>(kinds)) {
                if (EVENT_KINDS.contains(k) && a.size() < 8) a.add(k);
            }
            if (a.size() > 0) m.add("kinds", a);
        }
        if (listens != null && !listens.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String t : new TreeSet<>(listens)) {
                // A type is kept only when Draw.type accepts it, and at most 32 are kept; from 40
                // accepted types, the alphabetically first 32 are sent and the rest are dropped
                // without notice.
                if (Draw.type(t) && a.size() < 32) a.add(t);
            }
            if (a.size() > 0) m.add("listens", a);
        }
        return m;
    }

    /** The event kinds the plugin can name. */
    public static final java.util.Set<String> EVENT_KINDS =
            java.util.Set.of("koth", "drop", "boss", "meteor", "fight", "other");

    /** A message with no fields besides its type. */
    public static JsonObject wantProof() {
        JsonObject m = new JsonObject();
        m.addProperty("type", "want_proof");
        return m;
    }

    /** 16 random bytes, URL-safe base64 without padding. */
    public static String newNonce() {
        byte[] b = new byte[16];
        // 16 random bytes encode to 22 base64 characters, which is inside the 16 to 64 character
        // range that Pass.check demands of a nonce.
        new java.security.SecureRandom().nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * The name sets out of an "off" object: "key:name" per entry, and group names as
     * "group:name" in lower case. Entries that are not arrays, and blank names, are skipped.
     */
    public static java.util.Set<String> namesIn(JsonObject off) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (off == null) return out;
        for (Map.Entry<String, JsonElement> e : off.entrySet()) {
            // The off object maps a category such as module to an array of names, as
            // ProxyConfig.offFor builds it; any other value shape is skipped rather than failing.
            if (!e.getValue().isJsonArray()) continue;
            boolean groups = "groups".equals(e.getKey());
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                if (x == null || !x.isJsonPrimitive()) continue;
                String n = x.getAsString().trim();
                if (n.isEmpty()) continue;
                // Example: {"module":["minimap"],"groups":[" PvP "]} yields module:minimap and
                // group:pvp; only group names are lowercased, and other names keep their case.
                out.add(groups ? "group:" + n.toLowerCase(java.util.Locale.ROOT)
                        : e.getKey() + ":" + n);
            }
        }
        return out;
    }

    public static JsonObject rules(String source, JsonObject off) {
        return rules(source, off, null);
    }

    /** A rules message always carries "off", empty when null; "set" only when it has
     * entries. */
    public static JsonObject rules(String source, JsonObject off, JsonObject set) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "rules");
        m.addProperty("source", source);
        // Off is always present, and a null is sent as an empty object rather than left out.
        m.add("off", off == null ? new JsonObject() : off);
        if (set != null && set.size() > 0) m.add("set", set);
        return m;
    }

    /** Names for the pushed settings, "set:<id>", one per key. */
    public static java.util.Set<String> namesInSet(JsonObject set) {
        java.util.Set<String> out = new java.util.HashSet<>();
        // Only the keys count, not the values: {"NameTags|Range":32} gives set:NameTags|Range.
        if (set != null) for (String k : set.keySet()) out.add("set:" + k);
        return out;
    }

    /**
     * A notification card, or null without a title. Title and text are run through
     * shorten; a kind outside KINDS becomes "info" and the time is clamped to 2..10 seconds.
     */
    public static JsonObject notify(String source, String title, String text,
                                    String kind, int seconds, String icon) {
        if (title == null || title.isBlank()) return null;
        // Kind is lowercased before the KINDS check, so WARNING is kept as warning; any other
        // kind, including null, falls back to info.
        String k = kind == null ? "info" : kind.toLowerCase(java.util.Locale.ROOT);
        // Text.shorten gets the title and the text, with a null text passed as an empty string,
        // and its two results become the card's title and text.
        String[] card = Text.shorten(title, text == null ? "" : text);
        JsonObject m = new JsonObject();
        m.addProperty("type", "notify");
        m.addProperty("source", source);
        m.addProperty("title", card[0]);
        m.addProperty("text", card[1]);
        m.addProperty("kind", KINDS.contains(k) ? k : "info");
        // Clamped to 2..10: 0 becomes 2, 30 becomes 10 and 5 stays 5.
        m.addProperty("seconds", Math.max(2, Math.min(10, seconds)));
        if (icon != null && !icon.isBlank()) m.addProperty("icon", icon);
        return m;
    }

    public static final java.util.Set<String> KINDS =
            java.util.Set.of("info", "live", "soon", "done", "warning");

    /**
     * An event message, or null without a name or with a state outside STATES.
     * seconds is left out when it is not positive and capped at a day; x/y/z are only
     * kept when all three are given; kind only when it is one of EVENT_KINDS.
     */
    public static JsonObject event(String source, String name, String state, int seconds,
                                   Integer x, Integer y, Integer z) {
        return event(source, name, state, seconds, x, y, z, null);
    }

    public static JsonObject event(String source, String name, String state, int seconds,
                                   Integer x, Integer y, Integer z, String kind) {
        // A null state becomes the empty string, which is not in STATES, so it is refused like any
        // unknown state; lowercasing first lets LIVE pass as live.
        String st = state == null ? "" : state.toLowerCase(java.util.Locale.ROOT);
        if (name == null || name.isBlank() || !STATES.contains(st)) return null;
        JsonObject m = new JsonObject();
        m.addProperty("type", "event");
        m.addProperty("source", source);
        m.addProperty("name", Text.words(name, Text.TITLE_WORDS, Text.TITLE_CHARS));
        m.addProperty("state", st);
        // Zero and negative durations are left out, and larger ones are capped, so 100000 is sent
        // as 86400.
        if (seconds > 0) m.addProperty("seconds", Math.min(86400, seconds));
        // Coordinates go out all together or not at all, so a position with only x and z is
        // dropped.
        if (x != null && y != null && z != null) {
            m.addProperty("x", x);
            m.addProperty("y", y);
            m.addProperty("z", z);
        }
        // Unlike the notify kind, this kind is matched as given without lowercasing, so KOTH is
        // left out while koth is kept.
        if (kind != null && EVENT_KINDS.contains(kind)) m.addProperty("kind", kind);
        return m;
    }

    public static final java.util.Set<String> STATES =
            java.util.Set.of("announced", "soon", "live", "ended");

    // --- packet framing ---

    public static byte[] bytes(JsonObject m) {
        if (m == null) return null;
        // The limit counts UTF-8 bytes, not characters, so non-ASCII text reaches it sooner; an
        // oversized message yields null and is never cut short.
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        return b.length > MAX_BYTES ? null : b;
    }

    /** Registered channels arrive null-separated. */
    public static boolean registers(byte[] data) {
        if (data == null) return false;
        // Registration data lists channel names separated by NUL characters, and each name is
        // trimmed, so "other:one\0talladex:api" returns true.
        for (String c : new String(data, StandardCharsets.UTF_8).split("\0")) {
            if (CHANNEL.equals(c.trim())) return true;
        }
        return false;
    }
}
