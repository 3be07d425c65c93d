/*
 * Turns legacy-coded text and game state into the JSON entries and frames of the draw channel,
 * fills and evaluates placeholder templates, and checks ids, icons and colours. A typical path:
 * lines() converts text through Legacy.toJson, an entry builder wraps the lines with rounded
 * numbers, with() adds pass-through fields gathered by extras(), and batches() packs entries and
 * removal ids into frames under ROOM. tree() and plain() convert between plain Java shapes and
 * JSON, while condition(), mapStrings() and parseValue() work on filled template text. Every
 * member is static and no mutable state is shared, so calls need no set order.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Builds the JSON frames of the draw channel (nametags, holograms, cooldowns,
 * team) and holds the helpers that validate, batch and fill their entries.
 */
public final class Draw {
    private Draw() {}

    /** Frame types of the channel. */
    public static final String NAMETAGS = "nametags";
    public static final String HOLOGRAMS = "holograms";
    public static final String COOLDOWNS = "cooldowns";
    public static final String TEAM = "team";
    /**
     * Set.of gives an immutable set whose contains(null) throws NullPointerException, so a
     * possibly null word must be checked before lookup.
     */
    public static final Set<String> TYPES = Set.of(NAMETAGS, HOLOGRAMS, COOLDOWNS, TEAM);

    /** Size limits of the entries. */
    public static final int NAMETAG_LINES = 3;
    public static final int NAMETAG_CHARS = 48;
    public static final int HOLOGRAM_LINES = 12;
    public static final int HOLOGRAM_CHARS = 64;
    public static final int HOLOGRAMS_PER_WORLD = 128;
    public static final int HOLOGRAMS_PER_PLAYER = 32;
    public static final int COOLDOWNS_AT_ONCE = 8;
    public static final int COOLDOWN_NAME_CHARS = 24;
    /** Cooldown duration bounds: a tenth of a second up to one day. */
    public static final long COOLDOWN_MIN_MS = 100;
    /**
     * The L suffix keeps the product in long arithmetic; the bound comes to 86,400,000 ms.
     */
    public static final long COOLDOWN_MAX_MS = 24L * 3_600_000;
    public static final int TEAM_MEMBERS = 32;

    /** Byte budget per frame for the packed items. */
    public static final int ROOM = 15744;

