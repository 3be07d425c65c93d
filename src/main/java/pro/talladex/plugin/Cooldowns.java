/*
 * Keeps each player's running cooldowns in their session and sends them to Nova as cooldown
 * messages. set and remove change session.cooldowns and call dirty, which notes the id and flushes
 * at once only when takeCooldownToken succeeds; otherwise drain sends what has piled up once a
 * token is free. hello replaces the whole list and drops pending notes. Every use of
 * cooldownsDirty is synchronized on that set.
 */
package pro.talladex.plugin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Legacy;

// Cooldowns shown by Nova for each player. Changes are noted and sent in chunks as the session's
// tokens allow; a player who connects gets the whole list with the remaining times at once.
final class Cooldowns {
    // An active cooldown: when it ends, its total length, an optional name and icon, and extra
    // properties that go to the wire as they are.
    record Cd(String id, long end, long total, String name, String icon, JsonObject extra) {
        JsonObject entry(long now) {
            // The time left is computed when the entry is sent, so an end 10,000 ms after now goes
            // out as 10000 ms, together with the total.
            return Draw.with(Draw.cooldown(id, end - now, total, name, icon), extra);
        }
    }

    // The entry's own keys, which extra properties may not override.
    static final Set<String> OWN = Set.of("id", "ms", "total", "name", "icon");
    // A set whose end differs by less than this from the current one, with the same name, icon and
    // extras, changes nothing and sends nothing.
    private static final long SAME_MS = 250;

    private Cooldowns() {
    }

    // A cooldown for a player; false when it is not shown. ms from 100 ms up to one day, optional
    // name, icon and extra properties.
    static boolean set(TallaDexPlugin plugin, Player p, String id, String name, long ms, String icon, JsonObject extra) {
        Session s = plugin.session(p);
        // ms must lie between 100 and 86,400,000 (one day); a bad id or a player without the
        // channel also gives false.
        if (s == null || !s.channel || !Draw.id(id, 32) || ms < Draw.COOLDOWN_MIN_MS || ms > Draw.COOLDOWN_MAX_MS) return false;
        // Ended cooldowns are dropped first, so they don't count against the limit of 8.
        long now = System.currentTimeMillis();
        s.cooldowns.values().removeIf(cd -> cd.end() <= now);
        // Replacing an id that is already running is allowed at the limit.
        if (!s.cooldowns.containsKey(id) && s.cooldowns.size() >= Draw.COOLDOWNS_AT_ONCE) {
            plugin.events().warnOnce("cd", "Nova shows up to 8 cooldowns at once per player: \""
                + id + "\" for " + p.getName() + " is not shown");
            return false;
        }
        // Color codes are stripped, and the name is cut to 24 code points, so a character outside
        // the BMP is never split in half.
        String shown = name == null ? null : Legacy.plain(name).trim();
        if (shown != null && shown.codePointCount(0, shown.length()) > Draw.COOLDOWN_NAME_CHARS)
            shown = shown.substring(0, shown.offsetByCodePoints(0, Draw.COOLDOWN_NAME_CHARS)).trim();
        Cd c = new Cd(id, now + ms, ms, shown == null || shown.isEmpty() ? null : shown,
            Draw.icon(icon), Draw.extras(extra, OWN));
        Cd before = s.cooldowns.put(id, c);
        // For example, setting the same 5000 ms cooldown 100 ms after the last one moves the end
        // by 100 ms, which is below 250, so the old one is kept.
        if (before != null
            && Math.abs(before.end() - c.end()) < SAME_MS
            && Objects.equals(before.name(), c.name())
            && Objects.equals(before.icon(), c.icon())
            && before.extra().equals(c.extra())) {
            // Practically the same: the old one stays and nothing is sent.
            s.cooldowns.put(id, before);
            return true;
        }
        dirty(plugin, p, s, id);
        return true;
    }

    static boolean remove(TallaDexPlugin plugin, Player p, String id) {
        Session s = plugin.session(p);
        if (s == null || !s.channel || id == null || id.isBlank()) return false;
        // "*" removes all of them at once with one clearing message.
        if (id.equals("*")) {
            s.cooldowns.clear();
            synchronized (s.cooldownsDirty) {
                s.cooldownsDirty.clear();
            }
            // The clearing message goes out directly, without spending a token, and only to a Nova
            // that draws cooldowns.
            if (s.draws("cooldowns")) send(plugin, p,
                Draw.batches("cooldowns", true, null, null));
            return true;
        }
        if (s.cooldowns.remove(id) == null) return false;
        dirty(plugin, p, s, id);
        return true;
    }

    // After the connection: sends the whole list of running cooldowns at once, with the remaining
    // times, replacing whatever Nova had.
    static void hello(TallaDexPlugin plugin, Player p, Session s) {
        if (!s.draws("cooldowns")) return;
        long now = System.currentTimeMillis();
        // Cooldowns with less than 100 ms left are dropped, the same limit flush uses.
        s.cooldowns.values().removeIf(cd -> cd.end() - now < 100);
        List<JsonObject> set = new ArrayList<>();
        for (Cd c : s.cooldowns.values()) set.add(c.entry(now));
        synchronized (s.cooldownsDirty) {
            // The full list covers every pending change, so the notes are dropped.
            s.cooldownsDirty.clear();
            // The full list spends a token like any other chunk.
            s.takeCooldownToken();
        }
        send(plugin, p, Draw.batches("cooldowns", true, set, null));
    }

    // Notes a changed cooldown and sends what is noted when a token is free.
    private static void dirty(TallaDexPlugin plugin, Player p, Session s, String id) {
        // Nothing is noted for a player whose Nova doesn't draw cooldowns.
        if (!s.draws("cooldowns")) return;
        synchronized (s.cooldownsDirty) {
            s.cooldownsDirty.add(id);
            // Without a token, the id stays noted until drain sends it.
            if (s.takeCooldownToken()) flush(plugin, p, s);
        }
    }

    // Sends what is still noted once a token is free again.
    static void drain(TallaDexPlugin plugin, Player p, Session s) {
        synchronized (s.cooldownsDirty) {
            if (!s.cooldownsDirty.isEmpty() && s.takeCooldownToken()) flush(plugin, p, s);
        }
    }

    // The noted changes as one chunk: set what still runs for at least 100 ms, remove the rest.
    private static void flush(TallaDexPlugin plugin, Player p, Session s) {
        long now = System.currentTimeMillis();
        List<JsonObject> set = new ArrayList<>();
        List<String> remove = new ArrayList<>();
        // Callers hold the lock on cooldownsDirty, so this loop and the clear below see the same
        // set.
        for (String id : s.cooldownsDirty) {
            Cd c = s.cooldowns.get(id);
            // An id that was removed or is about to end is sent as a remove.
            if (c == null || c.end() - now < 100) remove.add(id);
            else set.add(c.entry(now));
        }
        s.cooldownsDirty.clear();
        send(plugin, p, Draw.batches("cooldowns", false, set, remove));
    }

    private static void send(TallaDexPlugin plugin, Player p, List<JsonObject> messages) {
        for (JsonObject m : messages) Wire.send(plugin, p, m);
    }
}
