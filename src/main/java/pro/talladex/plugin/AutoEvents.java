/*
 * Listens, by reflection, for start and end events fired by other plugins and turns each one into
 * an entry on the shared Events board. A static table of hooks pairs each integration with an
 * event class name, a state and a Reader. At startup, hook() and the plugin-enable listener
 * resolve each class from a matching plugin's class loader and register one MONITOR executor per
 * class, recording it in the live map by class name. When the event fires, the executor runs the
 * Reader, normalises the key and name, and either ends a known entry or puts one, with new entries
 * limited per integration by budget(). Disabling a plugin unregisters the listeners whose event
 * class came from its loader and drops that integration's entries.
 */
package pro.talladex.plugin;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Picks up the events other plugins announce (KoTHs, envoys, airdrops,
 * bosses), so operators don't have to configure them a second time in Nova.
 *
 * Companion plugins are found by the event classes they fire, by full
 * class name, and read by reflection, never through a type from their API.
 * A hook is (integration, event class, how to read its name and place);
 * supporting another plugin is adding a line to the static block below.
 *
 * Each found class is registered once at MONITOR and unregistered when its
 * plugin disables, and new events are capped per source per 10 minutes so
 * one plugin cannot fill the board.
 */
final class AutoEvents {

    /**
     * Pulls the useful facts out of a companion's event. A throw here is
     * caught by the caller, which warns once naming the plugin.
     */
    @FunctionalInterface interface Reader {
        /**
         * A null result makes the executor skip the event; any throw is turned into a single
         * warning per integration through warnOnce and the event is ignored.
         */
        Info read(Object event) throws Exception;
    }

    /**
     * What any companion announcement has to carry: which live thing it
     * is about, what it is called, where, and whether it is local.
     */
    record Info(String key, String name, Location where, boolean ground, int seconds, boolean ownWorld) {
        /**
         * Defaults ownWorld to false, so the entry is not limited to one world.
         */
        Info(String key, String name, Location where, boolean ground, int seconds) {
            this(key, name, where, ground, seconds, false);
        }

        /**
         * Carries only the key, which is all an "ended" hook uses; a null key gives a null Info,
         * which the executor skips.
         */
        static Info end(String key) {
            return key == null ? null : new Info(key, null, null, false, 0);
        }

        /** The same thing, but shown only in the world of the location it carries. */
        Info inItsWorld() {
            // The executor turns this flag into an audience of the location's world name, and only
            // when the location has a world.
            return new Info(key, name, where, ground, seconds, true);
        }
    }

    /**
     * One companion event. {@code plugin} holds the plugin.yml names the
     * companion may go by, separated by '|'; {@code state} is "live",
     * "soon" or "ended".
     */
    record Hook(String integration, String plugin, String className,
                String state, String kind, Reader read) {}

    /**
     * The kind of event each integration announces; integrations not
     * listed get one guessed from the event's name.
     */
    private static final Map<String, String> KIND = Map.ofEntries(
            Map.entry("axkoth", "koth"), Map.entry("velkoth", "koth"),
            Map.entry("koth", "koth"), Map.entry("zkoth", "koth"),
            Map.entry("ultimatekoth", "koth"), Map.entry("shkoth", "koth"),
            Map.entry("axenvoys", "drop"), Map.entry("crazyenvoys", "drop"),
            Map.entry("ultimateairdrops", "drop"),
            Map.entry("bairdrop", "drop"),
            Map.entry("elitemobs", "boss"));

    /**
     * Checked by budget(), which counts only entries not yet on the board; updates of known ids
     * never spend it.
     */
    static final int BUDGET = 8;

    /**
     * Filled only by the static block through add(); its order is the order tryHook is tried and
     * the order of names in the startup log line.
     */
    private static final List<Hook> HOOKS = new ArrayList<>();

