/*
 * Keeps nametag payloads from three sources (the config's lines filled in per target, a payload
 * set for every viewer, and a payload set for one viewer) and sends each viewer only what changed.
 * Both tick and soon lead to look, which schedules read on each target's own thread and then sync
 * on each viewer's own thread. read records the target's Spot and the config payload. sync picks
 * one payload per target by priority, range and visibility, and compares it with the session's
 * record of what was last sent. The maps are concurrent because reads and syncs run on different
 * threads.
 */
package pro.talladex.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;

final class Nametags {

    /** Range within which a nametag is shown. A tag that is already shown is kept up to the farther range, so a player at the edge does not pop in and out. */
    private static final double NEAR = 128, FAR = 160;

    /** At most this many messages are sent to a viewer per sync. */
    private static final int MAX_MESSAGES = 6;

    /** Marker for an entry that draws nothing. */
    private static final String NONE = "none";

    /** Where a player stood when last read on their own thread. */
    record Spot(String world, double x, double y, double z) {
        /**
         * Must run on p's own thread, since it reads the live location; afterwards the record can
         * be read from any thread.
         */
        static Spot of(Player p) {
            Location l = p.getLocation();
            return new Spot(p.getWorld().getName(), l.getX(), l.getY(), l.getZ());
        }
        /**
         * Squared distance, so no square root is needed; for example dx 3, dy 4, dz 0 gives 25,
         * which callers compare with r * r.
         */
        double dist2(Location l) {
            final double dx = x - l.getX(), dy = y - l.getY(), dz = z - l.getZ();
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Keys the payload builds itself; they are passed to Draw.extras so that extras cannot supply
     * them.
     */
    private static final Set<String> OWN = Set.of("player", "lines");

    private final TallaDexPlugin plugin;

    /**
     * An empty list means the config draws no nametags, and read then removes the target's config
     * entry.
     */
    private volatile List<String> configLines = List.of();
    /** the rest of the payload the config asked for; its placeholders are filled per target in {@link #read} */
    private volatile JsonObject configExtra = new JsonObject();
    private volatile int refreshSeconds = 2;
    /**
     * Only tick touches this, so it is a plain counter rather than a volatile.
     */
    private int seconds;

    /** what the config asks for, rebuilt on each refresh */
    private final Map<UUID, String> fromConfig = new ConcurrentHashMap<>();
    /** set from outside the config for every viewer */
    private final Map<UUID, String> forAll = new ConcurrentHashMap<>();
    /** viewer -> target -> payload */
    private final Map<UUID, Map<UUID, String>> forOne = new ConcurrentHashMap<>();

    /** where everyone is, as read on each player's own thread, so the viewers can all be sent their packet from their own thread without touching anyone else's location */
    private final Map<UUID, Spot> spots = new ConcurrentHashMap<>();

    /**
     * True from the moment a look is scheduled until it starts running.
     */
    private final AtomicBoolean soon = new AtomicBoolean();

    Nametags(TallaDexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The fields are volatile, so the next read and sync see the new values. The counter is not
     * reset and no look is started here.
     */
    void configure(Rules r) {
        configLines = r.nametagLines();
        // No lines any more: what the config drew goes too, as read would not run to remove it.
        if (configLines.isEmpty()) fromConfig.clear();
        configExtra = r.nametagExtra();
        refreshSeconds = r.nametagRefresh();
    }

    /** counts seconds and looks again once the refresh interval has passed */
    void tick() {
        // With refreshSeconds 2, the first call makes seconds 1 and returns, and the second call
        // makes it 2, resets it and looks; a value of 0 or 1 looks on every call.
        if (++seconds < refreshSeconds) return;
        seconds = 0;
        look();
    }

    /** schedules one look on the next tick; repeated requests before it runs are folded into it */
    void soon() {
        // The flag is cleared before look runs, so a request made while it runs schedules a new
        // look instead of being lost.
        if (soon.compareAndSet(false, true)) Sched.later(plugin, () -> { soon.set(false); look(); }, 1);
    }

    /** whether any source of nametags is set */
    private boolean anything() {
        // forOne counts as set while it holds any viewer's map, even an empty one.
        return !configLines.isEmpty() || !forAll.isEmpty() || !forOne.isEmpty();
    }

    /** Reads every target on their own thread, then works out what every viewer is owed and sends it from the viewer's own thread. */
    void look() {
        final List<Player> viewers = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            final Session s = plugin.session(p);
            if (s != null && s.draws("nametags")) viewers.add(p);
        }
        if (viewers.isEmpty()) {
            // no viewers, so drop the cached state
            fromConfig.clear();
            spots.clear();
            return;
        }
        // On Paper, from the primary thread, Sched.player runs each read in place, so all reads
        // finish before any sync. On Folia they are queued per region, so a sync may still see the
        // previous round's data.
        if (anything()) {
            // only reads and builds - the viewers below are the ones who send
            for (Player t : Bukkit.getOnlinePlayers()) Sched.player(plugin, t, () -> read(t));
        }
        // clear is false, so each viewer is sent only the differences.
        for (Player v : viewers) Sched.player(plugin, v, () -> sync(v, false));
    }

    private void read(Player t) {
        // The task can run after the player has left.
        if (!t.isOnline()) return;
        final UUID id = t.getUniqueId();
        // where they are, first, before anything that can bail, so their position is known even if nothing about them gets drawn
        spots.put(id, Spot.of(t));
        // Taken into a local once, so a configure during this read cannot mix an old list with a
        // new one.
        final List<String> lines = configLines;
        if (lines.isEmpty()) {
            fromConfig.remove(id);
            return;
        }
        final List<String> filled = new ArrayList<>(lines.size());
        for (String line : lines) filled.add(Papi.set(t, line));
        final JsonArray json = Draw.lines(filled, Draw.NAMETAG_LINES, Draw.NAMETAG_CHARS, false);
        if (json.isEmpty()) {
            // the configured lines worked out to nothing, so there is nothing from the config for them
            fromConfig.remove(id);
            return;
        }
        // Extras are filled in for this target just as the lines are; null when the config asks
        // for none.
        final JsonObject extra = configExtra.size() == 0 ? null
            : Draw.mapStrings(configExtra, l -> Papi.set(t, l)).getAsJsonObject();
        // Stored as a JSON string so sync can compare it, by equality, with what the viewer was
        // last sent.
        fromConfig.put(id, payload(json, extra));
    }

    /** Sends {@code v} the nametags that changed since the last sync; {@code clear} drops what they have and sends everything again. */
    void sync(Player v, boolean clear) {
        final Session s = plugin.session(v);
        if (s == null || !s.draws("nametags") || !v.isOnline()) return;
        // With the record emptied, every tag counts as changed and is sent again, and batches is
        // told to clear as well.
        if (clear) s.nametags.clear();
        else if (s.nametags.isEmpty() && !anything()) return;
        final UUID me = v.getUniqueId();
        final Location here = v.getLocation();
        final String world = v.getWorld().getName();
        // priority: this viewer's > everyone's > the config's
        final Map<UUID, String> mine = forOne.get(me);

        final List<JsonObject> set = new ArrayList<>();
        final Map<UUID, String> want = new HashMap<>();
        final Set<UUID> keep = new HashSet<>();
        for (Player t : Bukkit.getOnlinePlayers()) {
            final UUID id = t.getUniqueId();
            String p = mine == null ? null : mine.get(id);
            if (p == null) p = forAll.get(id);
            if (p == null) p = fromConfig.get(id);
            // The first non-null source wins, so a NONE set for this viewer hides the payloads for
            // everyone and from the config.
            if (p == null || p.equals(NONE)) continue;
            if (!id.equals(me)) {
                // the viewer's own tag skips the range and visibility checks
                final Spot at = spots.get(id);
                // keep a tag up on someone past the range instead of switching it off, so it does not flicker at the edge
                final double r = s.nametags.containsKey(id) ? FAR : NEAR;
                // No recorded spot yet, another world, beyond range, or hidden from the viewer:
                // the target is skipped, and its tag is taken down below.
                if (at == null || !at.world().equals(world) || at.dist2(here) > r * r || !v.canSee(t)) continue;
            }
            // Unchanged tags go into keep as well, so that they are not removed.
            keep.add(id);
            if (p.equals(s.nametags.get(id))) continue;
            want.put(id, p);
            // The payload is parsed again so its lines become the nametag and its other keys are
            // added on top.
            final JsonObject o = JsonParser.parseString(p).getAsJsonObject();
            final JsonObject n = Draw.nametag(id, o.getAsJsonArray("lines"));
            set.add(Draw.with(n, o));
        }
        final List<String> remove = new ArrayList<>();
        // Anything still shown but not kept (out of range, hidden, gone or NONE) is taken down.
        for (UUID id : s.nametags.keySet()) if (!keep.contains(id)) remove.add(id.toString());

        final List<JsonObject> out = Draw.batches("nametags", clear, set, remove);
        // Batches past MAX_MESSAGES are not sent; they are not recorded either, so they still
        // differ at the next sync and go out then.
        for (int i = 0; i < out.size() && i < MAX_MESSAGES; i++) {
            final JsonObject m = out.get(i);
            // The record is updated from the messages that are actually sent, so the session
            // matches what the viewer has.
            if (m.has("remove")) for (JsonElement e : m.getAsJsonArray("remove")) s.nametags.remove(UUID.fromString(e.getAsString()));
            if (m.has("set")) for (JsonElement e : m.getAsJsonArray("set")) {
                final UUID id = UUID.fromString(e.getAsJsonObject().get("player").getAsString());
                s.nametags.put(id, want.get(id));
            }
            Wire.send(plugin, v, m);
        }
    }

    boolean set(Player target, List<String> lines) { return set(target, lines, null); }

    /** {@code extra} is merged into the payload, without its {@code player} and {@code lines} keys. {@code null} adds nothing. */
    boolean set(Player target, List<String> lines, JsonObject extra) {
        if (target == null) return false;
        if (lines == null) forAll.remove(target.getUniqueId());
        else forAll.put(target.getUniqueId(), given(lines, extra));
        soon();
        return true;
    }

    boolean set(Player viewer, Player target, List<String> lines) {
        return set(viewer, target, lines, null);
    }

    /**
     * Works like the overload for all viewers but is stored only for this viewer, and it outranks
     * that one.
     */
    boolean set(Player viewer, Player target, List<String> lines, JsonObject extra) {
        if (viewer == null || target == null) return false;
        final Map<UUID, String> m = forOne.computeIfAbsent(viewer.getUniqueId(), k -> new ConcurrentHashMap<>());
        if (lines == null) m.remove(target.getUniqueId());
        else {
            // A viewer may hold at most 1024 targets: a new target at that size is refused, while
            // an existing target can still be replaced.
            if (m.size() >= 1024 && !m.containsKey(target.getUniqueId())) return false;
            m.put(target.getUniqueId(), given(lines, extra));
        }
        soon();
        return true;
    }

    private static String given(List<String> lines, JsonObject extra) {
        final JsonArray json = Draw.lines(lines, Draw.NAMETAG_LINES, Draw.NAMETAG_CHARS, false);
        // no lines and no extras: store the marker that draws nothing
        return json.isEmpty() && Draw.extras(extra, OWN).size() == 0 ? NONE : payload(json, extra);
    }

    /**
     * Builds an object holding the lines plus the allowed extras, as a string.
     */
    private static String payload(JsonArray lines, JsonObject extra) {
        final JsonObject p = new JsonObject();
        p.add("lines", lines);
        return Draw.with(p, Draw.extras(extra, OWN)).toString();
    }

    /** Forget everything set for or by {@code p}. */
    void quit(Player p) {
        final UUID id = p.getUniqueId();
        forAll.remove(id);
        forOne.remove(id);
        fromConfig.remove(id);
        spots.remove(id);
        for (Map<UUID, String> m : forOne.values()) m.remove(id);
    }

    /**
     * For example "2 from config.yml, set for 1 player"; payloads set for single viewers are not
     * counted.
     */
    String describe() {
        return (configLines.isEmpty() ? "none from config.yml" : configLines.size() + " from config.yml")
            + (forAll.isEmpty() ? "" : ", set for " + forAll.size() + " player" + (forAll.size() == 1 ? "" : "s"));
    }
}
