/*
 * Keeps a bounded table of server events reported by other code and mirrors it to players as cards
 * and waypoint markers. put() normalises the state word and key and clamps the seconds. It then
 * either ends the event or, when a world and x/z are given, checks the place on the region thread
 * before commit() stores it. commit() works out the expiry, decides whether a card is news, and
 * re-evaluates every online player's marker. Session fields (channel, eventMarkers) are read and
 * written here, and events expire only when upkeep() runs.
 */
package pro.talladex.plugin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Messages;
import pro.talladex.plugin.common.Text;

/**
 * Server events announced by other plugins. Each event has a state (announced, soon,
 * live, ended), a name, an optional place and an optional audience world. Events are
 * shown as cards to players with a channel and as map markers in the event's world.
 */
final class Events {

    /** The most events kept at once; further new ones are not shown. */
    static final int MAX_EVENTS = 16;

    /** The most event markers shown to one player. */
    static final int MAX_MARKERS = 8;

    /** Prefix of the card and waypoint ids of events. */
    static final String PREFIX = "ev:";

    /** How long an announced event is kept. */
    static final long ANNOUNCED_MS = 30 * 60_000L;

    /** How long a "soon" event is kept past its start. */
    static final long AFTER_START_MS = 10 * 60_000L;

    /** The default lifetime of a live event, and its upper bound. */
    static final long LIVE_MS = 2 * 60 * 60_000L;
    /**
     * Six hours, 21,600,000 ms; a live event given 86400 seconds is kept only this long.
     */
    static final long LIVE_MAX_MS = 6 * 60 * 60_000L;

    private final TallaDexPlugin plugin;

    /** One active event. */
    static final class Event {
        /**
         * source is the from argument of put and is what dropSource matches. audience is a world
         * name, or null for every world.
         */
        final String id, name, state, source, icon;
        final Places.Spot spot;
        /**
         * until is an absolute time in epoch milliseconds, set by commit.
         */
        final long until;
        final String audience;
        final String kind;
        final JsonObject extra;

        Event(String id, String name, String state, String source,
              Places.Spot spot, long until, String audience, String kind, JsonObject extra) {
            this.id = id;
            this.name = name;
            this.state = state;
            this.source = source;
            this.spot = spot;
            this.until = until;
            // The icon is worked out once here, from the kind if given, else from the name, and is
            // not changed later.
            this.icon = iconOf(kind, name);
            this.audience = audience;
            this.kind = kind;
            // extra is never null after construction, so card() and commit can pass it on without
            // checks.
            this.extra = extra == null ? new JsonObject() : extra;
        }
    }

    /** The active events by key. */
    private final Map<String, Event> events = new ConcurrentHashMap<>();

    /** When each event's card was last sent. */
    private final Map<String, Long> carded = new ConcurrentHashMap<>();

