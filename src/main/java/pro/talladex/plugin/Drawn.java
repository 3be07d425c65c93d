/*
 * Gives other code one static way into the running plugin, looking the instance up through
 * plugin() on every call. When it is absent, each method returns false, 0, null, an empty set, an
 * already-completed future or a fixed message instead of throwing, so callers may use it before
 * the plugin starts or after it stops. Work goes to the plugin's nametag, team, object, hologram
 * and asset stores, to Cooldowns, or to the plugin itself. The object methods share place() and
 * options() to turn a Bukkit location and the public options into the pool's arguments.
 */
package pro.talladex.plugin;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import pro.talladex.plugin.api.NovaObjectOptions;
import pro.talladex.plugin.common.Draw;

/**
 * Static entry points for drawing on players' clients. Each call delegates to the
 * running {@link TallaDexPlugin} and does nothing when it is not running.
 */
public final class Drawn {

    /**
     * The only constructor is private and every member is static, so no instance of this class is
     * ever made.
     */
    private Drawn() {}

    /** The running plugin instance, or null. */
    private static TallaDexPlugin plugin() {
        // No field holds the instance, so each entry point sees whether the plugin is running at
        // the moment of the call.
        return TallaDexPlugin.get();
    }

    /** True when the player's session can draw {@code type}. */
    public static boolean draws(Player p, String type) {
        TallaDexPlugin pl = plugin();
        // A missing plugin and a player without a session both give false, so the result is true
        // only when the session itself says it draws the type.
        Session s = pl == null ? null : pl.session(p);
        return s != null && s.draws(type);
    }

    /** Sets the target's nametag lines for everyone. */
    public static boolean nametag(Player target, List<String> lines) {
        TallaDexPlugin pl = plugin();
        // The && short-circuits, so nametags() is never reached while the plugin is absent;
        // otherwise the store's own result is returned.
        return pl != null && pl.nametags().set(target, lines);
    }

