/*
 * Builds JSON messages for island cards, event notices and map markers, and delivers them to one
 * player's client mod over the talladex:api plugin channel. Every public per-player builder
 * first calls ready, which gives up unless the plugin runs and the player's session has joined the
 * channel. The builder then shapes and clamps the fields and hands the message either straight to
 * send or to a per-session queue. Cards and markers go through eventCard or pace, which spend
 * session tokens and coalesce by id, and drain later flushes what waited. send drops anything over
 * the byte limit and passes delivery to Sched.player, which runs a final online and channel check.
 */
package pro.talladex.plugin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pro.talladex.plugin.common.Messages;
import pro.talladex.plugin.common.Text;

/** Sends messages to the player's Nova mod. */
public final class Wire {

    // A message that would not fit is not sent at all.
    private static final int MAX_BYTES = 16_000;

    // Word and character limits for card titles and texts.
    public static final int TITLE_WORDS = 3, TITLE_CHARS = 20;
    public static final int TEXT_WORDS = 4, TEXT_CHARS = 28;

    private Wire() {}

    /**
     * The JSON is measured as UTF-8 bytes, so multi-byte characters count more than their string
     * length. The check runs once here, before scheduling, so an oversize message never reaches
     * the player's thread.
     */
    static void send(Plugin plugin, Player p, JsonObject m) {
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        if (b.length > MAX_BYTES) {
            plugin.getLogger().warning("Message to " + p.getName() + " is too long (" + b.length + " bytes), not sent");
            return;
        }
        // Re-checked on the player's own thread before sending.
        Sched.player(plugin, p, () -> {
            // The player may have left or dropped the channel between scheduling and running, so
            // both are tested again just before the bytes go out. A failed test drops the message
            // silently.
            if (!p.isOnline() || !p.getListeningPluginChannels().contains("talladex:api")) return;
            p.sendPluginMessage(plugin, "talladex:api", b);
        });
    }

    /** The running plugin, if the player's mod has joined the channel. */
    private static TallaDexPlugin ready(Player p) {
        TallaDexPlugin plugin = TallaDexPlugin.get();
        // A null result means no message is built; every per-player builder treats it as failure
        // and returns false.
        if (plugin == null || p == null) return null;
        Session s = plugin.session(p);
        if (s == null || !s.channel) return null;   // the mod yet to join, or not installed
        return plugin;
    }

    /** Shortens card title and text to what the island shows. */
    public static String[] shorten(String title, String text) {
        return Text.shorten(title, text);
    }

    public static String words(String s, int maxWords, int maxChars) {
        return Text.words(s, maxWords, maxChars);
    }

    // Warn once per distinct shortened text: a repeat offender must not
    // flood the log, but each new phrasing should explain itself.
    private static final java.util.Set<String> warned = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static void warnShortened(Plugin plugin, String was, String now) {
        // Skips unchanged text, text already logged, and everything once the set holds more than
        // 64 entries, so at most 65 distinct texts are ever logged. add comes last, so a full set
        // never grows further.
        if (was.equals(now) || warned.size() > 64 || !warned.add(was)) return;
        plugin.getLogger().info("Island cards show a few words: \"" + was + "\" is sent as \"" + now + "\"");
    }

    /** Show a card on the island. Nothing is sent if the player's mod is
     *  not connected. */
    public static boolean notify(Player p, String title, String text, String kind, int seconds, String icon) {
        return notify(p, title, text, kind, seconds, icon, null);
    }

    /** Keys set by the message builders themselves. */
    static final java.util.Set<String> NOTIFY_KEYS = java.util.Set.of(
        "type", "source", "title", "text", "kind", "seconds", "icon");
    static final java.util.Set<String> EVENT_KEYS = java.util.Set.of(
        "type", "source", "name", "state", "seconds", "x", "y", "z", "kind");

