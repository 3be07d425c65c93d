/*
 * Callers never reach PlaceholderAPI classes directly: set checks the flag and the cheap cases,
 * then goes through the nested Hook, and any failure, including a missing class, falls back to the
 * raw line.
 */
package pro.talladex.plugin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** Fills in PlaceholderAPI placeholders. The API is only reached through {@link Hook}, and only while {@link #on} is set. */
final class Papi {

    static volatile boolean on;

    private Papi() {}

    /** {@code line} with its placeholders filled in for {@code p}, or {@code line} as it is if there is nothing to fill it in with. Never throws. */
    static String set(Player p, String line) {
        // A line without '%' has no placeholder, so the lookup is skipped.
        if (!on || p == null || line == null || line.indexOf('%') < 0) return line;
        try {
            return Hook.set(p, line);
        } catch (Throwable t) {
            return line;
        }
    }

    private static final class Hook {
        static String set(Player p, String line) {
            return PlaceholderAPI.setPlaceholders(p, line);
        }
    }
}
