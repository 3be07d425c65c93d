/*
 * Static facade that other plugins call, holding no state of its own and forwarding each call to
 * one of three places. Queries and feature disabling go to the plugin instance and give false or
 * empty results while it is absent. Notifications, events and waypoints go to Wire. Nametags,
 * holograms, cooldowns, teams, typed objects and raw messages go to Drawn. Enum values are
 * lowercased with Locale.ROOT before they are sent. Optional Map arguments pass through json(), so
 * the receivers get a non-null JsonObject even when the caller passes no map.
 */
package pro.talladex.plugin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import pro.talladex.plugin.Drawn;
import pro.talladex.plugin.TallaDexPlugin;
import pro.talladex.plugin.Wire;
import pro.talladex.plugin.common.Draw;

/**
 * The public server-side API for other plugins to use TallaDex. Speaks Bukkit types
 * ({@link Location}), so you can create a hologram or waypoint at a position with one call.
 * Queries return false (or an empty collection) while the plugin isn't loaded.
 *
 * <pre>
 * TallaDexAPI.notify(player, "Listed!", "Pikachu went live", Kind.LIVE, 6);
 * TallaDexAPI.waypoint(player, "grove", "rare spawn", spawnLoc, 60, "#7eeab6");
 * if (TallaDexAPI.hasPerk(player, "global_alerts")) { ... }
 * </pre>
 */
public final class TallaDexAPI {
    /**
     * Private so the class can't be instantiated; every member is static.
     */
    private TallaDexAPI() {}

    /** A notification's kind, sent to the client in lowercase. */
    public enum Kind { INFO, LIVE, SOON, DONE, WARNING }

    /** Which stage of an event to show. */
    public enum EventState { ANNOUNCED, SOON, LIVE, ENDED }

    /**
     * Fetched fresh on each call rather than held in a field; every caller treats a null result as
     * the plugin not being loaded.
     */
    private static TallaDexPlugin plugin() { return TallaDexPlugin.get(); }

    // ---- queries -----------------------------------------------------------

    /** True if the player is known to have the client installed. */
    public static boolean hasNova(Player p) {
        // The && short-circuits, so a missing plugin answers false without touching the player.
        TallaDexPlugin pl = plugin(); return pl != null && pl.hasNova(p);
    }
    /** True if the player is a verified TallaDex account. */
    public static boolean isVerified(Player p) {
        TallaDexPlugin pl = plugin(); return pl != null && pl.isVerified(p);
    }
    /** True if the player holds the perk; the id is compared in lowercase. */
    public static boolean hasPerk(Player p, String perk) {
        TallaDexPlugin pl = plugin();
        // The perk is checked for null before lowercasing so no exception is thrown. Locale.ROOT
        // keeps "GLOBAL_ALERTS" becoming "global_alerts" under any default locale. Since only the
        // lowercased id is looked up, a set entry stored with capitals never matches.
        return pl != null && perk != null && pl.perks(p).contains(perk.toLowerCase(Locale.ROOT));
    }
    /** The player's perk set (empty if the plugin isn't loaded). */
    public static Set<String> perks(Player p) {
        // The plugin's set is returned as is, without wrapping it here; Set.of() is the immutable
        // empty fallback.
        TallaDexPlugin pl = plugin(); return pl == null ? Set.of() : pl.perks(p);
    }
    /** Every online Nova player (empty if the plugin isn't loaded). */
    public static List<Player> novaPlayers() {
        TallaDexPlugin pl = plugin(); return pl == null ? List.of() : pl.novaPlayers();
    }

    // ---- juice -------------------------------------------------------------

    /** Shows a notification panel to a player. A null kind is sent as "info". */
    public static boolean notify(Player p, String title, String text, Kind kind, int seconds) {
        // A Kind.LIVE argument is sent as "live" and a null kind as "info". This overload sends no
        // extra-field object at all, unlike the one below.
        return Wire.notify(p, title, text, kind == null ? "info" : kind.name().toLowerCase(Locale.ROOT), seconds, null);
    }

    /** As {@link #notify(Player, String, String, Kind, int)} with extra fields. */
    public static boolean notify(Player p, String title, String text, Kind kind, int seconds, Map<String, ?> extra) {
        // The extra map goes through json(), so a null map arrives at Wire as an empty object
        // rather than as null.
        return Wire.notify(p, title, text, kind == null ? "info" : kind.name().toLowerCase(Locale.ROOT), seconds, null, json(extra));
    }