    public static boolean notify(Player p, String title, String text, String kind, int seconds, String icon,
                                 JsonObject extra) {
        TallaDexPlugin plugin = ready(p);
        // A null or blank title sends nothing; a null text is allowed and treated as empty below.
        if (plugin == null || title == null || title.isBlank()) return false;
        // Log how the card is shortened.
        String[] shortened = shorten(title, text == null ? "" : text);
        warnShortened(plugin, (title + " | " + (text == null ? "" : text)).trim(),
                                (shortened[0] + " | " + shortened[1]).trim());

        // A null from the builder is reported as false, the same as a player without the mod.
        JsonObject m = Messages.notify("server", title, text, kind, seconds, icon);
        if (m == null) return false;
        pro.talladex.plugin.common.Draw.with(m, pro.talladex.plugin.common.Draw.extras(extra, NOTIFY_KEYS));
        send(plugin, p, m);
        return true;
    }
    public static boolean event(Player p, String name, String state, int seconds, World w, Double x, Double y, Double z) {
        return event(p, name, state, seconds, w, x, y, z, null);
    }

    public static boolean event(Player p, String name, String state, int seconds, World w, Double x, Double y, Double z, JsonObject extra) {
        TallaDexPlugin plugin = ready(p);
        // A null from Events.state means the state is refused and nothing is sent.
        String st = Events.state(state);
        if (plugin == null || st == null) return false;

        // The card is built without coordinates; the position, if any, is used only for the marker
        // placed further down.
        JsonObject m = Messages.event("server", name, st, seconds, null, null, null);
        if (m == null) return false;
        pro.talladex.plugin.common.Draw.with(m, pro.talladex.plugin.common.Draw.extras(extra, EVENT_KEYS));
        // The name as the card shows it.
        String shown = m.get("name").getAsString();
        warnShortened(plugin, name.trim(), shown);
        plugin.markEventSent();

        // Cards for the same event are coalesced, the last state wins.
        String id = Events.idOf(name);
        eventCard(plugin, p, id, m);
        // An ended event takes its marker away.
        Session s = plugin.session(p);
        if (st.equals("ended")) {
            // Only a marker recorded in eventMarkers is removed, so ending an event that never got
            // a marker sends no removal.
            if (s != null && s.eventMarkers.remove(id) != null) waypointRemove(p, "ev:" + id);
            return true;
        }
        // No marker is placed without a world and x and z, but y may be null. The lifetime
        // computed next caps at 86400. With seconds = 3600, soon gives 4200 and live gives 3600;
        // live with seconds = 0 gives 7200, and any other state gets 1800. The long addition stops
        // seconds near Integer.MAX_VALUE from wrapping negative before the cap.
        if (w == null || x == null || z == null) return true;

        // Marker lifetime in seconds, by state.
        int ttl = st.equals("soon") ? (int) Math.min(86_400, (long) seconds + 600)
                : st.equals("live") ? Math.min(86_400, seconds > 0 ? seconds : 7_200)
                : 1_800;
        // The spot search reports back through a callback. The marker is then sent through
        // Sched.player, where the player's current world and settings are read.
        plugin.events().place(w, x, y, z, r -> {
            Places.Spot spot = r.spot();
            if (spot == null) {
                plugin.getLogger().warning("Event \"" + shown + "\" for " + p.getName() + " has no marker: " + r.why());
                return;
            }
            Sched.player(plugin, p, () -> {
                String world = p.getWorld().getName();
                if (s == null) return;                     // no session for the player
                if (!world.equals(w.getName())) return;   // beyond this world the event is invisible
                if (plugin.rules().groupOff(world, s.extraOff, s.profiles, "waypoints")) return; // refused
                // Recorded only when waypoint accepts it, so a later ended state removes just the
                // markers that were sent or queued.
                if (waypoint(p, "ev:" + id, shown, spot.x(), spot.y(), spot.z(),
                        ttl, null, Events.iconFor(shown), null)) s.eventMarkers.put(id, world);
            });
        });
        return true;
    }

    public static boolean waypoint(Player p, String id, String name, int x, int y, int z, int seconds, String color, String icon) {
        return waypoint(p, id, name, x, y, z, seconds, color, icon, null);
    }

