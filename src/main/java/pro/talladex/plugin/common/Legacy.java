/*
 * Converts legacy colour-code text into chat JSON. toJson walks the string once, keeping the
 * current colour and format flags and flushing a styled part whenever a code changes that state;
 * hexAt recognises the two RGB forms, isCode the single-letter codes, and flush writes one part.
 * plain reuses toJson and joins the part texts, so codes and control characters are stripped the
 * same way everywhere.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Converts legacy colour-code strings ('&' or '\u00a7' codes, plus the
 * {@code &#rrggbb} and {@code &x&r&r&g&g&b&b} hex forms) to chat JSON.
 */
public final class Legacy {
    private Legacy() {}

    /**
     * Indexed by the colour code's hex digit, so '0' picks the first name and 'f' the last; it has
     * the same 16 slots in the same order as HEX.
     */
    private static final String[] NAMES = {"black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua",
            "red", "light_purple", "yellow", "white"};
    /**
     * Indexed like NAMES by the code's hex digit; within this class only hex(char) reads it.
     */
    private static final String[] HEX = {"#000000", "#0000aa", "#00aa00", "#00aaaa",
            "#aa0000", "#aa00aa", "#ffaa00", "#aaaaaa",
            "#555555", "#5555ff", "#55ff55", "#55ffff",
            "#ff5555", "#ff55ff", "#ffff55", "#ffffff"};

    /** '#rrggbb' form of the colour code {@code code} (0-9, a-f), or null if it is no hex digit. */
    public static String hex(char code) {
        // Character.digit accepts both cases, so 'A' and 'a' give the same entry.
        int d = Character.digit(code, 16);
        return d < 0 ? null : HEX[d];
    }

    /** Legacy string to chat JSON, keeping at most {@code max} visible characters.
     *  Control characters are dropped. */
    public static JsonObject toJson(String line, int max) {
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        JsonArray extra = new JsonArray();
        String s = line == null ? "" : line;
        String color = null;
        boolean bold = false, italic = false, underlined = false, strike = false, magic = false;
        StringBuilder cur = new StringBuilder();
        // Counts kept code points; codes and dropped characters do not count toward max.
        int shown = 0;
        for (int i = 0; i < s.length() && shown < max; ) {
            char c = s.charAt(i);
            // A code sign as the last character has nothing after it and falls through as text.
            if ((c == '&' || c == '\u00a7') && i + 1 < s.length()) {
                char k = Character.toLowerCase(s.charAt(i + 1));
                String hex = hexAt(s, i);
                // The RGB forms are tried first, since '#' and 'x' are not code letters for
                // isCode.
                if (hex != null || isCode(k)) {
                    // The text so far is flushed with the old style before the new state applies:
                    // "&aHi &lthere" gives "Hi " in green, then "there" in green and bold.
                    flush(extra, cur, color, bold, italic, underlined, strike, magic);
                    if (hex != null) {
                        // RGB in the &#rrggbb or &x&r&r&g&g&b&b form; resets formatting like a colour code.
                        color = "#" + hex;
                        bold = italic = underlined = strike = magic = false;
                        // The &#rrggbb form spans 8 characters and the &x form 14.
                        i += k == 'x' ? 14 : 8;
                    } else {
                        // Past the colour digits only format letters k to o and the reset 'r'
                        // remain, as isCode allows.
                        if (k > '9' && (k < 'a' || k > 'f')) {
                            if (k == 'l') bold = true;
                            else if (k == 'o') italic = true;
                            else if (k == 'n') underlined = true;
                            else if (k == 'm') strike = true;
                            else if (k == 'k') magic = true;
                            else if (k == 'r') { color = null; bold = italic = underlined = strike = magic = false; }
                        } else {
                            // A colour code clears all format flags, while format codes add to
                            // them.
                            color = NAMES[Character.digit(k, 16)];
                            bold = italic = underlined = strike = magic = false;
                        }
                        i += 2;
                    }
                    continue;
                }
                // '&' not followed by a code stays text.
            }
            // Characters outside the BMP are two UTF-16 units: pass them through whole.
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Control characters and stray section signs are dropped.
            if (cp < 0x20 || cp == 0x7f || c == '\u00a7') continue;
            cur.appendCodePoint(cp);
            shown++;
        }
        // Flushes whatever is left once the loop ends or max is reached.
        flush(extra, cur, color, bold, italic, underlined, strike, magic);
        // With no visible text, "extra" is left out, which Draw.blank treats as a blank line.
        if (extra.size() > 0) root.add("extra", extra);
        return root;
    }

    /** Text only: goes through {@link #toJson},
     *  so decoding and control-character stripping live in one place. */
    public static String plain(String line) {
        // Integer.MAX_VALUE means nothing is cut for length; only the text of each part is kept.
        JsonObject o = toJson(line, Integer.MAX_VALUE);
        StringBuilder b = new StringBuilder();
        if (o.has("extra"))
            for (JsonElement e : o.getAsJsonArray("extra"))
                b.append(e.getAsJsonObject().get("text").getAsString());
        return b.toString();
    }

    /** Legacy colour and format code letters {@link #toJson} understands. */
    private static boolean isCode(char k) {
        // Called with the lowercased letter, so upper-case codes are accepted too.
        return (k >= '0' && k <= '9') || (k >= 'a' && k <= 'f') || (k >= 'k' && k <= 'o') || k == 'r';
    }

    /** Hex payload (lowercased, six digits) when {@code i} opens a {@code &#rrggbb}
     *  or {@code &x} code, else null. */
    private static String hexAt(String s, int i) {
        char k = i + 1 < s.length() ? Character.toLowerCase(s.charAt(i + 1)) : 0;
        // Needs six hex digits after "&#", so the text must reach i + 8.
        if (k == '#' && i + 8 <= s.length()) {
            String h = s.substring(i + 2, i + 8);
            return h.matches("[0-9a-fA-F]{6}") ? h.toLowerCase(Locale.ROOT) : null;
        }
        // Needs six pairs after "&x", each a '&' or '§' marker followed by a hex digit, and the
        // two marker kinds may mix: "&x&f&f&0&0&0&0" gives "ff0000".
        if (k == 'x' && i + 14 <= s.length()) {
            StringBuilder h = new StringBuilder();
            for (int j = i + 2; j < i + 14; j += 2) {
                char m = s.charAt(j), d = s.charAt(j + 1);
                if ((m != '&' && m != '\u00a7') || Character.digit(d, 16) < 0) return null;
                h.append(Character.toLowerCase(d));
            }
            return h.toString();
        }
        return null;
    }

    private static void flush(JsonArray extra, StringBuilder cur, String color,
                              boolean bold, boolean italic, boolean underlined,
                              boolean strike, boolean magic) {
        // An empty buffer writes nothing, so codes back to back never leave empty parts.
        if (cur.length() == 0) return;
        JsonObject part = new JsonObject();
        part.addProperty("text", cur.toString());
        // Only a colour that is set and flags that are true are written.
        if (color != null) part.addProperty("color", color);
        if (bold) part.addProperty("bold", true);
        if (italic) part.addProperty("italic", true);
        if (underlined) part.addProperty("underlined", true);
        if (strike) part.addProperty("strikethrough", true);
        if (magic) part.addProperty("obfuscated", true);
        extra.add(part);
        // The buffer is cleared for the next run of text.
        cur.setLength(0);
    }
}