    /** Warnings already logged, so each is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    Events(TallaDexPlugin plugin) {
        this.plugin = plugin;
    }

    /** The canonical word of a state, null for unknown. */
    static String state(String raw) {
        if (raw == null) return null;
        // Input is trimmed and lower-cased first, so " Running " gives "live". Unknown words give
        // null, which put treats as a refusal.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "announced", "announce", "scheduled" -> "announced";
            case "soon", "starting", "starting_soon", "countdown" -> "soon";
            case "live", "active", "started", "start", "running" -> "live";
            case "ended", "end", "done", "over", "stopped", "stop", "finished" -> "ended";
            default -> null;
        };
    }

    /** The key of an event: the given id when not blank, otherwise one derived from the name. */
    static String key(String id, String name) {
        // Explicit ids are only trimmed, lower-cased and cut to 28 by Text.cut; unlike idOf, no
        // characters are replaced, so "Arena KOTH" becomes "arena koth" with its space.
        return id != null && !id.isBlank()
                ? Text.cut(id.trim().toLowerCase(Locale.ROOT), 28)
                : idOf(name);
    }

    static String idOf(String name) {
        // Runs of anything but a-z and 0-9 become one underscore, and edge underscores are
        // stripped. "Boss Fight! (Spawn)" gives "boss_fight_spawn_" and then "boss_fight_spawn". A
        // name with no letters or digits gives "event", so all such names share one key.
        String s = name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.isEmpty() ? "event" : s.substring(0, Math.min(s.length(), 28));
    }

    /** {@link #put(String, String, String, int, World, Double, Double, Double, String, String, String)} without a kind. */
    boolean put(String id, String name, String state, int seconds,
                World at, Double x, Double y, Double z, String from, String audience) {
        return put(id, name, state, seconds, at, x, y, z, from, audience, null);
    }

    /** {@link #put(String, String, String, int, World, Double, Double, Double, String, String, String, JsonObject)} without extra fields. */
    boolean put(String id, String name, String state, int seconds,
                World at, Double x, Double y, Double z, String from, String audience, String kind) {
        return put(id, name, state, seconds, at, x, y, z, from, audience, kind, null);
    }

    /**
     * Adds, updates or ends an event. Returns false when the name is blank or the
     * state is unknown. With a world and x/z the place is checked first; a place
     * without a spot logs a warning and the event is kept without a marker.
     */
    boolean put(String id, String name, String state, int seconds,
                World at, Double x, Double y, Double z, String from, String audience, String kind,
                JsonObject extra) {
        var s = state(state);
        // The name is checked before the key is derived, so a blank name never reaches idOf.
        if (name == null || name.isBlank() || s == null) return false;
        var key = key(id, name);
        // Both the warning text and the stored event use this shortened form from Text.words, not
        // the raw name.
        var shown = Text.words(name, Text.TITLE_WORDS, Text.TITLE_CHARS);
        // 90000 becomes 86400 and -5 becomes 0.
        int secondsClamped = Math.max(0, Math.min(86400, seconds));
        // An ended state skips the place check, and end() sends a card even for a key that is not
        // known.
        if (s.equals("ended")) {
            end(key, shown, audience);
            return true;
        }
        // y may be null; only world, x and z are needed for a check. Without them the spot passed
        // is null, and commit keeps any earlier spot.
        if (at == null || x == null || z == null) {
            commit(key, shown, s, secondsClamped, null, from, audience, kind, extra);
            return true;
        }
        // commit runs inside the callback, so the event is stored only after the place check
        // reports back.
        place(at, x, y, z, r -> {
            // A result without a spot still commits the event, where commit falls back to the
            // earlier spot if there is one.
            if (r.spot() == null)
                warnOnce(key, "Event \"" + shown + "\" has no marker: " + r.why()
                        + " (" + at.getName() + " " + Math.round(x) + (y == null ? "" : " " + Math.round(y)) + " " + Math.round(z) + ")");
            commit(key, shown, s, secondsClamped, r.spot(), from, audience, kind, extra);
        });
        return true;
    }

    /** A cached place check and when it was made. */
    private record Checked(Places.Result result, long at) {}
    private final Map<String, Checked> places = new ConcurrentHashMap<>();

    /**
     * As {@link #place}, with results cached for five minutes per block position
     * (or per column when y is null). The cache is cleared when it grows past 512 entries.
     */
    void placeCached(World at, double x, Double y, double z,
                     Consumer<Places.Result> then) {
        // Coordinates are floored to whole blocks. x 10.7, no y and z -3.2 give "uid|10|g|-4", so
        // every y in that column shares one entry.
        String key = at.getUID() + "|" + (long) Math.floor(x) + "|"
                + (y == null ? "g" : String.valueOf((long) Math.floor(y))) + "|" + (long) Math.floor(z);
        var c = places.get(key);
        // A stale entry is not removed here; the fresh result overwrites it.
        if (c != null && System.currentTimeMillis() - c.at() < 300_000L) {
            then.accept(c.result());
            return;
        }
        place(at, x, y, z, r -> {
            // The size check comes before the put, so the map holds at most 513 entries, and
            // clearing drops every cached result at once.
            if (places.size() > 512) places.clear();
            places.put(key, new Checked(r, System.currentTimeMillis()));
            then.accept(r);
        });
    }

    /** Clears the place cache and the logged warnings. */
    void forgetPlaces() {
        places.clear();
        warned.clear();
    }

    /** Checks a place on its region thread. */
    void place(World at, double x, Double y, double z,
               Consumer<Places.Result> then) {
        // The 64 is used only for the Location passed to the scheduler; Places.check still gets
        // the original null y.
        var spot = new Location(at, x, y == null ? 64 : y, z);
        Sched.region(plugin, spot, () -> then.accept(Places.check(at, x, y, z)), 0L);
    }

    private void commit(String key, String name, String state, int seconds,
                        Places.Spot spot, String from, String audience, String kind, JsonObject extra) {
        long now = System.currentTimeMillis();
        // A soon event with 120 seconds lasts 120,000 + 600,000 ms, or 12 minutes. A live one with
        // 0 seconds lasts 2 hours, and with 86400 it is capped at 6. Any other state ignores
        // seconds and gets 30 minutes.
        long until = switch (state) {
            case "soon" -> now + seconds * 1000L + AFTER_START_MS;
            case "live" -> now + (seconds > 0
                    ? Math.min(seconds * 1000L, LIVE_MAX_MS)
                    : LIVE_MS);
            default -> now + ANNOUNCED_MS;
        };
        var before = events.get(key);
        // Only new keys are refused when full, so existing events can still be updated. The
        // warning's text holds the name, so each refused name is logged once.
        if (before == null && events.size() >= MAX_EVENTS) {
            warnOnce("max", "More than " + MAX_EVENTS + " events at once: \"" + name + "\" is not shown");
            return;
        }
        if (spot == null && before != null) spot = before.spot; // keep the earlier place when none is given
        var event = new Event(key, name, state, from, spot, until, audience, kind,
                extra != null ? extra : before != null ? before.extra : null);
        events.put(key, event);
        // A card goes out for a new event, a new state or name, or a "soon" restated after a minute.
        var last = carded.get(key);
        // && binds tighter than ||, so the last clause is: soon, and an earlier card sent at least
        // 60 s ago. A soon event restated after 30 s sends no card; after 90 s it sends one.
        boolean news = before == null || !before.state.equals(state) || !before.name.equals(name)
                || state.equals("soon")
                && last != null && now - last >= 60_000L;
        if (news) {
            carded.put(key, now);
            card(key, name, state, seconds, audience, kind, event.extra);
        }
        // Markers are re-evaluated for everyone on every commit, card or not, so a moved spot or
        // new expiry reaches clients.
        Sched.global(plugin, () -> {
            for (var p : Bukkit.getOnlinePlayers()) markerFor(p, event);
        });

    }

    /** Ends an event: sends the ended card and takes its markers down. */
    void end(String key, String name, String audience) {
        // The stored name, audience, kind and extra win over the arguments; these are used only
        // when the key is unknown.
        var e = events.remove(key);
        carded.remove(key);
        if (e != null) card(key, e.name, "ended", 0, e.audience, e.kind, e.extra);
        else card(key, name, "ended", 0, audience, null, null);
        takeDown(key);
    }

    /** Ends an event only when it is known. */
    void endIfKnown(String key) {
        // Unlike end, an unknown key sends no card and takes nothing down.
        var e = events.remove(key);
        if (e == null) return;
        carded.remove(key);
        card(key, e.name, "ended", 0, e.audience, e.kind, e.extra);
        takeDown(key);
    }

    /** Sends an event card to every player with a channel in the audience world (or everyone without one). */
    private void card(String key, String name, String state, int seconds, String audience,
                      String kind, JsonObject extra) {
        // One message is built and shared by all recipients. A null from Messages.event stops
        // everything, so markEventSent is then not called.
        var m = Messages.event("server", name, state, seconds, null, null, null, kind);
        if (m == null) return;
        Draw.with(m, extra);
        if (kind == null) plugin.markEventSent();
        Sched.global(plugin, () -> {
            for (var p : Bukkit.getOnlinePlayers()) {
                var s = plugin.session(p);
                if (s == null || !s.channel) continue;
                // The audience is compared with the world the player is in when the card is sent.
                if (audience != null && !audience.equals(p.getWorld().getName())) continue;
                Wire.eventCard(plugin, p, PREFIX + key, m);
            }
        });
    }

    /** Shows or removes one event's marker for one player. */
    private void markerFor(Player p, Event e) {
        var s = plugin.session(p);
        if (s == null || !s.channel || !p.isOnline()) return;
        var spot = e.spot;
        String in = p.getWorld().getName();
        // Shown only in the event's world, to its audience, and when the waypoints group is on.
        boolean here = spot != null && spot.world().getName().equals(in)
                && (e.audience == null || e.audience.equals(in))
                && !plugin.rules().groupOff(in, s.extraOff, s.profiles, "waypoints");
        var had = s.eventMarkers.get(e.id);
        if (!here) {
            if (had != null) {
                s.eventMarkers.remove(e.id);
                Wire.waypointRemove(p, PREFIX + e.id);
            }
            return;
        }
        // A marker already shown keeps its slot; only new ones count against the cap.
        if (had == null && s.eventMarkers.size() >= MAX_MARKERS) return;
        // The remaining whole seconds until expiry, kept between 10 and 86400. With 45 minutes
        // left this is 2700; an event already past its expiry still gets 10.
        int secondsLeft = (int) Math.max(10, Math.min(1440 * 60L, (e.until - System.currentTimeMillis()) / 1000));
        // The marker is recorded only when Wire.waypoint returns true, so a failed send counts as
        // new on the next call.
        if (Wire.waypoint(p, PREFIX + e.id, e.name,
                spot.x(), spot.y(), spot.z(), secondsLeft, null, e.icon))
            s.eventMarkers.put(e.id, in);
    }

    /** Removes one event's marker from everyone who has it. */
    private void takeDown(String key) {
        // Only players whose session recorded the marker are sent a removal.
        Sched.global(plugin, () -> {
            for (var p : Bukkit.getOnlinePlayers()) {
                var s = plugin.session(p);
                if (s != null && s.eventMarkers.remove(key) != null)
                    Wire.waypointRemove(p, PREFIX + key);
            }
        });
    }

    /** Sends the markers of all events to one player. */
    void sendAll(Player p) {
        for (var e : events.values()) markerFor(p, e);
    }

    /** Updates one player's markers and removes those of events no longer known. */
    void worldChanged(Player p) {
        // First every known event is re-evaluated, then markers of ids no longer in the table are
        // removed. The loop runs over a copy so entries can be removed during it.
        for (var e : events.values()) markerFor(p, e);
        var s = plugin.session(p);
        if (s == null) return;
        for (String id : new ArrayList<>(s.eventMarkers.keySet()))
            if (!events.containsKey(id)) {
                s.eventMarkers.remove(id);
                Wire.waypointRemove(p, PREFIX + id);
            }
    }

    void rulesChanged(Player p) {
        // Rule changes need the same work as a world change, since markerFor checks groupOff
        // again.
        worldChanged(p);
    }

    /** Drops expired events and those whose world is gone, then drains every channel. */
    void upkeep() {
        long now = System.currentTimeMillis();
        // remove(id, e) drops only the same Event object, so one replaced by commit in the
        // meantime is kept.
        for (var e : new ArrayList<>(events.values())) {
            // A world is treated as gone when Bukkit no longer finds one with its UID, even if the
            // event has not expired.
            boolean worldGone = e.spot != null && Bukkit.getWorld(e.spot.world().getUID()) == null;
            if (now < e.until && !worldGone) continue;
            events.remove(e.id, e);
            carded.remove(e.id);
            takeDown(e.id);
        }
        for (var p : Bukkit.getOnlinePlayers()) {
            var s = plugin.session(p);
            // Every channelled player's session is drained on each run, whether or not any events
            // exist.
            if (s != null && s.channel) Wire.drain(plugin, p, s);
        }
    }

    /** Drops every event from the given source and takes its markers down. */
    void dropSource(String source) {
        // source must not be null, while an event's own source may be; a null e.source simply
        // never matches.
        for (var e : new ArrayList<>(events.values()))
            if (source.equals(e.source) && events.remove(e.id, e)) {
                carded.remove(e.id);
                takeDown(e.id);
            }
    }

    boolean has(String key) {
        return events.containsKey(key);
    }

    List<Event> list() {
        // Returns a snapshot, so callers may hold it while events change.
        return new ArrayList<>(events.values());
    }

    void clear() {
        // Only the two maps are emptied; markers already shown stay until worldChanged finds their
        // ids unknown.
        events.clear();
        carded.clear();
    }

    /** Logs a warning once per key and line, up to 128 distinct warnings. */
    void warnOnce(String key, String sentence) {
        // Once 128 entries exist nothing more is logged, until forgetPlaces clears the set.
        if (warned.size() < 128 && warned.add(key + "|" + sentence)) plugin.getLogger().warning(sentence);
    }

    /** The event's kind guessed from its name, null when nothing matches. */
    static String kindOf(String name) {
        // Maps the glyph from iconFor back to a kind name; the default star glyph gives null.
        return switch (iconFor(name)) {
            case "\uD83D\uDC51" -> "koth";
            case "\uD83D\uDCE6" -> "drop";
            case "\u2620" -> "boss";
            case "\u2604" -> "meteor";
            case "\u2694" -> "fight";
            default -> null;
        };
    }

    /** The marker glyph of an event, by kind, else by name. */
    static String iconOf(String kind, String name) {
        // An unrecognised kind falls back to the name, as a null kind does.
        if (kind != null) return switch (kind) {
            case "koth" -> "\uD83D\uDC51";
            case "drop" -> "\uD83D\uDCE6";
            case "boss" -> "\u2620";
            case "meteor" -> "\u2604";
            case "fight" -> "\u2694";
            default -> iconFor(name);
        };
        return iconFor(name);
    }

    static String iconFor(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // These keywords match only as whole words.
        if (n.matches(".*\\b(koth|king|hill|capture|conquest|control)\\b.*")) return "\uD83D\uDC51";   // crown
        // From here on the words match anywhere in the name, and the first match wins. "Kingdom
        // Raid" fails the whole-word crown test and reaches crossed swords through "raid"; "Award
        // Night" also gets them, from "war".
        if (n.matches(".*(envoy|crate|drop|supply|loot|chest|treasure|delivery|cargo).*"))
            return "\uD83D\uDCE6"; // package
        if (n.matches(".*(boss|dragon|wither|titan|giant|warden).*")) return "\u2620";      // skull and crossbones
        if (n.matches(".*(meteor|comet|star ?fall|asteroid).*")) return "\u2604";            // comet
        if (n.matches(".*(war|raid|battle|fight|pvp|arena|siege|tournament|duel).*")) return "\u2694"; // crossed swords
        return "\u2605";                                                                 // star
    }
}