    public static boolean waypoint(Player p, String id, String name, int x, int y, int z, int seconds, String color, String icon, JsonObject extra) {
        TallaDexPlugin plugin = ready(p);
        if (plugin == null || id == null || id.isBlank() || name == null || name.isBlank()) return false;

        JsonObject m = new JsonObject();
        // Marker names are shortened like card titles.
        String n = words(name, TITLE_WORDS, TITLE_CHARS);
        warnShortened(plugin, name.trim(), n);
        m.addProperty("type", "waypoint");
        // Ids longer than 32 code points are cut, and the cut id is also the queue key handed to
        // pace below.
        m.addProperty("id", cut(id, 32));
        m.addProperty("name", n);
        m.addProperty("x", x);
        m.addProperty("y", y);
        m.addProperty("z", z);
        // The lifetime is clamped to 10 through 86400 seconds: 0 becomes 10, and 100000 becomes
        // 86400.
        m.addProperty("seconds", Math.max(10, Math.min(86_400, seconds)));
        // Only six hex digits, with or without a leading #, are accepted, and they are stored with
        // the #. "ff8800" becomes "#ff8800", while "red" or a three-digit form is left out.
        if (color != null && color.matches("#?[0-9a-fA-F]{6}"))
            m.addProperty("color", color.startsWith("#") ? color : "#" + color);
        if (icon != null && !icon.isBlank()) m.addProperty("icon", icon);
        pro.talladex.plugin.common.Draw.with(m,
            pro.talladex.plugin.common.Draw.extras(extra, Rules.WAYPOINT_KEYS));
        // Returns true even when pace queues or drops the marker.
        pace(plugin, p, plugin.session(p), m.get("id").getAsString(), m);
        return true;
    }

    /** Sends a marker now if nothing is queued and a token is free;
     *  otherwise queues it, the newest value per id winning. A marker is
     *  never both sent and queued. */
    private static void pace(TallaDexPlugin plugin, Player p, Session s, String id, JsonObject m) {
        // Without a session the marker is dropped, though waypoint still reports true.
        if (s == null) return;
        synchronized (s.markerQueue) {
            // Removing the old entry first keeps one value per id. If that was the only entry, the
            // queue becomes empty and the new value may go out at once.
            s.markerQueue.remove(id);
            // The emptiness test runs before a token is taken, so no token is spent while older
            // markers wait and they stay ahead of new ones. When 64 other markers are queued, the
            // new one is dropped.
            if (s.markerQueue.isEmpty() && s.takeMarkerToken()) send(plugin, p, m);
            else if (s.markerQueue.size() < 64) s.markerQueue.put(id, m);
        }
    }

    /**
     * Works like pace but uses the card tokens and a queue of 16, keyed by event id, so a newer
     * state replaces one still waiting.
     */
    static void eventCard(TallaDexPlugin plugin, Player p, String id, JsonObject m) {
        Session s = plugin.session(p);
        if (s == null) return;
        synchronized (s.cardQueue) {
            s.cardQueue.remove(id);
            if (s.cardQueue.isEmpty() && s.takeCardToken()) send(plugin, p, m);
            else if (s.cardQueue.size() < 16) s.cardQueue.put(id, m);
        }
    }

    /** Sends queued cards and markers while tokens last. */
    static void drain(TallaDexPlugin plugin, Player p, Session s) {
        // Cards are flushed before markers. Each queue stops at its first missing token and keeps
        // the rest for a later drain, and an entry is removed only after send has taken it.
        synchronized (s.cardQueue) {
            java.util.Iterator<JsonObject> it = s.cardQueue.values().iterator();
            while (it.hasNext() && s.takeCardToken()) {
                send(plugin, p, it.next());
                it.remove();
            }
        }
        synchronized (s.markerQueue) {
            java.util.Iterator<JsonObject> it = s.markerQueue.values().iterator();
            while (it.hasNext() && s.takeMarkerToken()) {
                send(plugin, p, it.next());
                it.remove();
            }
        }
    }

    /** Starts, updates or ends a server-wide event. */
    public static boolean serverEvent(String id, String name, String state, int seconds, Location where, String source) {
        return serverEvent(id, name, state, seconds, where, source, null);
    }

    public static boolean serverEvent(String id, String name, String state, int seconds, Location where, String source, JsonObject extra) {
        // Not tied to one player, so ready is not used; only a running plugin is needed.
        TallaDexPlugin plugin = TallaDexPlugin.get();
        if (plugin == null) return false;
        if ("ended".equals(Events.state(state))) {
            // Ending needs no position; the event is found by the key built from id and name.
            plugin.events().end(Events.key(id, name), name, null);
            return true;
        }
        // A location without a world yields no coordinates at all, so the event is stored without
        // a place.
        World w = where == null ? null : where.getWorld();
        return plugin.events().put(id, name, state, seconds, w,
            w == null ? null : where.getX(), w == null ? null : where.getY(), w == null ? null : where.getZ(),
            source, null, null, pro.talladex.plugin.common.Draw.extras(extra, EVENT_KEYS));
    }