    /** Starts a server-wide event; returns false if {@code state} is null. */
    public static boolean startEvent(String id, String name, EventState state, int seconds, Location where) {
        // A null state returns false before Wire is called; every event started here is tagged
        // with the source "api".
        return state != null && Wire.serverEvent(id, name, state.name().toLowerCase(Locale.ROOT), seconds, where, "api");
    }

    /** As {@link #startEvent(String, String, EventState, int, Location)} with extra fields. */
    public static boolean startEvent(String id, String name, EventState state, int seconds, Location where, Map<String, ?> extra) {
        // Same null-state guard as above, plus the converted extra fields.
        return state != null && Wire.serverEvent(id, name, state.name().toLowerCase(Locale.ROOT), seconds, where, "api", json(extra));
    }

    /** Ends a server-wide event. */
    public static void endEvent(String id) { Wire.serverEvent(id, null, "ended", 0, null, "api"); }

    /** Shows a timed event to one player, optionally at a location. */
    public static boolean event(Player p, String name, EventState state, int secondsToStart, Location where) {
        // Passes a null extra map, which json() turns into an empty object.
        return event(p, name, state, secondsToStart, where, null);
    }

    /** As {@link #event(Player, String, EventState, int, Location)} with extra fields. */
    public static boolean event(Player p, String name, EventState state, int secondsToStart, Location where, Map<String, ?> extra) {
        // Checked before the state is lowercased, which would otherwise throw on null.
        if (state == null) return false;
        // The location is split into its world and three boxed coordinates; a null location sends
        // all four as null, meaning the event has no place.
        return Wire.event(p, name, state.name().toLowerCase(Locale.ROOT), secondsToStart,
            where == null ? null : where.getWorld(),
            where == null ? null : where.getX(),
            where == null ? null : where.getY(),
            where == null ? null : where.getZ(),
            json(extra));
    }

    /** Points a waypoint at a location for one player. {@code colorHex} like "#7eeab6". */
    public static boolean waypoint(Player p, String id, String name, Location at, int seconds, String colorHex) {
        // Delegates with a null extra map, so the same-world check below applies to both
        // overloads.
        return waypoint(p, id, name, at, seconds, colorHex, null);
    }

    /** As {@link #waypoint(Player, String, String, Location, int, String)} with extra fields.
     *  Only works when the location is in the player's world. */
    public static boolean waypoint(Player p, String id, String name, Location at, int seconds, String colorHex, Map<String, ?> extra) {
        // The nulls are tested in an order that ensures getWorld() is never called on a null
        // reference. A location in another world, for example the Nether while the player stands
        // in the overworld, returns false without sending anything.
        if (at == null || at.getWorld() == null || p == null || !at.getWorld().equals(p.getWorld())) return false;
        return Wire.checkedWaypoint(p, id, name, at, seconds, colorHex, json(extra));
    }

    /** Removes one waypoint for a player. */
    public static boolean removeWaypoint(Player p, String id) {
        return Wire.waypointRemove(p, id);
    }

    // ---- lifecycle ---------------------------------------------------------

    /** Disables client feature groups for a player. */
    public static boolean disable(Player p, String... groups) {
        TallaDexPlugin pl = plugin();
        // A null varargs array returns false. Every group name must be non-null, since List.of
        // throws on null elements. The names are sent under the kind "groups".
        return pl != null && groups != null && pl.disableFor(p, "groups", List.of(groups));
    }

    /** Disables named client features of the given kind for a player. */
    public static boolean disable(Player p, String kind, Collection<String> names) {
        TallaDexPlugin pl = plugin();
        // Unlike the varargs overload, names is passed through without a null check.
        return pl != null && pl.disableFor(p, kind, names);
    }

