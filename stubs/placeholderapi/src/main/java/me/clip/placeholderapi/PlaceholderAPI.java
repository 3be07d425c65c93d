/*
 * Stand-in of PlaceholderAPI's entry point: %identifier_params% is filled by the registered
 * expansion of that identifier; unknown placeholders, and those it answers with null, stay as
 * they are. There are no built-in placeholders.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    /** Registered expansions by lower-case identifier. */
    static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    /** An identifier, an underscore, then the parameters. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Puts an expansion under its identifier, replacing one registered before. */
    public static boolean register(PlaceholderExpansion e) {
        String id = e.getIdentifier();
        if (id == null || id.isBlank()) return false;
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), e);
        return true;
    }
}