    /** A waypoint whose spot is checked first; nothing is sent if no spot
     *  is found. */
    public static boolean checkedWaypoint(Player p, String id, String name, Location at, int seconds, String color) {
        return checkedWaypoint(p, id, name, at, seconds, color, null);
    }

    public static boolean checkedWaypoint(Player p, String id, String name, Location at, int seconds, String color, JsonObject extra) {
        TallaDexPlugin plugin = ready(p);
        if (plugin == null || id == null || id.isBlank() || name == null || name.isBlank()) return false;
        // at must not be null. Returns true as soon as the search starts; a missing spot is only
        // logged, and waypoint in the callback checks the player again.
        plugin.events().place(at.getWorld(), at.getX(), at.getY(), at.getZ(), r -> {
            Places.Spot spot = r.spot();
            if (spot == null) {
                plugin.getLogger().warning("Marker \"" + name + "\" for " + p.getName() + " not sent: " + r.why());
                return;
            }
            waypoint(p, id, name, spot.x(), spot.y(), spot.z(), seconds, color, null, extra);
        });
        return true;
    }

    public static boolean waypointRemove(Player p, String id) {
        TallaDexPlugin plugin = ready(p);
        if (plugin == null || id == null || id.isBlank()) return false;
        JsonObject m = new JsonObject();
        // Cut the same way `waypoint` cuts its id, so a pending marker
        // under the same id is found in the queue.
        String key = cut(id, 32);
        m.addProperty("type", "waypoint_remove");
        m.addProperty("id", key);
        // Drop it from the queue too, so it is not sent after the removal.
        Session s = plugin.session(p);
        if (s != null) {
            synchronized (s.markerQueue) {
                // The id "*" clears every pending marker and forgets all event markers, so no
                // later ended state tries to remove them again.
                if (key.equals("*")) s.markerQueue.clear();
                else s.markerQueue.remove(key);
            }
            if (key.equals("*")) s.eventMarkers.clear();
        }
        // The removal skips the marker tokens and is sent at once. It is sent after the queue
        // purge, so a stale queued marker cannot follow it.
        send(plugin, p, m);
        return true;
    }

    /** A message of a type this plugin has no builder for, passed on to
     *  the mod as given.
     *
     *  Refused, and not sent, when the mod has not declared the type, the
     *  message is too big, or the player's rate is used up. */
    public static boolean raw(Player p, String type, JsonObject fields) {
        TallaDexPlugin plugin = ready(p);
        // The type must pass Draw.type and must not be in Draw.RESERVED.
        if (plugin == null || !pro.talladex.plugin.common.Draw.type(type)
                || pro.talladex.plugin.common.Draw.RESERVED.contains(type)) return false;
        Session s = plugin.session(p);
        if (s == null || !s.draws(type)) return false;   // not declared, not routed
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        // Fields are deep-copied, so later changes to the caller's object cannot alter this
        // message. A "type" field is skipped so it cannot replace the type set above.
        if (fields != null) for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : fields.entrySet())
            if (!e.getKey().equals("type")) m.add(e.getKey(), e.getValue().deepCopy());
        // Checked here as well as in send, so an oversize message fails before it spends a rate
        // token and the caller gets false.
        if (m.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            plugin.events().warnOnce("raw", "A " + type + " message for Nova is too long (16 KB at most), not sent");
            return false;
        }
        // A caller in a loop must not flood the channel.
        if (!s.takeRawToken()) {
            plugin.events().warnOnce("rawrate", "Messages for Nova come faster than 5 a second per player: some are not sent");
            return false;
        }
        send(plugin, p, m);
        return true;
    }

    static String cut(String s, int max) {
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks become spaces before trimming, and length is counted in code points, so a
        // surrogate pair is never split. A 40-code-point id keeps its first 32.
        return t.codePointCount(0, t.length()) <= max ? t : t.substring(0, t.offsetByCodePoints(0, max));
    }
}