    static {
        // Start event of the first koth hook: the place is built from the region's world and its
        // three centre numbers, falling back to place(region), and the duration is clamped to
        // 0..86400 by seconds().
        add("axkoth", "AxKoth", "com.artillexstudios.axkoth.api.events.AxKothStartEvent", "live", e -> {
            Object koth = call(e, "getKoth");
            Object region = maybe(koth, "getRegion");
            // xyz gives null unless the world resolves and all three centres are Numbers, which is
            // when the fallback on the next line applies.
            Location at = xyz(world(maybe(region, "getWorld")), maybe(region, "getCenterX"),
                    maybe(region, "getCenterY"), maybe(region, "getCenterZ"));
            if (at == null) at = place(region);
            // The key is the raw getName text, as in the two end hooks below, so start and end
            // resolve to the same board id; the display name is used only when it is not blank
            // after plain().
            return new Info(str(koth, "getName"), first(text(maybe(koth, "getDisplayName")), str(koth, "getName")),
                    at, false, seconds(koth, "getMaxTimeLeft"));
        });
        add("axkoth", "AxKoth", "com.artillexstudios.axkoth.api.events.AxKothStopEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getName")));
        add("axkoth", "AxKoth", "com.artillexstudios.axkoth.api.events.AxKothCapturedEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getName")));
        // The place comes from place() on the region's centre first, then from the centre's x, y
        // and z getters in the region's world; duration is always 0 here.
        add("velkoth", "VelKoth", "dev.velmax.velkoth.api.event.KothStartEvent", "live", e -> {
            Object arena = call(e, "getArena");
            Object region = maybe(arena, "region");
            Location at = place(maybe(region, "getCenter"));
            if (at == null) at = vector(world(maybe(region, "getWorld")), maybe(region, "getCenter"));
            return new Info(str(arena, "id"), first(text(maybe(arena, "displayName")), str(arena, "id")), at, false, 0);
        });
        add("velkoth", "VelKoth", "dev.velmax.velkoth.api.event.KothStopEvent", "ended",
                e -> Info.end(str(call(e, "getArena"), "id")));
        add("velkoth", "VelKoth", "dev.velmax.velkoth.api.event.KothWinEvent", "ended",
                e -> Info.end(str(call(e, "getArena"), "id")));
        add("koth", "KoTH", "subside.plugins.koth.events.KothStartEvent", "live", e -> {
            Object koth = call(e, "getKoth");
            // A non-Number or non-positive value gives 0; for example 15 gives 900 seconds, and
            // anything above 1440 minutes is capped at 86400.
            Object max = maybe(e, "getMaxLength");
            // The maximum length is given in minutes.
            int secs = max instanceof Number n && n.longValue() > 0L ? (int) Math.min(86400L, n.longValue() * 60L) : 0;
            return new Info(str(koth, "getName"), str(koth, "getName"), place(maybe(koth, "getMiddle")), false, secs);
        });
        add("koth", "KoTH", "subside.plugins.koth.events.KothEndEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getName")));
        // The start event is shown as "soon"; the spawn event below puts the same key again as
        // "live", which is an update and costs no budget while the entry is still on the board.
        add("zkoth", "zKoth", "fr.maxlego08.koth.api.events.KothStartEvent", "soon", e -> {
            Object koth = call(e, "getKoth");
            return new Info(str(koth, "getName"), str(koth, "getName"), place(maybe(koth, "getCenter")), false,
                    seconds(koth, "getRemainingSeconds"));
        });
        add("zkoth", "zKoth", "fr.maxlego08.koth.api.events.KothSpawnEvent", "live", e -> {
            Object koth = call(e, "getKoth");
            return new Info(str(koth, "getName"), str(koth, "getName"), place(maybe(koth, "getCenter")), false,
                    seconds(koth, "getStopAfterSeconds"));
        });
        add("zkoth", "zKoth", "fr.maxlego08.koth.api.events.KothWinEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getName")));
        add("zkoth", "zKoth", "fr.maxlego08.koth.api.events.KothStopEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getName")));
        add("ultimatekoth", "UltimateKoth", "me.ulrich.koth.events.KothStartEvent", "live", e -> {
            Object id = call(e, "getKothUUID");
            // staticOne yields null when the manager, the id or the lookup fails; then both
            // corners are null, the place is null and the name falls back to "KoTH".
            Object data = staticOne(e, "me.ulrich.koth.api.KothAPIManager", "getInstance", "getKoth", id);
            // Example: corners (0, 70, 0) and (10, 64, 20) in one world give (5, 64, 10), at the
            // lower corner's height.
            Location first = place(maybe(data, "getLoc1"));
            Location second = place(maybe(data, "getLoc2"));
            // The middle of both corners when they share a world, else the first corner.
            Location at = first != null && second != null && first.getWorld() == second.getWorld()
                    ? new Location(first.getWorld(), (first.getX() + second.getX()) / 2.0,
                            Math.min(first.getY(), second.getY()), (first.getZ() + second.getZ()) / 2.0)
                    : first;
            // The end hook applies the same String.valueOf to the UUID, so start and end keys
            // match.
            return new Info(String.valueOf(id), first(str(data, "getName"), "KoTH"), at, false, 0);
        });
        add("ultimatekoth", "UltimateKoth", "me.ulrich.koth.events.KothEndEvent", "ended",
                e -> Info.end(String.valueOf(call(e, "getKothUUID"))));
        // Any of the three '|'-separated names matches the plugin in eventClass,
        // case-insensitively.
        add("shkoth", "SH-Koth|SHKoth|ShKoth", "dev.smartshub.shkoth.api.event.koth.KothStartEvent", "live", e -> {
            Object koth = call(e, "getKoth");
            Object area = maybe(koth, "getArea");
            Location at = place(maybe(area, "getCenter"));
            // world() accepts a plain world name, so a String from worldName resolves through
            // Bukkit.getWorld.
            if (at == null) at = vector(world(maybe(area, "worldName")), maybe(area, "getCenter"));
            return new Info(str(koth, "getId"), first(text(maybe(koth, "getDisplayName")), str(koth, "getId")), at,
                    false, seconds(koth, "getDuration"));
        });
        add("shkoth", "SH-Koth|SHKoth|ShKoth", "dev.smartshub.shkoth.api.event.koth.KothEndEvent", "ended",
                e -> Info.end(str(call(e, "getKoth"), "getId")));
        // The timeout is a public field of the config object, clamped to 0..86400; ground is true,
        // so the board gets no Y for this entry.
        add("axenvoys", "AxEnvoys", "com.artillexstudios.axenvoy.event.EnvoyStartEvent", "live", e -> {
            Object envoy = call(e, "getEnvoy");
            Object timeout = field(maybe(envoy, "getConfig"), "TIMEOUT_TIME");
            int secs = timeout instanceof Number n ? (int) Math.max(0L, Math.min(86400L, n.longValue())) : 0;
            return new Info(str(envoy, "getName"), envoy(str(envoy, "getName")), place(maybe(envoy, "getCenter")),
                    true, secs);
        });
        add("axenvoys", "AxEnvoys", "com.artillexstudios.axenvoy.event.EnvoyEndEvent", "ended",
                e -> Info.end(str(call(e, "getEnvoy"), "getName")));
        // The key is always the fixed "envoy", so a repeated start updates one entry and the end
        // hook below ends it; the centre comes from the plugin's static instance and the duration
        // is a fixed 1200 seconds.
        add("crazyenvoys", "CrazyEnvoys", "com.badbones69.crazyenvoys.api.events.EnvoyStartEvent", "live", e -> {
            Object manager = maybe(staticCall(e, "com.badbones69.crazyenvoys.CrazyEnvoys", "get"), "getCrazyManager");
            return new Info("envoy", "Envoy", place(maybe(manager, "getCenter")), true, 1200);
        });
        add("crazyenvoys", "CrazyEnvoys", "com.badbones69.crazyenvoys.api.events.EnvoyEndEvent", "ended",
                e -> Info.end("envoy"));
        // One reader serves both spawn and restore, so a restored drop keeps the key it had when
        // it spawned; the duration is a fixed 1800 seconds.
        Reader airdrop = e -> {
            Object drop = call(e, "getSpawnedAirdrop");
            return new Info(str(drop, "getId"), "Airdrop", place(maybe(drop, "getEmulatedCenter")), true, 1800);
        };
        add("ultimateairdrops", "UltimateAirdrops", "es.keyset.ultimateairdrops.events.PostAirdropSpawnEvent", "live",
                airdrop);
        add("ultimateairdrops", "UltimateAirdrops", "es.keyset.ultimateairdrops.events.AirdropRestoreEvent", "live",
                airdrop);
        add("ultimateairdrops", "UltimateAirdrops", "es.keyset.ultimateairdrops.events.AirdropDespawnEvent", "ended",
                e -> Info.end(str(call(e, "getSpawnedAirdrop"), "getId")));
        // The location is always null, so this entry never carries coordinates.
        add("bairdrop", "BAirDrop", "org.by1337.bairdrop.api.event.AirDropStartEvent", "live", e -> {
            Object drop = call(e, "getAirDrop");
            return new Info(str(drop, "getId"), first(text(maybe(drop, "getDisplayName")), "Airdrop"), null, false, 0);
        });
        add("bairdrop", "BAirDrop", "org.by1337.bairdrop.api.event.AirDropEndEvent", "ended",
                e -> Info.end(str(call(e, "getAirDrop"), "getId")));
        add("elitemobs", "EliteMobs", "com.magmaguy.elitemobs.api.EliteMobSpawnEvent", "live", e -> {
            Object elite = call(e, "getEliteMobEntity");
            // Anything but a Boolean TRUE, including a failed lookup, skips the event.
            if (!Boolean.TRUE.equals(maybe(elite, "isCustomBossEntity"))) return null;
            Object fields = maybe(elite, "getCustomBossesConfigFields");
            Object announcement = maybe(fields, "getAnnouncementPriority");
            int priority = announcement instanceof Number n ? n.intValue() : 0;
            String name = str(elite, "getName");
            // Only announced bosses, each name at most once per 10 minutes;
            // the place is shown only from priority 2 on.
            if (priority < 1 || name == null || !onceIn("elitemobs:" + name, 600000L)) return null;
            Object timeout = maybe(fields, "getTimeout");
            // The timeout is in minutes: 30 gives 1800 seconds, and the result is capped at 86400.
            int secs = timeout instanceof Number t && t.intValue() > 0 ? Math.min(86400, t.intValue() * 60) : 0;
            Object entity = maybe(e, "getEntity");
            // A live Entity from the event is preferred over the mob object's own location getter.
            Location at = entity instanceof Entity x ? x.getLocation() : place(maybe(elite, "getLocation"));
            // With priority 1 the location is null, so the executor finds no world and the entry
            // is not limited to a world despite inItsWorld().
            return new Info(name, name, priority >= 2 ? at : null, false, secs).inItsWorld();
        });
        // The death hook reads getEliteEntity while the spawn hook reads getEliteMobEntity; both
        // end up keyed by getName.
        add("elitemobs", "EliteMobs", "com.magmaguy.elitemobs.api.EliteMobDeathEvent", "ended",
                e -> Info.end(str(call(e, "getEliteEntity"), "getName")));
        // The key comes from the firing event's getEventId, which the end hook below also reads; a
        // place is given only when hasLocalizedCenter returns TRUE.
        add("worldevents", "WorldEvents", "com.worldevents.events.WorldEventStartEvent", "live", e -> {
            Object event = call(e, "getEvent");
            Location at = Boolean.TRUE.equals(maybe(event, "hasLocalizedCenter"))
                    ? place(maybe(event, "getLocalizedCenter")) : null;
            return new Info(str(e, "getEventId"), first(text(maybe(event, "getDisplayName")), str(event, "getName")),
                    at, false, seconds(event, "getDuration"));
        });
        add("worldevents", "WorldEvents", "com.worldevents.events.WorldEventEndEvent", "ended",
                e -> Info.end(str(e, "getEventId")));
    }

    private static void add(String integration, String plugin, String className,
                            String state, Reader read) {
        // The kind is looked up once here; integrations missing from KIND get null, which kindOf
        // and kinds() treat differently.
        HOOKS.add(new Hook(integration, plugin, className, state, KIND.get(integration), read));
    }

    /**
     * The kind of a hook's event: the integration's own, else one guessed
     * from the event's name, else "other".
     */
    private static String kindOf(Hook h, String name) {
        // A fixed kind wins even when the event's name would suggest another.
        if (h.kind() != null) return h.kind();
        String k = Events.kindOf(name);
        return k != null ? k : "other";
    }

    /**
     * Hooks every companion present now, logs one line naming the
     * integrations found, and watches for plugins enabling and disabling
     * later.
     */
    static void hook(TallaDexPlugin plugin, Events events) {
        // An integration appears once per hooked class, so duplicates are likely; the
        // LinkedHashSet below removes them and keeps their first order.
        List<String> now = new ArrayList<>();
        for (Hook h : HOOKS) {
            if (tryHook(plugin, events, h)) now.add(h.integration());
        }
        if (!now.isEmpty()) {
            plugin.getLogger().info("Events picked up by themselves for Nova players: "
                    + String.join(", ", new LinkedHashSet<>(now)) + " (auto-events in config.yml)");
        }
        // Registered after the first pass, so plugins that enable later are still picked up.
        watch(plugin, events);
    }

    /**
     * Hooks plugins that enable later; when one disables, unregisters our
     * listeners for its classes and drops what it still announced.
     */
    private static void watch(TallaDexPlugin plugin, Events events) {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(PluginEnableEvent e) {
                boolean any = false;
                // Only the plugin that just enabled is offered, and tryHook skips class names
                // already live, so earlier hooks are left alone.
                for (Hook h : HOOKS) any |= tryHook(plugin, events, h, List.of(e.getPlugin()));
                if (any) plugin.getLogger().info("Events of " + e.getPlugin().getName()
                        + " are picked up for Nova players now");
            }

            @EventHandler
            public void off(PluginDisableEvent e) {
                // Compared with the loader recorded for each hooked event class in tryHook.
                ClassLoader gone = e.getPlugin().getClass().getClassLoader();
                // Iterates over a copy because entries are removed from live inside the loop.
                for (var x : new ArrayList<>(live.entrySet())) {
                    if (x.getValue().from() != gone) continue;
                    // Let our listener go along with the plugin's classes,
                    // and drop what the plugin still announced.
                    HandlerList.unregisterAll(x.getValue().listener());
                    live.remove(x.getKey());
                    // Drops by integration, so every entry of that integration leaves the board.
                    events.dropSource(x.getValue().hook().integration());
                }
            }
        }, plugin);
    }

    /**
     * After a config reload: hooks integrations switched on since, and
     * drops what switched-off integrations still show.
     */
    static void reload(TallaDexPlugin plugin, Events events) {
        // tryHook returns early for switched-off integrations and for classes already live, so
        // only newly switched-on ones get registered.
        for (Hook h : HOOKS) tryHook(plugin, events, h);
        // Listeners of switched-off integrations stay registered; the executor checks the switch
        // on every event, so they stay silent and resume without registering again.
        for (Live l : live.values()) {
            if (!plugin.rules().autoEvents(l.hook().integration())) events.dropSource(l.hook().integration());
        }
    }

    /** The kinds of event that hooked, switched-on integrations claim. */
    static java.util.Set<String> kinds(TallaDexPlugin plugin) {
        // The TreeSet keeps the kinds sorted and unique; hooks with no fixed kind never count
        // here, even though kindOf guesses one for their entries.
        java.util.Set<String> out = new java.util.TreeSet<>();
        for (var l : live.values()) if (l.hook().kind() != null
                && plugin.rules().autoEvents(l.hook().integration())) out.add(l.hook().kind());
        return out;
    }

    /**
     * The Event class a hook listens to, loaded from an enabled plugin that
     * is either named like the integration or whose main class shares the
     * event's package family. Null when no such plugin has it.
     */
    static Class<? extends Event> eventClass(Hook h, Iterable<? extends Plugin> plugins) {
        // Checking the resource first skips plugins that lack the class without trying to load it.
        String path = h.className().replace('.', '/') + ".class";
        // The first two package segments, e.g. "com.artillexstudios.".
        String[] seg = h.className().split("\\.");
        // Example: "a.b.c.D" has four segments and gives "a.b."; a name of three segments or fewer
        // gives null, so only a name match can select a plugin.
        String family = seg.length > 3 ? seg[0] + "." + seg[1] + "." : null;
        for (Plugin p : plugins) {
            if (p == null || !p.isEnabled()) continue;
            boolean named = false;
            for (String n : h.plugin().split("\\|")) named |= n.equalsIgnoreCase(p.getName());
            // A plugin qualifies by a matching plugin name or by a main class in the same
            // two-segment package family.
            if (!named && (family == null || !p.getClass().getName().startsWith(family))) continue;
            ClassLoader cl = p.getClass().getClassLoader();
            try {
                if (cl == null || cl.getResource(path) == null) continue;
                // Initialising the class runs its static setup in the companion's loader.
                Class<?> c = Class.forName(h.className(), true, cl);
                // registerEvent needs an Event subclass; any other class of that name is passed
                // over.
                if (!Event.class.isAssignableFrom(c)) continue;
                return c.asSubclass(Event.class);
            } catch (Throwable absent) {
                // Not loadable from this plugin; the next one may have it.
            }
        }
        return null;
    }

    /** Allows at most {@link #BUDGET} new events per integration in any 10 minutes. */
    private static boolean budget(String integration) {
        // Keeps a rolling window per integration: timestamps older than 600000 ms are dropped
        // first, then a new one is refused once eight remain. Example: eight events within the
        // first minute make a ninth at minute five fail, and the next passes once the oldest is
        // over ten minutes old.
        long now = System.currentTimeMillis();
        ArrayDeque<Long> q = spent.computeIfAbsent(integration, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe; computeIfAbsent gives one deque per integration, and this
        // lock serialises its readers and writers.
        synchronized (q) {
            while (!q.isEmpty() && now - q.peekFirst() > 600_000) q.pollFirst();
            if (q.size() >= BUDGET) return false;
            q.addLast(now);
            return true;
        }
    }

    private static final Map<String, ArrayDeque<Long>> spent = new ConcurrentHashMap<>();

    /** At most once per {@code key} per {@code ms}. */
    private static boolean onceIn(String key, long ms) {
        // Example: with ms 600000, a key seen 5 minutes ago is refused, and one seen 11 minutes
        // ago passes and is stamped again.
        long now = System.currentTimeMillis();
        Long last = lastSeen.get(key);
        if (last != null && now - last < ms) return false;
        // Past 4096 keys the whole map is cleared, so any key may pass again before its window
        // ends.
        if (lastSeen.size() > 4096) lastSeen.clear();
        lastSeen.put(key, now);
        return true;
    }

    /** The last time of each key, for {@link #onceIn}. */
    private static final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    /**
     * Sorted names of integrations that have at least one hooked class and are switched on in the
     * rules.
     */
    static Set<String> active(TallaDexPlugin plugin) {
        Set<String> out = new TreeSet<>();
        for (Live l : live.values()) {
            if (plugin.rules().autoEvents(l.hook().integration())) out.add(l.hook().integration());
        }
        return out;
    }

    /** A hooked event class: its hook, our listener, and the class loader it came from. */
    private record Live(Hook hook, Listener listener, ClassLoader from) {}

    /**
     * Keyed by event class name, so each class is registered at most once until its plugin
     * disables.
     */
    private static final Map<String, Live> live = new ConcurrentHashMap<>();

    private static boolean tryHook(TallaDexPlugin plugin, Events events, Hook h) {
        // Offers every plugin the server knows, enabled or not; eventClass skips the disabled
        // ones.
        return tryHook(plugin, events, h, Arrays.asList(Bukkit.getPluginManager().getPlugins()));
    }

    private static boolean tryHook(TallaDexPlugin plugin, Events events, Hook h,
                                   Iterable<? extends Plugin> plugins) {
        // Returns false, and registers nothing, when the integration is switched off, the class is
        // already live or no plugin provides it.
        if (!plugin.rules().autoEvents(h.integration())) return false;
        String key = h.className();
        if (live.containsKey(key)) return false;
        Class<? extends Event> cls = eventClass(h, plugins);
        if (cls == null) return false;
        // Reads the companion's event; a read that fails is a warning
        // once, not an error for whoever fired the event.
        EventExecutor run = (source, event) -> {
            // Skips events that are not of the hooked class, and re-checks the switch so a
            // switched-off integration stays silent without being unregistered.
            if (!cls.isInstance(event) || !plugin.rules().autoEvents(h.integration())) return;
            final Info i;
            try {
                i = h.read().read(event);
            } catch (Throwable readError) {
                events.warnOnce("auto:" + h.integration(),
                        "An event of " + h.plugin() + " could not be read (" + readError
                                + "); tell plugin-help.example/support which version of "
                                + h.plugin() + " you run");
                return;
            }
            if (i == null) return;
            // The name stands in for a missing key, so a Reader may leave the key null.
            String keyText = plain(i.key() != null ? i.key() : i.name());
            if (keyText.isBlank()) return;
            // Start and end hooks of one integration build the same id from the same key text.
            String id = Events.key(h.integration() + ":" + Events.idOf(keyText), null);
            // endIfKnown is used so that an end for something never shown adds nothing.
            if (h.state().equals("ended")) {
                events.endIfKnown(id);
                return;
            }
            String name = titled(plain(i.name()));
            if (name.isBlank()) return;
            // Updates of known events are free; new ones spend the budget.
            if (!events.has(id) && !budget(h.integration())) return;
            Location at = i.where();
            World w = at == null ? null : at.getWorld();
            // An audience is set only for ownWorld entries that have a world; otherwise it is
            // null.
            String audience = i.ownWorld() && w != null ? w.getName() : null;
            // Y is left out for events on the ground.
            events.put(id, name, h.state(), i.seconds(),
                    w, w == null ? null : at.getX(),
                    w == null || i.ground() ? null : at.getY(), w == null ? null : at.getZ(),
                    h.integration(), audience,
                    kindOf(h, name));
        };
        // An empty listener serves as the handle of this one registration, which off() passes to
        // HandlerList.unregisterAll.
        Listener listener = new Listener() {};
        try {
            // Cancelled events are ignored, and MONITOR runs the executor after every other
            // priority.
            Bukkit.getPluginManager().registerEvent(cls, listener, EventPriority.MONITOR, run, plugin, true);
        } catch (Throwable t) {
            // Nothing is recorded in live on failure, so a later tryHook tries again.
            return false;
        }
        // The event class's own loader is kept, which off() compares with the disabling plugin's
        // loader.
        live.put(key, new Live(h, listener, cls.getClassLoader()));
        return true;
    }

    // --- Reflection helpers used by the readers.

    /**
     * Follows a chain of zero-argument getters; each step may list
     * alternative names separated by '|'. Null once a step yields null.
     */
    static Object call(Object o, String... steps) throws ReflectiveOperationException {
        // Example: call(e, "getKoth", "getName|getId") calls getKoth, then the first of getName or
        // getId found on the result.
        for (String step : steps) {
            if (o == null) return null;
            Method found = null;
            for (String name : step.split("\\|")) {
                found = method(o.getClass(), name);
                if (found != null) break;
            }
            // A missing getter is an exception, unlike a null result; maybe() turns both into
            // null.
            if (found == null) throw new NoSuchMethodException(o.getClass().getName() + "." + step + "()");
            o = found.invoke(o);
        }
        return o;
    }

    /** Like {@link #call}, but null instead of an exception. */
    static Object maybe(Object o, String... steps) {
        // Invocation failures arrive as ReflectiveOperationException and are absorbed too.
        try {
            return call(o, steps);
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }

    /**
     * A zero-argument method by name, searched among the declared methods
     * of the class and its superclasses (forcing access where allowed),
     * then among its public methods.
     */
    private static Method method(Class<?> c, String name) {
        // Walks from the class up, leaving out Object, so a subclass's declared method wins over
        // its parents'; non-public methods are found this way as well.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    try {
                        m.setAccessible(true);
                    } catch (RuntimeException rejected) {
                        // Access could not be forced; the method is returned as it is.
                    }
                    return m;
                }
            }
        }
        // Covers public methods the walk misses, such as those declared only on interfaces or on
        // Object.
        try {
            return c.getMethod(name);
        } catch (NoSuchMethodException none) {
            return null;
        }
    }

    static String str(Object o, String... steps) {
        Object v = maybe(o, steps);
        // Any non-null result is turned into text by String.valueOf, not only Strings.
        return v == null ? null : String.valueOf(v);
    }

    static int seconds(Object o, String... steps) {
        Object v = maybe(o, steps);
        // Example: -5 gives 0, 100000 gives 86400, and a non-Number or failed call gives 0.
        return v instanceof Number n ? (int) Math.max(0, Math.min(86_400, n.longValue())) : 0;
    }

    /**
     * The location an object stands for: a Location (with a world), a
     * Block or an Entity, the middle of a box given by its corners, or
     * whatever its location-like getters return, up to four steps deep.
     */
    static Location place(Object o) {
        // Each round either returns a result or steps into the first location-like getter; a
        // Location whose world is null ends the search with null at once.
        for (int depth = 0; depth < 4 && o != null; depth++) {
            if (o instanceof org.bukkit.Location l) return l.getWorld() == null ? null : l;
            if (o instanceof org.bukkit.block.Block b) return b.getLocation();
            if (o instanceof org.bukkit.entity.Entity e) return e.getLocation();
            // Box corners are tried before the centre getters, so a region with both gives the
            // corners' midpoint.
            Location box = middle(maybe(o, "getMin|getMinimum|getMinPoint|getPos1|getCorner1"),
                    maybe(o, "getMax|getMaximum|getMaxPoint|getPos2|getCorner2"), o);
            if (box != null) return box;
            o = maybe(o, "getCenter|getMiddle|getLocation|getSpawnLocation|getLoc|getPosition|toLocation|asLocation|toBukkit|bukkit");
        }
        return null;
    }

    /** The midpoint of two box corners (Locations, or Vectors with the
     *  box's world), at the lower corner's height. */
    private static Location middle(Object a, Object b, Object box) {
        // Both corners must be Locations, and the world is taken from the first one only.
        if (a instanceof org.bukkit.Location la && b instanceof org.bukkit.Location lb
                && la.getWorld() != null) {
            return new org.bukkit.Location(la.getWorld(),
                    (la.getX() + lb.getX()) / 2, Math.min(la.getY(), lb.getY()), (la.getZ() + lb.getZ()) / 2);
        }
        if (a instanceof org.bukkit.util.Vector va && b instanceof org.bukkit.util.Vector vb) {
            Object w = maybe(box, "getWorld");
            // The box's getWorld may return a World or a world name; anything else leaves no world
            // and gives null.
            World world = w instanceof World ww ? ww : w instanceof String s ? Bukkit.getWorld(s) : null;
            if (world != null) return new org.bukkit.Location(world,
                    (va.getX() + vb.getX()) / 2, Math.min(va.getY(), vb.getY()), (va.getZ() + vb.getZ()) / 2);
        }
        return null;
    }

    /**
     * A public field, for the minority of companions that expose state
     * as a field rather than a getter.
     */
    static Object field(Object o, String name) {
        if (o == null) return null;
        try {
            // getField finds only public fields, including inherited ones.
            return o.getClass().getField(name).get(o);
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }

    /**
     * Calls a static no-argument method of a class loaded through the
     * event's own class loader; null when that fails.
     */
    static Object staticCall(Object event, String className, String method) {
        try {
            // The event's loader is used so the companion's classes resolve, as this class cannot
            // see them directly.
            Class<?> c = Class.forName(className, true, event.getClass().getClassLoader());
            Method m = c.getMethod(method);
            return m.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Gets a class's static instance and asks it for one thing by a single
     * argument; an Optional result is unwrapped.
     */
    static Object staticOne(Object event, String className, String instance, String method, Object arg) {
        Object inst = staticCall(event, className, instance);
        if (inst == null || arg == null) return null;
        // Takes the first public method of that name whose single parameter accepts the argument;
        // a failed invocation returns null without trying others.
        for (Method m : inst.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0].isInstance(arg)) continue;
            try {
                Object r = m.invoke(inst, arg);
                return r instanceof Optional<?> o ? o.orElse(null) : r;
            } catch (ReflectiveOperationException | RuntimeException absent) {
                return null;
            }
        }
        return null;
    }

    /**
     * The world an object stands for: a World, a world name, or what its
     * world getters return, up to three steps deep; where there is no
     * further world getter, the world named by the object's name.
     */
    static World world(Object o) {
        // Each round returns a World, resolves a name, or follows one world getter.
        for (int depth = 0; depth < 3 && o != null; depth++) {
            if (o instanceof World w) return w;
            if (o instanceof String s) return Bukkit.getWorld(s);
            Object inner = maybe(o, "getWorld|getBukkitWorld|world|bukkit|get");
            // When there is no world getter, or it returns the same object, the object's own name
            // is resolved as a world name instead.
            if (inner == null || inner == o) {
                Object name = maybe(o, "getName|getWorldName|name");
                return name instanceof String s ? Bukkit.getWorld(s) : null;
            }
            o = inner;
        }
        return null;
    }

    /** A location from a world and three numbers, or null. */
    static org.bukkit.Location xyz(World w, Object x, Object y, Object z) {
        // All three coordinates must be Numbers; any other type gives null.
        if (w == null || !(x instanceof Number nx) || !(y instanceof Number ny) || !(z instanceof Number nz)) return null;
        return new org.bukkit.Location(w, nx.doubleValue(), ny.doubleValue(), nz.doubleValue());
    }

    /** A location from a world and an object with x, y and z getters, or null. */
    static org.bukkit.Location vector(World w, Object v) {
        // Accepts either getX-style getters or record-style x() accessors.
        return w == null || v == null ? null : xyz(w, maybe(v, "getX|x"), maybe(v, "getY|y"), maybe(v, "getZ|z"));
    }

    /** The display name of an envoy: "Envoy" for a blank or default one,
     *  otherwise the name, with " Envoy" added unless it says so already. */
    static String envoy(String name) {
        // Examples: "default" or a blank name give "Envoy", "nether" gives "Nether Envoy", and
        // "Big Envoy Run" stays as written.
        String n = titled(plain(name));
        if (n.isBlank() || n.equalsIgnoreCase("default")) return "Envoy";
        return lower(n).contains("envoy") ? n : n + " Envoy";
    }

    /**
     * The player sees words, not keys: a lowercase id ("desert") becomes
     * "Desert", as does every word of a three-word one ("blue beach
     * boss"), while a name with any capital goes out exactly as written.
     */
    static String titled(String s) {
        // Null and empty are returned unchanged, as is any text with an upper-case letter.
        if (s == null || s.isEmpty() || !s.equals(lower(s))) return s;
        StringBuilder b = new StringBuilder(s.length());
        boolean start = true;
        // Example: "blue beach-boss" becomes "Blue Beach-Boss".
        for (char c : s.toCharArray()) {
            b.append(start ? Character.toUpperCase(c) : c);
            // Words start after spaces and dashes only.
            start = c == ' ' || c == '-';
        }
        return b.toString();
    }

    /**
     * Readable text out of whatever a companion hands us: a String,
     * Optional, CharSequence, adventure Component or a wrapper with a
     * get() returning a String. A bare identity toString ("Type@hash")
     * yields null rather than being shown.
     */
    static String text(Object o) {
        if (o == null) return null;
        if (o instanceof String s) return s;
        // An empty Optional recurses with null and so gives null.
        if (o instanceof java.util.Optional<?> opt) return text(opt.orElse(null));
        if (o instanceof CharSequence cs) return cs.toString();
        try {
            // The adventure classes are looked up by name, so this works whether or not they are
            // on the classpath.
            Class<?> component = Class.forName("net.kyori.adventure.text.Component");
            if (component.isInstance(o)) {
                Class<?> plain = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
                Object ser = plain.getMethod("plainText").invoke(null);
                return (String) plain.getMethod("serialize", component).invoke(ser, o);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError gone) {
            // No adventure API here, or it could not serialize this object.
        }
        // A wrapper whose get() returns a String gives that String; other get() results fall
        // through to toString.
        Object inner = maybe(o, "get");
        if (inner instanceof String s) return s;
        String s = String.valueOf(o);
        // Example: "Foo@1a2b3c" gives null, while "Koth A" is kept.
        return s.matches(".*@[0-9a-f]{4,}$") ? null : s;
    }

    /** The first option that isn't blank once made plain, or null. */
    static String first(String... options) {
        // The option is returned as given, not in its plain form; only the blank test uses
        // plain().
        for (String o : options) if (o != null && !plain(o).isBlank()) return o;
        return null;
    }

    /** Strips colour codes, hex colours and MiniMessage-style tags, turns
     *  underscores into spaces, trims symbols at both ends and caps the
     *  result at 64 characters. Null becomes "". */
    static String plain(String s) {
        if (s == null) return "";
        // Removes hex colours written as an x code followed by six prefixed digits, with either
        // prefix character.
        s = s.replaceAll("(?i)[\u00a7&]x([\u00a7&][0-9a-f]){6}", "");
        s = s.replaceAll("(?i)&#[0-9a-f]{6}", "");
        // Removes single colour and format codes after either prefix character, once the hex forms
        // above are gone.
        s = s.replaceAll("(?i)[\u00a7&][0-9a-fk-or]", "");
        // Tags of up to 40 characters between angle brackets are removed. Example:
        // "&6&l_Desert_KoTH_" loses its codes, then its underscores become spaces, and trimming
        // leaves "Desert KoTH".
        s = s.replaceAll("<[^<>]{1,40}>", "").replace('_', ' ').replaceAll("\\s+", " ").trim();
        // Names start with a letter, digit or opening bracket and end with
        // a letter, digit, closing bracket or '!', '?' or '.'.
        s = s.replaceAll("^[^\\p{L}\\p{N}\\[(]+|[^\\p{L}\\p{N}\\])!?.]+$", "").trim();
        // The cut at 64 characters happens after stripping, so codes never count toward the limit.
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    static String lower(String s) {
        // Locale.ROOT keeps the lowering the same on every server locale; null becomes "".
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Everything here is static, so no instance is ever made.
     */
    private AutoEvents() {}
}