    /**
     * Used by id(), which adds the non-empty and length checks; unlike KEY this also admits '.'
     * and ':'.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:-]+");
    /** A frame type is a lowercase name, never a path. */
    private static final Pattern TYPE = Pattern.compile("[a-z0-9_]{1,32}");
    /**
     * Keys accepted by extras(): 1 to 32 letters, digits, '_' or '-', so a key with '.' or ':' is
     * dropped.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /** Pass-through budget per entry: at most this many extra keys and bytes. */
    public static final int EXTRA_KEYS = 16;
    public static final int EXTRA_BYTES = 4 * 1024;
    public static final int OBJECT_BYTES = 12000;
    /**
     * type() does not consult this set, so a word can match TYPE and still be listed here.
     */
    public static final Set<String> RESERVED = Set.of(
            "hello", "rules", "notify", "event", "waypoint", "waypoint_remove",
            "want_proof", "proof", "rules_applied",
            NAMETAGS, HOLOGRAMS, COOLDOWNS, TEAM,
            "assets", "asset_part", "asset_get");
    /** Item ids in the form "namespace:path". */
    private static final Pattern ICON = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /** RGB hex, leading '#' optional. */
    private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}");

    /** Legacy lines -> text JSON lines: codes become styled parts
     *  ({@link Legacy#toJson}), at most {@code maxLines} lines are kept and
     *  trailing blank lines are dropped. */
    public static JsonArray lines(List<String> in, int maxLines, int maxChars, boolean keepBlank) {
        // Null input gives an empty array. The size check runs before conversion, so input lines
        // past maxLines are never converted; with keepBlank false, skipped blank lines do not use
        // up that count.
        JsonArray a = new JsonArray();
        if (in == null) return a;
        for (String l : in) {
            if (a.size() >= maxLines) break;
            // An empty or code-only line gives an object without "extra", which blank() treats as
            // blank.
            JsonObject t = Legacy.toJson(l, maxChars);
            if (!keepBlank && blank(t)) continue;
            a.add(t);
        }
        while (a.size() > 0 && blank(a.get(a.size() - 1).getAsJsonObject())) a.remove(a.size() - 1);
        return a;
    }

    /**
     * Relies on every part made by Legacy.toJson carrying a "text" string; a line is blank when it
     * has no parts or only whitespace parts.
     */
    private static boolean blank(JsonObject t) {
        if (!t.has("extra")) return true;
        for (JsonElement e : t.getAsJsonArray("extra"))
            if (!e.getAsJsonObject().get("text").getAsString().isBlank()) return false;
        return true;
    }

    /* ---- entries ---- */

    public static JsonObject nametag(UUID player, JsonArray lines) {
        JsonObject o = new JsonObject();
        // player must be non-null, since toString() is called on it.
        o.addProperty("player", player.toString());
        o.add("lines", lines);
        return o;
    }

    /** A hologram entry; coordinates are rounded to a hundredth. */
    public static JsonObject hologram(String id, double x, double y, double z, JsonArray lines,
                                      boolean throughWalls, boolean shadow, boolean background) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // round(x, 100) takes 12.3456 to 1234.56, Math.round gives 1235, so 12.35; addProperty
        // with a double always writes a decimal number, unlike coord().
        o.addProperty("x", round(x, 100));
        o.addProperty("y", round(y, 100));
        o.addProperty("z", round(z, 100));
        o.add("lines", lines);
        o.addProperty("through_walls", throughWalls);
        o.addProperty("shadow", shadow);
        o.addProperty("background", background);
        return o;
    }

    /** A countdown entry. {@code total} is raised to at least {@code ms}.
     *  Name and icon are only sent when present. */
    public static JsonObject cooldown(String id, long ms, long total, String name, String icon) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("ms", ms);
        // Raises total to ms when it is smaller: ms 5000 with total 3000 sends total 5000; ms
        // itself is not checked against COOLDOWN_MIN_MS or COOLDOWN_MAX_MS here.
        o.addProperty("total", Math.max(ms, total));
        if (name != null && !name.isBlank()) o.addProperty("name", name);
        // Unlike the name, the icon is left out only when null.
        if (icon != null) o.addProperty("icon", icon);
        return o;
    }

    /** One team mate. Position and colour are only sent when present;
     *  coordinates are rounded to a tenth, health values to halves. */
    public static JsonObject teammate(UUID player, String name, String color,
                                      Double x, Double y, Double z, double health, double maxHealth) {
        JsonObject o = new JsonObject();
        o.addProperty("player", player.toString());
        o.addProperty("name", name);
        if (color != null) o.addProperty("color", color);
        // Position is written only when all three parts are present; one missing part drops all
        // three.
        if (x != null && y != null && z != null) {
            o.addProperty("x", round(x, 10));
            o.addProperty("y", round(y, 10));
            o.addProperty("z", round(z, 10));
        }
        // Doubling, rounding and halving snaps to halves: 7.3 gives 14.6, rounded 15, so 7.5,
        // while 7.2 gives 14.4, rounded 14, so 7.0.
        o.addProperty("health", Math.round(health * 2) / 2.0);
        o.addProperty("max_health", Math.round(maxHealth * 2) / 2.0);
        return o;
    }

    /* ---- batching ---- */

    /**
     * Splits one state change into frames that fit {@link #ROOM}: removes
     * first, {@code clear} on the first frame only, and every item carried
     * once. An item larger than the budget alone is skipped.
     *
     * @return the frames in send order; empty when there is neither a change
     *         nor a clear to send
     */
    public static List<JsonObject> batches(String type, boolean clear, List<JsonObject> set, List<String> remove) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject cur = null;
        int used = 0;
        List<JsonElement> items = new ArrayList<>();
        // Removes go first in the combined list, so the index compared with removes later tells
        // which array each item joins.
        if (remove != null) for (String r : remove) items.add(new JsonPrimitive(r));
        int removes = items.size();
        if (set != null) items.addAll(set);
        for (int i = 0; i < items.size(); i++) {
            JsonElement e = items.get(i);
            // The extra byte covers the comma that separates items in the array.
            int len = e.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            // An item that could never fit is dropped on its own while the rest are still sent.
            if (len > ROOM) continue;
            // A new frame opens when none exists yet or the item would overflow: with items of
            // 10,000 and 6,000 bytes, 10,001 plus 6,001 is 16,002, above 15,744, so the second
            // item starts frame two.
            if (cur == null || used + len > ROOM) {
                // clear is set only while out is still empty, so only the first frame clears state
                // before its removes and sets apply.
                cur = frame(type, clear && out.isEmpty());
                out.add(cur);
                used = 0;
            }
            String key = i < removes ? "remove" : "set";
            // One frame may carry both arrays when the last removes and the first sets fall into
            // it.
            if (!cur.has(key)) cur.add(key, new JsonArray());
            cur.getAsJsonArray(key).add(e);
            used += len;
        }
        // A clear with nothing to pack, or with every item too large, still goes out as a lone
        // clear frame; without clear, no change gives an empty list.
        if (out.isEmpty() && clear) out.add(frame(type, true));
        return out;
    }

    private static JsonObject frame(String type, boolean clear) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        // The "clear" key is present only when true, never written as false.
        if (clear) m.addProperty("clear", true);
        return m;
    }

    /** Whether {@code s} is a valid frame type word. */
    public static boolean type(String s) {
        // Checks the word's form only; it does not require one of TYPES.
        return s != null && TYPE.matcher(s).matches();
    }

    /** Pass-through fields of one entry, copied from {@code in} up to the
     *  caps. Keys in {@code own}, invalid keys and null values are skipped. */
    public static JsonObject extras(JsonObject in, Set<String> own) {
        JsonObject out = new JsonObject();
        if (in == null) return out;
        int bytes = 0;
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            // The key cap is checked before adding, so at most EXTRA_KEYS fields are copied; keys
            // come in the input object's own order.
            if (out.size() >= EXTRA_KEYS || !KEY.matcher(k).matches()
                    || own.contains(k) || v == null || v.isJsonNull()) continue;
            // The key counts characters and the value counts UTF-8 bytes, plus 4 for quotes and
            // colon: key "tint" with value "#ff0000" serialises to 9 bytes, so 4 + 9 + 4 = 17.
            int len = k.length() + v.toString().getBytes(StandardCharsets.UTF_8).length + 4;
            // A field that would overflow is skipped, yet later smaller fields may still fit.
            if (bytes + len > EXTRA_BYTES) continue;
            bytes += len;
            // deepCopy keeps the result from sharing elements with the input.
            out.add(k, v.deepCopy());
        }
        return out;
    }

    /** Copies {@link #extras} onto a finished entry without overwriting its
     *  existing fields. */
    public static JsonObject with(JsonObject entry, JsonObject extra) {
        // Fields already on the entry win; the entry is changed in place and returned, so it must
        // be non-null.
        if (extra != null) for (Map.Entry<String, JsonElement> e : extra.entrySet())
            if (!entry.has(e.getKey())) entry.add(e.getKey(), e.getValue().deepCopy());
        return entry;
    }

    /* ---- data publish ---- */

    /**
     * Tree of plain shapes (maps, lists, arrays, scalars) into a JsonElement,
     * cut off below depth 8.
     */
    public static JsonElement tree(Object o) { return tree(o, 0); }

    private static JsonElement tree(Object o, int depth) {
        // The root is depth 0, so any value nested below depth 8 becomes JSON null instead of
        // being expanded.
        if (o == null || depth > 8) return JsonNull.INSTANCE;
        // A JsonElement is copied whole, without the depth cut-off applied to its contents.
        if (o instanceof JsonElement j) return j.deepCopy();
        if (o instanceof Boolean b) return new JsonPrimitive(b);
        if (o instanceof Number n) return new JsonPrimitive(n);
        if (o instanceof CharSequence || o instanceof Character) return new JsonPrimitive(o.toString());
        // Enums travel by lowercased constant name, so a constant named RED becomes "red".
        if (o instanceof Enum<?> e) return new JsonPrimitive(e.name().toLowerCase(Locale.ROOT));
        if (o instanceof Map<?, ?> m) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<?, ?> entry : m.entrySet())
                if (entry.getKey() != null) obj.add(String.valueOf(entry.getKey()), tree(entry.getValue(), depth + 1));
            return obj;
        }
        if (o instanceof Iterable<?> it) {
            JsonArray a = new JsonArray();
            for (Object x : it) a.add(tree(x, depth + 1));
            return a;
        }
        // Primitive and object arrays are both read through reflection, one element at a time.
        if (o.getClass().isArray()) {
            JsonArray a = new JsonArray();
            for (int i = 0, n = Array.getLength(o); i < n; i++)
                a.add(tree(Array.get(o, i), depth + 1));
            return a;
        }
        // Anything else falls back to its toString() text.
        return new JsonPrimitive(o.toString());
    }

    /** Inverse of {@link #tree}: a JsonElement into plain Java shapes (maps,
     *  lists, scalars); whole numbers become longs. */
    public static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Whole values under 1e15 in magnitude become longs: 3.0 gives 3L, while 2.5 and
                // 1e16 stay doubles.
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : d;
            }
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) out.add(plain(x));
            return out;
        }
        // A LinkedHashMap keeps the JSON key order.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            out.put(x.getKey(), plain(x.getValue()));
        return out;
    }

    /** Filled template text back to a typed value: booleans first, then
     *  integers of up to 15 digits, then decimals (up to 15 integer digits,
     *  1-10 fraction digits), then embedded JSON, else the plain string. */
    public static JsonElement parseValue(String v) {
        // Case is ignored, so "TRUE" also becomes a boolean; v must be non-null.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
            return new JsonPrimitive(Boolean.parseBoolean(v));
        // The 15-digit cap keeps the value inside long range; leading zeros are lost, "007"
        // becomes 7.
        if (v.matches("-?\\d{1,15}"))
            return new JsonPrimitive(Long.parseLong(v));
        // The integer part may be empty, so "-.5" reads as -0.5, while "1e5" matches neither
        // number form and stays text.
        if (v.matches("-?\\d{0,15}\\.\\d{1,10}"))
            return new JsonPrimitive(Double.parseDouble(v));
        // Only text wrapped in matching braces or brackets is tried; "{bad" stays text at once and
        // "{bad}" stays text once parsing throws.
        if ((v.startsWith("{") && v.endsWith("}")) || (v.startsWith("[") && v.endsWith("]")))
            try {
                return JsonParser.parseString(v);
            } catch (RuntimeException ignored) {
            }
        return new JsonPrimitive(v);
    }

    /** Coordinate rounded to a hundredth, as an integral JSON number whenever
     *  the value is whole. */
    public static JsonPrimitive coord(double v) {
        double r = Math.round(v * 100) / 100.0;
        // 3.999 gives 399.9, rounded 400, so 4.0, sent as the integral 4; 1.234 gives 1.23 and
        // stays decimal.
        return r == Math.rint(r) && Math.abs(r) < 1e15
                ? new JsonPrimitive((long) r) : new JsonPrimitive(r);
    }

    /* ---- placeholders ---- */

    private static final Set<String> FALSY = Set.of(
            "false", "no", "0", "off", "none", "null", "-", "n/a", "nan");

    /**
     * Text to a condition verdict: false / no / 0 / off / none / null / "-" /
     * n/a / nan are false; blank is false.
     */
    public static boolean truthy(String filled) {
        if (filled == null) return false;
        // Only the listed words count as false, so "0.0" is true.
        String t = Legacy.plain(filled).trim().toLowerCase(Locale.ROOT);
        return !t.isEmpty() && !FALSY.contains(t);
    }

    /**
     * Matches a percent-delimited token with no space or '%' inside; one still present after
     * filling marks the operand as unfilled.
     */
    private static final Pattern UNREAD = Pattern.compile("%[^%\\s]+%");
    /**
     * Operators need a single space on each side; the first entry of this list found anywhere wins
     * over the leftmost one, so "a > b >= c" splits at " >= " into "a > b" and "c".
     */
    private static final String[] OPS = {" >= ", " <= ", " == ", " != ", " > ", " < "};

    /**
     * Evaluates a condition expression: two operands compared numerically when
     * both read as numbers (else as strings, case-insensitively, for
     * {@code ==} and {@code !=} only) under {@code == != > < >= <=}, or a single
     * operand checked with {@link #truthy}. An operand that still holds an
     * unfilled placeholder fails the condition.
     */
    public static boolean condition(String expr, UnaryOperator<String> fill) {
        if (expr == null || expr.isBlank()) return true; // empty condition = always show
        for (String op : OPS) {
            // Splits at the first occurrence of this operator; each side is filled on its own.
            int at = expr.indexOf(op);
            if (at < 0) continue;
            String a = side(expr.substring(0, at), fill);
            String b = side(expr.substring(at + op.length()), fill);
            if (a == null || b == null) return false; // unfilled placeholder
            // "%level% >= 10" filled to "12" compares 12.0 with 10.0 and passes; "1,000" reads as
            // 1000.
            Double x = number(a), y = number(b);
            String operator = op.trim();
            if (x != null && y != null) {
                int c = Double.compare(x, y);
                return switch (operator) {
                    case "==" -> c == 0;
                    case "!=" -> c != 0;
                    case ">" -> c > 0;
                    case "<" -> c < 0;
                    case ">=" -> c >= 0;
                    default -> c <= 0;
                };
            }
            return switch (operator) {
                // "%rank% == VIP" filled to "vip" passes, because text compares ignore case.
                case "==" -> a.equalsIgnoreCase(b);
                case "!=" -> !a.equalsIgnoreCase(b);
                default -> false; // non-numeric ordering has no meaning
            };
        }
        String v = side(expr, fill); // no operator: plain truthiness
        return v != null && truthy(v);
    }

    /** One filled operand: styling stripped, trimmed - or null for an unfilled placeholder. */
    private static String side(String raw, UnaryOperator<String> fill) {
        // The unfilled check runs on the raw filled text, before styling codes are stripped.
        String f = fill.apply(raw.trim());
        return (f == null || UNREAD.matcher(f).find()) ? null : Legacy.plain(f).trim();
    }

    /** The operand as a number (commas ignored, up to 15 integer and 10
     *  fraction digits), or null when it is not one. */
    private static Double number(String s) {
        // Commas are removed anywhere, so "1,2,3" reads as 123; unlike parseValue, a digit is
        // required before the point, so "-.5" is not a number here.
        String t = s.replace(",", "");
        return t.matches("-?\\d{1,15}(\\.\\d{1,10})?") ? Double.valueOf(t) : null;
    }

    /** True if any string in the JSON tree contains a '%'. */
    public static boolean hasPlaceholders(JsonElement e) {
        if (e == null || e.isJsonNull()) return false;
        // Any single '%' counts, paired or not; object keys are never checked, only values.
        if (e.isJsonPrimitive())
            return e.getAsJsonPrimitive().isString() && e.getAsString().indexOf('%') >= 0;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (hasPlaceholders(x)) return true;
            return false;
        }
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            if (hasPlaceholders(x.getValue())) return true;
        return false;
    }

    /** Fills every string leaf of the tree through {@code fill}, keeping the
     *  structure; non-string values are copied unchanged. */
    public static JsonElement mapStrings(JsonElement e, UnaryOperator<String> fill) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonPrimitive()) {
            return e.getAsJsonPrimitive().isString()
                    ? new JsonPrimitive(String.valueOf(fill.apply(e.getAsString()))) : e.deepCopy();
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(mapStrings(x, fill));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            o.add(x.getKey(), mapStrings(x.getValue(), fill));
        return o;
    }

    /* ---- validation ---- */

    /** Non-empty ASCII id of at most {@code max} characters. */
    public static boolean id(String s, int max) {
        // The length is counted in UTF-16 units, and ID limits the characters to ASCII.
        return s != null && !s.isEmpty() && s.length() <= max && ID.matcher(s).matches();
    }

    /** An item id "namespace:path", "minecraft" being implied when no
     *  namespace is given. Lowercased and length-capped; anything else gives
     *  null. */
    public static String icon(String s) {
        if (s == null || s.isBlank()) return null;
        String t = s.trim().toLowerCase(Locale.ROOT);
        // "Diamond_Sword" becomes "minecraft:diamond_sword"; the 64 limit is checked after the
        // prefix, so it includes it.
        if (t.indexOf(':') < 0) t = "minecraft:" + t;
        // "a:b:c" gives null, since neither half of ICON may hold a ':'.
        return t.length() <= 64 && ICON.matcher(t).matches() ? t : null;
    }

    /** RGB hex to lowercase '#rrggbb'; anything else gives null. */
    public static String color(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (!HEX.matcher(t).matches()) return null;
        t = t.toLowerCase(Locale.ROOT);
        // "FF00AA" and "#FF00AA" both become "#ff00aa"; a three-digit form such as "#abc" gives
        // null.
        return t.startsWith("#") ? t : "#" + t;
    }

    private static double round(double v, int per) {
        // Math.round rounds halves up and returns a long, which is divided back down: per 10 takes
        // 1.26 to 12.6, rounded 13, so 1.3.
        return Math.round(v * per) / (double) per;
    }
}