    /** Resets what was disabled for a player. */
    public static boolean reset(Player p) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.resetFor(p);
    }

    // ---- drawn scene / hologram layer --------------------------------------

    /** Client features a plugin can ask about with {@link #draws(Player, Feature)}. */
    public enum Feature { NAMETAGS, HOLOGRAMS, COOLDOWNS, TEAM }

    /** True if {@code p} has the client feature, so a plugin can decide whether to stop
     *  drawing its own and defer to ours. */
    public static boolean draws(Player p, Feature f) { return f != null && Drawn.draws(p, f.name().toLowerCase(Locale.ROOT)); }
    /** As {@link #draws(Player, Feature)} by id - "nametags", "holograms", "cooldowns", or "team". */
    public static boolean draws(Player p, String type) { return Drawn.draws(p, type); }

    /** Changes one client setting for a player by name. */
    public static boolean set(Player p, String setting, Object value) { return Drawn.set(p, setting, value); }

    // ---- states --------------------------------------------------------

    /** Gives a player text lines on their nametag. */
    public static boolean setNametag(Player target, List<String> lines) { return Drawn.nametag(target, lines); }
    /** As above but shown only to {@code viewer}. */
    public static boolean setNametag(Player viewer, Player target, List<String> lines) { return Drawn.nametag(viewer, target, lines); }
    /** As {@link #setNametag(Player, List)} with extra options. */
    public static boolean setNametag(Player target, List<String> lines, Map<String, ?> extra) { return Drawn.nametag(target, lines, json(extra)); }
    /** As {@link #setNametag(Player, Player, List)} with extra options. */
    public static boolean setNametag(Player viewer, Player target, List<String> lines, Map<String, ?> extra) { return Drawn.nametag(viewer, target, lines, json(extra)); }
    /** Removes the custom nametag. */
    public static boolean resetNametag(Player target) { return Drawn.nametag(target, null); }

    /**
     * A hologram for every viewer, as opposed to the viewer overloads below; the null extra means
     * no options.
     */
    public static boolean hologram(String id, Location at, List<String> lines) {
        return Drawn.hologram(id, at, lines, null);
    }
    /**
     * Same as above with the extra map converted to a JsonObject, empty when the map is null.
     */
    public static boolean hologram(String id, Location at, List<String> lines, Map<String, ?> extra) {
        return Drawn.hologram(id, at, lines, json(extra));
    }
    /** A hologram shown only to {@code viewer}. */
    public static boolean hologram(Player viewer, String id, Location at, List<String> lines) {
        // Per-viewer form: only viewer is targeted, and no options are sent.
        return Drawn.hologram(viewer, id, at, lines, null);
    }
    public static boolean hologram(Player viewer, String id, Location at, List<String> lines, Map<String, ?> extra) {
        // Per-viewer form with options, converted through json().
        return Drawn.hologram(viewer, id, at, lines, json(extra));
    }
    /** Removes a named hologram. */
    public static boolean removeHologram(String id) { return Drawn.removeHologram(id); }
    /** Removes a hologram from just one player. */
    public static boolean removeHologram(Player viewer, String id) { return Drawn.removeHologram(viewer, id); }

    /** Puts a cooldown HUD entry on a player's screen. */
    public static boolean cooldown(Player p, String id, String name, Duration time, Material icon) {
        // The Material becomes its namespaced key, so ENDER_PEARL is passed on as
        // "minecraft:ender_pearl"; a null icon stays null.
        return cooldown(p, id, name, time, icon == null ? null : icon.getKey().toString());
    }
    /** As above but with a namespaced item icon like {@code "minecraft:ender_pearl"}. */
    public static boolean cooldown(Player p, String id, String name, Duration time, String icon) {
        // A null duration returns false before anything is sent.
        if (time == null) return false;
        // The time is sent in milliseconds, so Duration.ofSeconds(5) becomes 5000.
        // Duration.toMillis throws ArithmeticException for durations too large for a long. This
        // overload passes null rather than an empty object for the options.
        return Drawn.cooldown(p, id, name, time.toMillis(), icon, null);
    }
    /** As {@link #cooldown(Player, String, String, Duration, String)} with extra options. */
    public static boolean cooldown(Player p, String id, String name, Duration time, String icon, Map<String, ?> extra) {
        if (time == null) return false;
        // Same as the overload above, but the extra map is converted, so a null map arrives as an
        // empty object.
        return Drawn.cooldown(p, id, name, time.toMillis(), icon, json(extra));
    }
    /** Removes a cooldown HUD entry early. */
    public static boolean removeCooldown(Player p, String id) { return Drawn.removeCooldown(p, id); }

    /** Declares (or replaces) a named team of players. */
    public static boolean team(String id, Collection<? extends Player> members, String colorHex) {
        // Members and color go to Drawn unchanged; no options object is sent.
        return Drawn.team(id, members, colorHex);
    }
    /** As {@link #team(String, Collection, String)} with extra options. */
    public static boolean team(String id, Collection<? extends Player> members, String colorHex, Map<String, ?> extra) {
        // Extra options are converted through json() before the team is declared.
        return Drawn.team(id, members, colorHex, json(extra));
    }
    /** Removes a team. */
    public static boolean removeTeam(String id) { return Drawn.removeTeam(id); }
    /** Drops a player out of their team. */
    public static boolean leaveTeam(Player p) { return Drawn.leaveTeam(p); }

    /**
     * Sends any drawn-layer message type by name, for messages this layer doesn't have a
     * dedicated method for. {@code fields} becomes the message body.
     *
     * @return false if the message wasn't sent
     */
    public static boolean send(Player p, String type, Map<String, ?> fields) {
        // A null fields map sends a message with an empty body rather than failing.
        return Drawn.send(p, type, json(fields));
    }

    /** As {@link #send(Player, String, Map)}, to every online Nova player; returns how many were sent. */
    public static int sendAll(String type, Map<String, ?> fields) {
        // Converted once, and the same JsonObject instance is handed to every player's send.
        JsonObject f = json(fields);
        int n = 0;
        // Only sends that report success are counted. While the plugin isn't loaded, novaPlayers()
        // is empty and the result is 0.
        for (Player p : novaPlayers()) if (Drawn.send(p, type, f)) n++;
        return n;
    }

    /**
     * Draws a typed object by name, e.g. {@code "citation"} or {@code "nav-path"}, and
     * returns its id.
     */
    public static String object(String type, String id, Location at, Map<String, ?> fields, int refreshSeconds) {
        // The returned id comes from Drawn unchanged; refreshSeconds is forwarded as given.
        return Drawn.object(type, id, at, json(fields), refreshSeconds);
    }
    /** As above, shown only to {@code viewer}. */
    public static String object(Player viewer, String type, String id, Location at, Map<String, ?> fields, int refreshSeconds) {
        // Same as above, but targeted at one viewer.
        return Drawn.object(viewer, type, id, at, json(fields), refreshSeconds);
    }
    /** As above with a full set of options. */
    public static String object(String type, String id, Location at, Map<String, ?> fields, NovaObjectOptions options) {
        // The options object replaces the refresh interval of the simpler overloads.
        return Drawn.object(type, id, at, json(fields), options);
    }
    /** As above, shown only to {@code viewer}. */
    public static String object(Player viewer, String type, String id, Location at, Map<String, ?> fields, NovaObjectOptions options) {
        // Per-viewer form of the options overload.
        return Drawn.object(viewer, type, id, at, json(fields), options);
    }
    /** Removes a typed object by id. */
    public static boolean removeObject(String type, String id) { return Drawn.removeObject(type, id); }
    /** Removes a typed object from one player only. */
    public static boolean removeObject(Player viewer, String type, String id) { return Drawn.removeObject(viewer, type, id); }
    /** Removes every object of a type; returns how many were removed. */
    public static int removeObjects(String type) { return Drawn.removeObjects(type); }
    /** Uploads an asset and returns the id objects can reference. */
    public static String asset(String name, byte[] data) { return Drawn.asset(name, data); }
    /** Removes an asset. */
    public static boolean removeAsset(String name) { return Drawn.removeAsset(name); }
    /** Registers message types to receive from clients. */
    public static void listen(String... types) { if (types != null) Drawn.listen(List.of(types)); }

    /** The client's hello data for a player. */
    public static JsonObject hello(Player p) { return Drawn.hello(p); }
    /** The message types this player's client accepts. */
    public static Set<String> accepts(Player p) { return Drawn.accepts(p); }

    /** Sends to one player and awaits the client's reply; the timeout defaults to 30 seconds. */
    public static CompletableFuture<JsonObject> request(Player p, String type, Map<String, ?> fields, Duration timeout) {
        // A null timeout becomes 30000 milliseconds; Duration.ofSeconds(5) is sent as 5000.
        return Drawn.request(p, type, json(fields), timeout == null ? 30_000L : timeout.toMillis());
    }

    /**
     * Turns an optional field map into a JsonObject and never returns null, which lets every
     * caller pass the result on without checking.
     */
    private static JsonObject json(Map<String, ?> fields) {
        if (fields == null) return new JsonObject();
        // Draw.tree builds the JSON tree from the map's entries.
        JsonElement e = Draw.tree(fields);
        // If the tree is not a JSON object, its content is dropped and an empty object is returned
        // instead.
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