    /** Sets the target's nametag lines for one viewer. */
    public static boolean nametag(Player viewer, Player target, List<String> lines) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.nametags().set(viewer, target, lines);
    }

    /** {@link #nametag(Player, List)} with extra fields. */
    public static boolean nametag(Player target, List<String> lines, JsonObject extra) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.nametags().set(target, lines, extra);
    }

    /** {@link #nametag(Player, Player, List)} with extra fields. */
    public static boolean nametag(Player viewer, Player target, List<String> lines, JsonObject extra) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.nametags().set(viewer, target, lines, extra);
    }

    /** Sets a team with its members, color and extra fields (may be null). */
    public static boolean team(String id, Collection<? extends Player> members, String color, JsonObject extra) {
        TallaDexPlugin pl = plugin();
        // extra is passed through unchanged, so a null reaches teams().set as null.
        return pl != null && pl.teams().set(id, members, color, extra);
    }

    /**
     * Puts an object for everyone. When {@code at} has a world, its x/y/z are written
     * into a copy of the fields.
     *
     * @return the result of the object pool, or a message when the plugin is not running
     */
    public static String object(String type, String id, Location at, JsonObject fields, NovaObjectOptions options) {
        TallaDexPlugin pl = plugin();
        if (pl == null) return "Nova Visuals is not running";
        // The world name is null when at is null or has no world, and place() then adds no
        // coordinates. A call with at = null therefore sends the fields as given, with no world
        // and no position taken from the location.
        return pl.objects().put(type, id, at == null || at.getWorld() == null ? null : at.getWorld().getName(),
                place(fields, at), options(options));
    }

    /**
     * {@link #object(String, String, Location, JsonObject, NovaObjectOptions)} for one viewer.
     *
     * @return the result of the object pool, or a message when the plugin is not running
     */
    public static String object(Player viewer, String type, String id, Location at, JsonObject fields, NovaObjectOptions options) {
        TallaDexPlugin pl = plugin();
        if (pl == null) return "Nova Visuals is not running";
        // Same world and field handling as the shared-object form; only the viewer argument is
        // added before the rest.
        return pl.objects().put(viewer, type, id, at == null || at.getWorld() == null ? null : at.getWorld().getName(),
                place(fields, at), options(options));
    }

    /** Maps the public options onto the pool's own record; null gives the default. */
    private static ClientObjects.Options options(NovaObjectOptions o) {
        // A null options object maps to the shared DEFAULT record, not to a new one.
        if (o == null) return ClientObjects.Options.DEFAULT;
        // Fields are copied one to one in the record's order: refresh, ttlSeconds, permission,
        // when, save.
        return new ClientObjects.Options(o.refresh(), o.ttlSeconds(),
                o.permission(), o.when(), o.save());
    }

    /**
     * Sends a request to the player's client and completes with its answer.
     * Completes with null at once when the plugin is not running.
     */
    public static CompletableFuture<JsonObject> request(Player p, String type, JsonObject fields, long timeoutMs) {
        TallaDexPlugin pl = plugin();
        // The future completes normally with null rather than failing, so a caller's thenAccept
        // still runs and must treat null as no answer.
        if (pl == null) return CompletableFuture.completedFuture(null);
        return pl.request(p, type, fields, timeoutMs);
    }

    /** Removes every object of a type; returns how many were removed. */
    public static int removeObjects(String type) {
        TallaDexPlugin pl = plugin();
        // A null type gives 0 without reaching the pool.
        return pl == null || type == null ? 0 : pl.objects().removeAll(type);
    }

    /** Stores an asset under a name; returns the store's result, or a message when the plugin is not running. */
    public static String asset(String name, byte[] data) {
        TallaDexPlugin pl = plugin();
        return pl == null ? "Nova Visuals is not running" : pl.assets().put(name, data);
    }

    /** Removes a stored asset. */
    public static boolean removeAsset(String name) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.assets().remove(name);
    }

    /** The player's hello, or null. */
    public static JsonObject hello(Player p) {
        TallaDexPlugin pl = plugin();
        return pl == null ? null : pl.helloOf(p);
    }

    /** The types the player's client accepts; empty without a channel. */
    public static Set<String> accepts(Player p) {
        TallaDexPlugin pl = plugin();
        Session s = pl == null ? null : pl.session(p);
        // A session without a channel reports the shared immutable Set.of(), even when its accepts
        // set has entries.
        return s != null && s.channel ? s.accepts : Set.of();
    }

    /** Puts a hologram for everyone. */
    public static boolean hologram(String id, Location at, List<String> lines, JsonObject fields) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.holograms().put(id, at, lines, fields);
    }

    /** {@link #hologram(String, Location, List, JsonObject)} for one viewer. */
    public static boolean hologram(Player viewer, String id, Location at, List<String> lines, JsonObject fields) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.holograms().put(viewer, id, at, lines, fields);
    }

    /** Removes a hologram by id, for everyone. */
    public static boolean removeHologram(String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.holograms().remove(id);
    }

    /** Removes a hologram by id, for one viewer. */
    public static boolean removeHologram(Player viewer, String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.holograms().remove(viewer, id);
    }

    /** Sets a cooldown for the player. */
    public static boolean cooldown(Player p, String id, String name, long ms, String icon, JsonObject flags) {
        TallaDexPlugin pl = plugin();
        // Cooldowns is called statically with the instance passed in, unlike the stores reached
        // through accessor methods.
        return pl != null && Cooldowns.set(pl, p, id, name, ms, icon, flags);
    }

    /** Removes a cooldown. */
    public static boolean removeCooldown(Player p, String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && Cooldowns.remove(pl, p, id);
    }

    /** {@link #team(String, Collection, String, JsonObject)} without extra fields. */
    public static boolean team(String id, Collection<? extends Player> members, String color) {
        TallaDexPlugin pl = plugin();
        // Without the extra argument this calls a different set overload, not the four-argument
        // one with null.
        return pl != null && pl.teams().set(id, members, color);
    }

    /** Removes a team. */
    public static boolean removeTeam(String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.teams().remove(id);
    }

    /** Takes a player out of their team. */
    public static boolean leaveTeam(Player p) {
        TallaDexPlugin pl = plugin();
        // A null player gives false here, before getUniqueId is called; the team store works on
        // the UUID alone.
        return pl != null && p != null && pl.teams().leave(p.getUniqueId());
    }

    /**
     * {@link #object(String, String, Location, JsonObject, NovaObjectOptions)} with a refresh value
     * instead of options.
     */
    public static String object(String type, String id, Location at, JsonObject fields, int refresh) {
        TallaDexPlugin pl = plugin();
        if (pl == null) return "Nova Visuals is not running";
        // The refresh value goes straight to the pool's int overload, so no Options record is
        // built.
        return pl.objects().put(type, id, at == null || at.getWorld() == null ? null : at.getWorld().getName(),
                place(fields, at), refresh);
    }

    /** The per-viewer form of {@link #object(String, String, Location, JsonObject, int)}. */
    public static String object(Player viewer, String type, String id, Location at, JsonObject fields, int refresh) {
        TallaDexPlugin pl = plugin();
        if (pl == null) return "Nova Visuals is not running";
        return pl.objects().put(viewer, type, id, at == null || at.getWorld() == null ? null : at.getWorld().getName(),
                place(fields, at), refresh);
    }

    /** A copy of the fields with the location's x/y/z written in, when the location has a world. */
    private static JsonObject place(JsonObject fields, Location at) {
        // deepCopy leaves the caller's object unchanged, so the same fields can be reused with
        // other locations, and a null fields becomes an empty object. Any x, y or z already in
        // fields are replaced, because JsonObject.add overwrites existing keys. For example,
        // {"color":"red"} at 10.5, 64, -3 in a loaded world gives a copy with color plus x, y and
        // z from Draw.coord.
        var f = fields == null ? new JsonObject() : fields.deepCopy();
        if (at != null && at.getWorld() != null) {
            f.add("x", Draw.coord(at.getX()));
            f.add("y", Draw.coord(at.getY()));
            f.add("z", Draw.coord(at.getZ()));
        }
        return f;
    }

    /** Removes an object by type and id, for everyone. */
    public static boolean removeObject(String type, String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.objects().remove(type, id);
    }

    /** {@link #removeObject(String, String)} for one viewer. */
    public static boolean removeObject(Player viewer, String type, String id) {
        TallaDexPlugin pl = plugin();
        return pl != null && pl.objects().remove(viewer, type, id);
    }

    /** Sends a raw message of the given type to one player. */
    public static boolean send(Player p, String type, JsonObject fields) {
        // This is the one entry point that does not check for the plugin; Wire.raw's result is
        // returned as is.
        return Wire.raw(p, type, fields);
    }

    /** Sets one setting for one player. */
    public static boolean set(Player p, String key, Object value) {
        TallaDexPlugin pl = plugin();
        // The key and value are handed on unchecked; what keys exist is up to setFor.
        return pl != null && pl.setFor(p, key, value);
    }

    /** Registers message types to listen for. */
    public static void listen(Collection<String> types) {
        TallaDexPlugin pl = plugin();
        // Returns nothing, so a call made while the plugin is absent is simply dropped.
        if (pl != null) pl.listen(types);
    }
}
