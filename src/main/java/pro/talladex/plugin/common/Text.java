/*
 * Provides static string helpers: cutting island card title and text to whole words, cutting a
 * string to a number of characters, shortening YAML error messages, and splitting command lines
 * with double quotes. Lengths are counted in Unicode code points, so a character outside the basic
 * plane counts once and is never split.
 */
package pro.talladex.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String rules shared by the plugin adapters. */
public final class Text {

    private Text() {}

    /** The most words and characters an island card shows in its title and text. */
    public static final int TITLE_WORDS = 3;
    public static final int TITLE_CHARS = 20;
    public static final int TEXT_WORDS = 4;
    public static final int TEXT_CHARS = 28;

    /** Shortens a card's title and text to whole words that fit on an island. */
    public static String[] shorten(String title, String text) {
        // The title is limited to 3 words and 20 characters, the text to 4 words and 28.
        return new String[] {
            words(title, TITLE_WORDS, TITLE_CHARS),
            words(text, TEXT_WORDS, TEXT_CHARS)
        };
    }

    /** The first words of a line, within both a word count and a character count. */
    public static String words(String s, int maxWords, int maxChars) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        int n = 0;
        // Line breaks become spaces. Runs of spaces produce empty pieces, which are skipped, and
        // those count as no word.
        for (String w : s.replace('\n', ' ').replace('\r', ' ').trim().split(" ")) {
            if (w.isEmpty()) continue;
            // With 3 words and 20 characters, "Server restart in five minutes" stops at the word
            // limit as "Server restart in", which is 17 characters.
            if (n == maxWords) break;
            int wl = w.codePointCount(0, w.length());
            int len = out.isEmpty() ? wl : out.codePointCount(0, out.length()) + 1 + wl;
            if (len > maxChars) {
                // A single word longer than the limit gets cut rather than dropped
                if (out.isEmpty()) {
                    // Only the first word is ever cut. A later word that does not fit ends the
                    // output before it.
                    out.append(w, 0, w.offsetByCodePoints(0, Math.min(wl, maxChars)));
                }
                break;
            }
            if (!out.isEmpty()) out.append(' ');
            out.append(w);
            n++;
        }
        return out.toString();
    }

    /** A string cut to a character count. */
    public static String cut(String s, int max) {
        String t = s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
        // Returns the trimmed, single-line text whole when it fits, and otherwise its first max
        // code points.
        return t.codePointCount(0, t.length()) <= max
                ? t
                : t.substring(0, t.offsetByCodePoints(0, max));
    }

    /**
     * The first line of a YAML error message, with the last line number the message names
     * appended when the first line does not already contain it.
     */
    public static String yamlError(String message) {
        String m = message == null ? "unknown error" : message.strip();
        String first = m.lines().findFirst().orElse(m);
        Matcher line = Pattern.compile("line (\\d+)").matcher(m);
        int last = -1;
        while (line.find()) last = Integer.parseInt(line.group(1));
        return last > 0 && !first.contains("line " + last) ? first + " (line " + last + ")" : first;
    }

    /**
     * Splits a command line into tokens. A double quote keeps spaces, so a title of more than
     * one word stays one token.
     */
    public static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Quote characters switch quoting on and off and are never kept. So "a b"c becomes
                // the single token a bc.
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                // A quoted empty string "" still yields an empty token because any is set.
                // Repeated unquoted spaces yield none.
                if (any || cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        // Adds the last token, which has no space after it. An unclosed quote keeps everything to
        // the end in that token.
        if (any || cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
