/*
 * Runs the server side of a plugin-message protocol with a client mod. It keeps one Session per
 * online player in a concurrent map, creates it when the player is greeted or an API call needs
 * it, and removes it on quit. onEnable loads the rules and saved state first, then registers the
 * channel, listeners and subsystems, and only then starts the repeating timers that read them.
 * greet sends the hello, rules, waypoints and events in that order. Incoming messages are routed
 * to server commands, configured answers or relays to other players, each behind a per-player rate
 * gate. request, passUpkeep and the per-player setters keep per-session state (pending questions,
 * passes and overrides) that sendRules and the sync calls read back.
 */
package pro.talladex.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

import pro.talladex.plugin.api.NovaPlayerJoinEvent;
import pro.talladex.plugin.api.NovaPlayerVerifiedEvent;
import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Messages;
import pro.talladex.plugin.common.Pass;
import pro.talladex.plugin.common.RateGate;
import pro.talladex.plugin.common.Text;

/**
 * Nova Visuals server plugin: talks to the mod on <b>talladex:api</b>,
 * sends it the server's rules, waypoints and island events, and keeps
 * the verification passes of Nova players up to date.
 */
public final class TallaDexPlugin extends JavaPlugin {

    /**
     * The one channel this plugin registers in both directions; greet and novaListening also check
     * the player's listening channels for it.
     */
    public static final String CHANNEL = "talladex:api";
    public static final int PROTOCOL = 2;

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so get() returns null
     * outside the enabled window; volatile so scheduler threads see the current value.
     */
    private static volatile TallaDexPlugin instance;
    /**
     * Keyed by player UUID; read from timers and per-player scheduler tasks, hence the concurrent
     * map.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Names already warned about by reportUnknown; it stops adding at 256 entries.
     */
    private final Set<String> reportedUnknown = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole by reload, so a reader holding the old object keeps a consistent set of
     * rules.
     */
    private volatile Rules rules;
    private Stats stats;
    /**
     * UUID to the UTC epoch day the player was last welcomed; onNovaHello clears it entirely once
     * it passes 10 000 entries.
     */
    private final Map<UUID, Long> welcomed = new ConcurrentHashMap<>();
    private Nametags nametags;
    private Holograms holograms;
    private Teams teams;
    private ClientObjects objects;
    private Assets assets;
    /**
     * Extra message types added through listen(), at most 32.
     */
    private final Set<String> listens = ConcurrentHashMap.newKeySet();
    /**
     * Versions already logged by noteLatest, capped at 16 so unusual client reports cannot grow it
     * without bound.
     */
    private final Set<String> latestTold = ConcurrentHashMap.newKeySet();
    private volatile String latestKnown;

    public static TallaDexPlugin get() { return instance; }

    @Override
    public void onEnable() {
        // Set before anything else so get() already returns this plugin for the rest of enable.
        instance = this;
        saveDefaultConfig();
        // Rules come first because nearly every later step, including greet and the timers, reads
        // them.
        rules = Rules.load(this);
        stats = new Stats(this);
        stats.load();
        // Reads the day last saved by markEventSent; a missing file or key gives -1, which
        // sendsEvents treats as never sent.
        eventsDay = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "state.yml"))
                .getLong("events-day", -1);

        Messenger messenger = getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(this, CHANNEL);
        // Incoming messages on the channel are handed to a ClientMessages built for this plugin.
        messenger.registerIncomingPluginChannel(this, CHANNEL, new ClientMessages(this));

        getServer().getPluginManager().registerEvents(new Listeners(this), this);
        dropOldBadgeTeam();
        // rewards and events must exist before the timers below, because the bound method
        // reference events::upkeep throws on a null receiver when it is created.
        rewards = new Rewards(this);
        events = new Events(this);
        // 1200 ticks, one minute at 20 ticks a second, matching the once-a-minute proof check in
        // passUpkeep.
        Sched.globalTimer(this, this::passUpkeep, 1200L);
        Sched.globalTimer(this, events::upkeep, 20L);

        // The subsystems are built before configureDrawn and their load calls, and assets must
        // exist before greet calls listened(), which reads assets.count().
        nametags = new Nametags(this);
        holograms = new Holograms(this);
        teams = new Teams(this);
        objects = new ClientObjects(this);
        assets = new Assets(this);
        configureDrawn();
        holograms.load();
        objects.load();
        assets.load();
        // Every 20 ticks drawnTick runs the draw ticks and the profile and cooldown upkeep; assets
        // tick every tick and teams every second tick.
        Sched.globalTimer(this, this::drawnTick, 20L);
        Sched.globalTimer(this, assets::tick, 1L);
        Sched.globalTimer(this, teams::tick, 2L);
        // Hooking the automatic event calendar is deferred by one tick.
        Sched.later(this, () -> AutoEvents.hook(this, events), 1L);

        PluginCommand command = getCommand("nova");
        // Bukkit returns null when the command is not declared, in which case /nova simply has no
        // handler.
        if (command != null) {
            NovaCommand handler = new NovaCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The flag is set as soon as the plugin is present, even if registering the
            // placeholders fails below.
            Papi.on = true;
            try {
                new PapiHook(this).register();
                getLogger().info("PlaceholderAPI found: %talladex_verified%,"
                        + " %talladex_has_nova%, %talladex_version%, %talladex_online%");
            } catch (Throwable t) {               // a half-loaded PAPI must not stop the plugin
                getLogger().warning("PlaceholderAPI placeholders were not registered: " + t);
            }
        }
        // Statistics start only after everything else is in place.
        stats.start();
        // players who connected while the plugin was off (or /reload): greet them now
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players whose client already listens on the channel are greeted; each greeting
            // runs on that player's scheduler.
            if (p.getListeningPluginChannels().contains(CHANNEL)) {
                Sched.player(this, p, () -> greet(p));
            }
        }
        getLogger().info("Ready. " + rules.summary());
    }

    @Override
    public void onDisable() {
        // The null checks let onDisable run after an enable that stopped part-way.
        if (stats != null) stats.saveNow();
        if (rewards != null) rewards.saveNow();
        if (events != null) events.clear();
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        sessions.clear();
        instance = null;
    }

    public Rules rules() { return rules; }

    Stats stats() { return stats; }

    /**
     * Null-safe, so callers can pass a player they have not checked.
     */
    Session session(Player p) { return p == null ? null : sessions.get(p.getUniqueId()); }

    /**
     * A session created here has channel still false until greet sets it, so the API setters can
     * store overrides before the hello.
     */
    Session sessionOrNew(Player p) { return sessions.computeIfAbsent(p.getUniqueId(), k -> new Session()); }

    /** On quit: resolve pending questions, forget the session and the rate gates. */
    void forget(Player p) {
        // Each open question is completed with null, so a caller waiting on request() resumes just
        // as on a timeout.
        Session gone = sessions.remove(p.getUniqueId());
        if (gone != null) {
            for (Session.Asked asked : gone.pending.values()) asked.future.complete(null);
            gone.pending.clear();
        }
        if (assets != null) assets.forget(p.getUniqueId());
        // The rate gates track players by UUID, so their entries are dropped here as well.
        ClientMessages.GATE.forget(p.getUniqueId());
        ClientMessages.FLOOD.forget(p.getUniqueId());
        ClientMessages.LISTENED.forget(p.getUniqueId());
        COMMAND_GATE.forget(p.getUniqueId());
        if (nametags != null) nametags.quit(p);
        if (holograms != null) holograms.quit(p);
        if (teams != null) teams.quit(p);
        if (objects != null) objects.quit(p);
    }

    ClientObjects objects() { return objects; }

    Assets assets() { return assets; }

    /** Is a message type of the client's plugin asked FOR by the server's rules? */
    boolean listens(String type) {
        // Besides the types advertised in listened(), this also accepts asset_get at all times,
        // not only while assets exist.
        return type != null && (listens.contains(type) || rules.messageCommands().containsKey(type)
                || rules.messageAnswers().containsKey(type)
                || rules.messageRelay().containsKey(type)
                || type.equals("asset_get"));
    }

    /** The types in force — to ask them of every joining Nova-player. */
    private Set<String> listened() {
        // A TreeSet gives a sorted, duplicate-free list of the extra types plus every configured
        // command, answer and relay type.
        Set<String> out = new TreeSet<>(listens);
        out.addAll(rules.messageCommands().keySet());
        out.addAll(rules.messageAnswers().keySet());
        out.addAll(rules.messageRelay().keySet());
        // asset_get only while there is anything to hand out
        if (assets.count() > 0) out.add("asset_get");
        return out;
    }

    /** The messages that are for the server's own commands. */
    void messageCommands(Player p, String type, JsonObject m) {
        // Only types configured under message commands run anything; any other type returns here.
        List<String> cmds = rules.messageCommands().get(type);
        if (cmds == null) return;
        // A nonzero gate result skips the whole list; only the result 1 logs the warning, so other
        // nonzero results stay silent.
        int gate = COMMAND_GATE.check(p.getUniqueId(), System.currentTimeMillis());
        if (gate != 0) {                  // a looping mod does not run the commands in a loop
            if (gate == 1) getLogger().warning(p.getName() + " sends Nova messages that run"
                    + " commands too fast; not running them for a few seconds");
            return;
        }
        for (String c : cmds) {
            // A failed placeholder skips only this command; the other commands of the type still
            // run.
            String filled = fillFields(c, p.getName(), m);
            if (filled == null) {
                // The warnOnce key joins the type and the command text, so each distinct failing
                // command is warned about separately.
                events.warnOnce("msgcmd:" + type + c, "nova-messages.commands." + type
                        + ": \"" + c + "\" not run: a field of the message is missing"
                        + " or has more than letters, digits and _ . : -");
                continue;
            }
            Bukkit.dispatchCommand(p, filled);     // the player's own rights, no op, no console
        }
    }

    /**
     * Built with a count of 20 and a window of 10 000 ms, the same shape as the gates
     * configureDrawn rebuilds from the rules.
     */
    static final RateGate COMMAND_GATE = new RateGate(20, 10_000L);

    /** {name} placeholders: the player's name or a field of the message, filled in
     *  only if the value is a short word of letters, digits and _ . : - */
    private static final Pattern FIELD = Pattern.compile("\\{([a-z0-9_]{1,32})}");
    /**
     * No spaces, slashes or quotes are allowed, so a filled value cannot add arguments or a second
     * command: "stone" passes, "stone block" does not.
     */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_.:-]{1,32}");

    /**
     * Replaces each {name} in turn; for "give {player} {item}" with player Steve and
     * {"item":"stone"} the result is "give Steve stone", while a missing item field returns null.
     * {player} always takes the player's name, even if the message has a player field.
     */
    static String fillFields(String cmd, String player, JsonObject m) {
        Matcher x = FIELD.matcher(cmd);
        StringBuilder out = new StringBuilder();
        while (x.find()) {
            String name = x.group(1);
            String v;
            if (name.equals("player")) {
                v = player;
            } else {
                // With no message, every placeholder other than {player} fails and the method
                // returns null.
                JsonElement e = m == null ? null : m.get(name);
                v = e != null && e.isJsonPrimitive() ? e.getAsString() : null;
                // A number that prints as "2.0" becomes "2"; a number sent as 2 already prints as
                // "2" and is left as it is.
                if (v != null && e.getAsJsonPrimitive().isNumber() && v.endsWith(".0")) {
                    v = v.substring(0, v.length() - 2);     // 2.0 in the game is 2, not 2.0
                }
            }
            if (v == null || !SAFE.matcher(v).matches()) return null;   // nothing strange into a command line
            // quoteReplacement keeps the value literal in appendReplacement, where $ and backslash
            // would otherwise be special.
            x.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        // A command with no placeholders comes back unchanged.
        x.appendTail(out);
        return out.toString();
    }

    /**
     * Asking the client's plugin for something: send a message of {@code type}
     * with a fresh "request" id; the future completes with the answer carrying
     * that id, or with null on timeout.
     *
     * Without a session, for a type the player does not draw, for a reserved
     * type or with 64 open questions the future completes with null at once.
     */
    public CompletableFuture<JsonObject> request(Player p, String type, JsonObject fields, long timeoutMs) {
        Session.Asked a = new Session.Asked();
        Session s = session(p);
        // The session must exist, draw this type, the type must not be reserved, and fewer than 64
        // questions may be open.
        if (s == null || !s.draws(type) || Draw.RESERVED.contains(type)
                || s.pending.size() >= 64) {
            a.future.complete(null);
            return a.future;
        }
        // Masking off the sign bit gives a non-negative number written in base 36, at most 13
        // characters, which fits the 40-character limit that requestId accepts.
        String id = Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36);
        // The caller's object is copied so adding "request" never changes it.
        JsonObject m = fields == null ? new JsonObject() : fields.deepCopy();
        m.addProperty("request", id);
        s.pending.put(id, a);                       // before the send: the answer can be fast
        if (!Wire.raw(p, type, m)) {                 // nobody listens (anymore): unwait it
            s.pending.remove(id);
            a.future.complete(null);
            return a.future;
        }
        // Milliseconds become ticks at 50 ms each: 5000 ms gives 100 ticks, 10 ms gives 0 and is
        // raised to 1, and 1 000 000 ms gives 20 000 and is cut to 12 000.
        long ticks = Math.max(1, Math.min(12000, timeoutMs / 50));   // at most 10 min
        Sched.playerLater(this, p, () -> {
            // Two-argument remove succeeds only if this exact Asked is still pending, so a
            // question already answered and removed is not completed a second time.
            if (s.pending.remove(id, a)) a.future.complete(null);    // late answers are simply dropped
        }, ticks);
        return a.future;
    }

    /**
     * Answers use a fixed gate; the relay gate is volatile because configureDrawn swaps in a new
     * one when the configured limit changes.
     */
    static final RateGate ANSWER_GATE = new RateGate(40, 10_000L);
    static volatile RateGate RELAY_GATE = new RateGate(40, 10_000L);
    /**
     * -1 matches no configured limit, so the first configureDrawn always builds RELAY_GATE.
     */
    private int relayPer10s = -1;

    /** Answers a message type with the configured fields, placeholders filled in. */
    void messageAnswer(Player p, String type, JsonObject m) {
        JsonObject fields = rules.messageAnswers().get(type);
        if (fields == null) return;
        int gate = ANSWER_GATE.check(p.getUniqueId(), System.currentTimeMillis());
        if (gate != 0) {                             // a looping mod does not hang the server's answers
            if (gate == 1) getLogger().warning(p.getName()
                    + " asks the server too often; not answering for a few seconds");
            return;
        }
        // String values of the configured fields go through placeholder substitution for this
        // player before sending.
        JsonObject out = Draw.mapStrings(fields, l -> Papi.set(p, l)).getAsJsonObject();
        // The reply carries the question's id as reply_to only when requestId accepts it;
        // otherwise the answer is sent without it.
        String id = requestId(m);
        if (id != null) out.addProperty("reply_to", id);   // a question gets its answer back
        Wire.raw(p, type, out);
    }

    /** The "request" id of a message if it is a short safe word, else null. */
    static String requestId(JsonObject m) {
        JsonElement r = m == null ? null : m.get("request");
        if (r == null || !r.isJsonPrimitive()) return null;
        String id = r.getAsString();
        // 1 to 40 letters, digits, _ or -: a request of 123 gives "123", while "a b" or a
        // 41-character id gives null.
        return id.matches("[A-Za-z0-9_-]{1,40}") ? id : null;
    }

    /** The Nova player passes the message on to their team / near by —
     *  other Nova-players draw it, other players never see anything. */
    void relay(Player from, String type, JsonObject m) {
        // The configured target is "team", "world" or "nearby:<blocks>"; any other value passes
        // the message to every Nova player who draws the type, in any world.
        String to = rules.messageRelay().get(type);
        if (to == null) return;
        int gate = RELAY_GATE.check(from.getUniqueId(), System.currentTimeMillis());
        if (gate != 0) {
            if (gate == 1) getLogger().warning(from.getName()
                    + " sends Nova messages to other players too fast; not passing them on for a few seconds");
            return;
        }
        // A one-element array serves as an output flag that relayFields can set.
        boolean[] dropped = {false};
        JsonObject out = relayFields(m, dropped);
        if (dropped[0]) {                    // only short words, numbers and true/false are passed on
            events.warnOnce("relay:" + type, "nova-messages.relay." + type
                    + ": fields with text or more inside are not passed on, only numbers,"
                    + " true/false and short words");
        }
        // from and from_name are added after filtering, and relayFields never copies those keys,
        // so a client cannot supply its own sender fields.
        out.addProperty("from", from.getUniqueId().toString());
        out.addProperty("from_name", from.getName());
        // A message longer than 4096 characters once serialized is dropped without a warning.
        if (out.toString().length() > 4096) return;
        // Sender name, world and location are captured now; each receiver is checked against these
        // values later on its own scheduler.
        UUID me = from.getUniqueId();
        String world = from.getWorld().getName();
        Location at = from.getLocation();
        // For "nearby:32" the range is 32, and receivers are later compared by squared distance
        // against 1024.
        double range = to.startsWith("nearby:") ? Double.parseDouble(to.substring(7)) : -1;
        Set<UUID> team = null;
        if (to.equals("team")) {
            Teams.Team t = teams.teamOf(me);
            if (t == null) return;           // nobody to pass it on to
            team = t.members();
        }
        for (Player r : Bukkit.getOnlinePlayers()) {
            if (r.getUniqueId().equals(me)) continue;
            if (team != null && !team.contains(r.getUniqueId())) continue;
            Session rs = session(r);
            // Receivers need a session with the channel open that draws this type, so players
            // without the mod never get it.
            if (rs == null || !rs.channel || !rs.draws(type)) continue;
            boolean sameWorld = to.equals("world") || range > 0;
            Sched.player(this, r, () -> {    // on the receiver's own scheduler
                // Online, world and distance are checked inside the task because the receiver may
                // have quit or moved since the loop ran.
                if (!r.isOnline()) return;
                if (sameWorld && !r.getWorld().getName().equals(world)) return;
                if (range > 0 && r.getLocation().distanceSquared(at) > range * range) return;
                Wire.raw(r, type, out);
            });
        }
    }

    /** The short words that may be passed on. */
    private static final Pattern WORD =
            Pattern.compile("[A-Za-z0-9_.:#-]{1,64}");

    /** Envelope fields that are never passed on. */
    private static final Set<String> NOT_RELAYED = Set.of("type", "request", "reply_to", "more", "from", "from_name");

    /** The fields that may be passed on: short words, numbers, booleans, and
     *  short arrays of them. */
    static JsonObject relayFields(JsonObject m, boolean[] dropped) {
        // After 32 fields have been copied the rest are skipped without setting dropped; envelope
        // keys are skipped the same way.
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : m.entrySet()) {
            if (NOT_RELAYED.contains(e.getKey()) || out.size() >= 32) continue;
            JsonElement v = e.getValue();
            if (safe(v)) {
                out.add(e.getKey(), v.deepCopy());
            } else if (v.isJsonArray() && v.getAsJsonArray().size() <= 16) {
                boolean ok = true;
                for (JsonElement x : v.getAsJsonArray()) ok &= safe(x);
                if (ok) out.add(e.getKey(), v.deepCopy());
                else    dropped[0] = true;
            } else {
                dropped[0] = true;
            }
        }
        return out;
    }

    /**
     * Booleans pass, numbers pass only when finite, and strings must match WORD; objects, arrays
     * and null are rejected.
     */
    private static boolean safe(JsonElement v) {
        if (v == null || !v.isJsonPrimitive()) return false;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return true;
        if (p.isNumber()) {
            // A number that cannot be read as a double throws NumberFormatException, which counts
            // as not safe.
            try { return Double.isFinite(p.getAsDouble()); }
            catch (NumberFormatException e) { return false; }
        }
        return WORD.matcher(p.getAsString()).matches();
    }

    /** A copy of the details a player's mod sent at the handshake, or null. */
    public JsonObject helloOf(Player p) {
        Session s = session(p);
        JsonObject h = s == null ? null : s.hello;
        // A deep copy, so a caller cannot change the session's stored handshake.
        return h == null ? null : h.deepCopy();
    }

    /** The names of the rule profiles that apply to this player now. */
    List<String> profilesOf(Player p) {
        // Profiles keep their configured order; one applies only if both its permission and its
        // condition pass.
        List<Rules.Profile> all = rules.profiles();
        if (all.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (Rules.Profile pr : all) {
            if (pr.permission() != null && !p.hasPermission(pr.permission())) continue;
            if (pr.when() != null && !Draw.condition(pr.when(), l -> Papi.set(p, l))) continue;
            out.add(pr.name());
        }
        // An unmodifiable list, compared with equals in profilesCheck, where the same profiles in
        // a different order also count as a change.
        return List.copyOf(out);
    }

    /** Resends the rules when the player's profiles changed. */
    void profilesCheck(Player p) {
        Session s = session(p);
        if (s == null || !s.channel || !p.isOnline()) return;
        List<String> now = profilesOf(p);
        // An unchanged list sends nothing; a change resends the rules and tells the event
        // calendar.
        if (now.equals(s.profiles)) return;
        s.profiles = now;
        sendRules(p, false);
        events.rulesChanged(p);
    }

    /** More message types to ask of Nova clients (at most 32, reserved ones never). */
    public void listen(Collection<String> types) {
        for (String t : types) {
            // Types that fail Draw.type or are reserved are ignored, and once 32 are held further
            // ones are dropped without notice.
            if (Draw.type(t) && !Draw.RESERVED.contains(t) && listens.size() < 32) listens.add(t);
        }
    }

    /** Notes a newer plugin version reported by a client, logged once per version. */
    private void noteLatest(String latest) {
        // Only a version strictly newer than this plugin's own is noted.
        if (latest == null || compareVersions(latest, getDescription().getVersion()) <= 0) return;
        latestKnown = latest;
        // add returns false for a version already logged, so each one is logged once.
        if (latestTold.size() < 16 && latestTold.add(latest)) {
            getLogger().info("Nova Visuals plugin " + latest + " is out (this server has "
                    + getDescription().getVersion()
                    + "): plugin-site.example/server. Everything here keeps working without it.");
        }
    }

    String latestKnown() { return latestKnown; }

    /** Compares dotted version numbers part by part; what follows the digits of a part is ignored. */
    static int compareVersions(String a, String b) {
        // a is split on dots only, b on dots and dashes: comparing "2.3.1" with "2.3-SNAPSHOT"
        // gives parts 2,3,1 against 2,3,0, so the result is positive; "2.3" equals "2.3.0" because
        // missing parts count as 0, and "2.10" is newer than "2.9".
        String[] x = a.split("\\.");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        // Everything from the first non-digit on is cut: "3b" gives 3, and "rc1" or "SNAPSHOT"
        // becomes empty and counts as 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    boolean novaListening(Player p) {
        return p != null && p.getListeningPluginChannels().contains(CHANNEL);
    }

    /** The island event calendar. */
    Events events() { return events; }

    void onPass(Player p, Session s, Pass pass) {
        // A null pass means the session has not been verified yet, so this is its first pass.
        boolean firstPass = s.pass == null;
        s.pass = pass;
        s.passError = null;
        if (firstPass) {
            Sched.player(this, p, () -> profilesCheck(p));
            noteLatest(s.pluginLatest);
            // Rewards and the verified event fire once per session, not on each renewal.
            rewards.grant(p);
            Bukkit.getPluginManager().callEvent(
                    new NovaPlayerVerifiedEvent(p, pass.partner, pass.perks));
        }
    }

    /** Every minute: asks Nova players for a new proof when they have none or theirs expires soon. */
    private void passUpkeep() {
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = session(p);
            // Only sessions with the channel open, the mod present and protocol 2 or higher are
            // asked for proof.
            if (s == null || !s.channel || !s.nova || s.protocol < 2) continue;
            Pass pass = s.pass;
            // renew only what expires soon; ask only those who had no reply long enough
            boolean ask = pass == null
                    ? now - Math.max(s.helloAt, s.passAskedAt) > 300_000
                    : pass.expiresAt - now / 1000 < 900 && now - s.passAskedAt > 120_000;
            if (!ask) continue;
            // Stamped before sending, so the next minute's run waits for its own interval and does
            // not resend.
            s.passAskedAt = now;
            Wire.send(this, p, Messages.wantProof());
        }
    }

    /** The online players with Nova Visuals. */
    public List<Player> novaPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (hasNova(p)) out.add(p);
        return out;
    }

    /** The hello to a player listening on the channel, then the rules, waypoints and events. */
    void greet(Player p) {
        // The check is repeated because greet runs later on the player's scheduler, when the
        // player may have left.
        if (!p.isOnline() || !p.getListeningPluginChannels().contains(CHANNEL)) return;
        Session s = sessionOrNew(p);
        s.channel = true;
        // The nonce is made once per session and reused if greet runs again; the first greeting is
        // also the only one that clears old waypoints.
        boolean first = s.nonce == null;
        if (first) s.nonce = Messages.newNonce();
        Wire.send(this, p, Messages.hello("server", getDescription().getVersion(), sendsEvents(),
                s.nonce, AutoEvents.kinds(this), listened()));
        if (first) Wire.waypointRemove(p, "*");    // clear waypoints left over from before
        // Recording the world here lets worldMaybeChanged spot the next change.
        s.world = p.getWorld().getName();
        s.profiles = profilesOf(p);
        // Forced, so the rules are resent even if they equal those sent before.
        sendRules(p, true);
        sendWaypoints(p);
        events.sendAll(p);
        // Folia: world changes are watched per player
        if (Sched.FOLIA && !s.watching) {
            s.watching = true;
            Sched.playerTimer(this, p, () -> worldMaybeChanged(p), 20L);  // once a second
        }
    }

    /** A player switched worlds: the world rules and the places of the new world. */
    void worldMaybeChanged(Player p) {
        Session s = session(p);
        if (s == null || !s.channel || !p.isOnline()) return;
        String w = p.getWorld().getName();
        // Nothing happens while the world name is unchanged, so the per-second timer is cheap.
        if (w.equals(s.world)) return;
        s.world = w;
        // Profiles are recomputed first because sendRules reads them; the drawn layers then resync
        // without forcing.
        s.profiles = profilesOf(p);
        sendRules(p, false);
        sendWaypoints(p);
        events.worldChanged(p);
        nametags.sync(p, false);
        holograms.sync(p, false);
        teams.sync(p, false);
        objects.sync(p, false);
    }

    /** Does this server send island events itself: by the rules, or it sent one within the last 30 days? */
    boolean sendsEvents() {
        // && binds before ||: with eventsDay 100, a current day of 130 gives true and 131 gives
        // false, and -1 always gives false.
        return rules.eventsFromPluginOnly()
                || eventsDay >= 0 && LocalDate.now(ZoneOffset.UTC).toEpochDay() - eventsDay <= 30;
    }

    /**
     * Volatile because markEventSent writes it from any thread and sendsEvents reads it during
     * greet.
     */
    private volatile long eventsDay = -1;

    /** Notes that an island event was sent today, saved to state.yml. */
    public void markEventSent() {
        long t = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        if (eventsDay == t) return;            // saved once a day
        // Updated before the save is queued, so further calls on the same day return at once.
        eventsDay = t;
        Sched.async(this, () -> {              // no blocking file write in a game tick
            YamlConfiguration y = new YamlConfiguration();
            y.options().header("The last day this server sent an island event (days since 1970-01-01, UTC).");
            y.set("events-day", t);
            try { y.save(new File(getDataFolder(), "state.yml")); }
            catch (Exception e) { getLogger().warning("state.yml not saved: " + e); }
        });
    }

    /**
     * The world rules sent to the client's plugin; unless forced, only
     * when they changed since the last send.
     */
    void sendRules(Player p, boolean force) {
        Session s = session(p);
        if (s == null || !s.channel) return;
        // Both objects are built from the world, the session's overrides and its profiles; joining
        // their text gives a key that changes whenever either does.
        JsonObject off = rules.offFor(p.getWorld().getName(), s.extraOff, s.profiles);
        JsonObject set = rules.setFor(p.getWorld().getName(), s.extraSet, s.profiles);
        String key = off + "|" + set;
        if (!force && key.equals(s.lastRules)) return;
        s.lastRules = key;
        // The cap is checked before adding, so one batch can take the set somewhat past 2048.
        if (s.sentNames.size() < 2048) {                  // the names sent so far, capped
            s.sentNames.addAll(Messages.namesIn(off));
            s.sentNames.addAll(Messages.namesInSet(set));
        }
        Wire.send(this, p, Messages.rules("server", off, set));
    }

    /** The API keys and the rule type each stands for. */
    private static final Map<String, String> API_KEYS = Map.of(
            "groups", "groups", "modules", "module", "widgets", "widget", "events", "event",
            "automarkers", "automarker", "settings", "setting", "options", "option");

    // PLUGIN API: the mod's settings for one player
    /**
     * Turns mod settings off for THIS player, this connection only.
     * {@code key} is one of {@code "groups"}, {@code "modules"}, {@code "widgets"},
     * {@code "events"}, {@code "automarkers"}, {@code "settings"}, {@code "options"}.
     * Names are trimmed; empty ones and those over 80 characters are skipped,
     * at most 256 per key.
     *
     * @return true if the player was listening; false if not, or for an unknown key
     */
    public boolean disableFor(Player p, String key, Collection<String> names) {
        // Keys are matched case-insensitively; a null or unknown key, a null player or null names
        // return false and store nothing.
        String type = key == null ? null : API_KEYS.get(key.toLowerCase(Locale.ROOT));
        if (p == null || type == null || names == null) return false;
        Session s = sessionOrNew(p);
        // Each rule type gets its own concurrent set, created on first use and kept until the
        // session is forgotten.
        Set<String> set = s.extraOff.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet());
        for (String n : names) {
            String t = n == null ? "" : n.trim();
            // Once a type holds 256 names, further names are skipped.
            if (t.isEmpty() || t.length() > 80 || set.size() >= 256) continue;
            // Group names are stored in lower case; names of other types keep their case.
            set.add("groups".equals(type) ? t.toLowerCase(Locale.ROOT) : t);
        }
        Sched.player(this, p, () -> {            // off the caller's thread
            sendRules(p, false);                  // a changed set is resent, an equal is not
            events.rulesChanged(p);
        });
        // The names are stored even when false is returned, and reach the client once the player
        // is greeted.
        return s.channel;
    }

    /**
     * Sets a mod setting for one player, this connection only.
     * At most 128 keys per player.
     *
     * @param value whatever the mod stores there (or null removes the entry)
     * @return true if the player was listening
     */
    public boolean setFor(Player p, String key, Object value) {
        // A null, blank or over-100-character key is refused and nothing is sent.
        if (p == null || key == null || key.isBlank() || key.length() > 100) return false;
        Session s = sessionOrNew(p);
        if (value == null) {
            s.extraSet.remove(key);
        } else {
            // Replacing a key that already exists is allowed at the 128 limit; only new keys are
            // refused.
            if (s.extraSet.size() >= 128 && !s.extraSet.containsKey(key)) return false;
            s.extraSet.put(key, Draw.tree(value));
        }
        Sched.player(this, p, () -> sendRules(p, false));
        return s.channel;
    }

    /**
     * Clears the overrides set with the two calls above for this player
     * and re-sends their rules.
     *
     * @return true if the player was listening
     */
    public boolean resetFor(Player p) {
        // Unlike the two setters, this never creates a session; with none there is nothing to
        // clear.
        Session s = session(p);
        if (s == null) return false;
        s.extraOff.clear();
        s.extraSet.clear();
        Sched.player(this, p, () -> {
            sendRules(p, false);
            events.rulesChanged(p);
        });
        return s.channel;
    }

    /** The configured waypoints of the player's world; those of other worlds are removed. */
    void sendWaypoints(Player p) {
        Session s = session(p);
        if (s == null || !s.channel) return;
        World w = p.getWorld();
        String world = w.getName();
        Map<String, Rules.Waypoint> here = rules.waypointsIn(world);
        // remove the ones that are not in this world
        for (String id : new ArrayList<>(s.configWaypoints)) {
            if (!here.containsKey(id)) {
                Wire.waypointRemove(p, id);
                s.configWaypoints.remove(id);
            }
        }
        for (Map.Entry<String, Rules.Waypoint> e : here.entrySet()) {
            Rules.Waypoint wp = e.getValue();
            String id = e.getKey();
            // The spot is found asynchronously around the block's center, hence the +.5 on x and
            // z.
            events.placeCached(w, wp.x() + .5, (double) wp.y(), wp.z() + .5, r -> {
                Places.Spot spot = r.spot();
                if (spot == null) {   // not placed: warn and skip
                    events.warnOnce("cfg", "waypoints." + world + "." + id.substring(4)
                            + " is not shown: " + r.why());
                    return;
                }
                Sched.player(this, p, () -> {   // back on the player's scheduler
                    if (!p.isOnline() || !p.getWorld().getName().equals(world)) return;
                    if (Wire.waypoint(p, id, wp.name(), spot.x(), spot.y(), spot.z(),
                            86_400, wp.color(), wp.icon(), wp.extra())) {
                        // Only waypoints the client was actually sent are recorded, so later
                        // removals target shown ones only.
                        s.configWaypoints.add(id);
                    }
                });
            });
        }
    }

    /** The server-side part of greeting a Nova-player: welcome, announce to staff, join event. */
    void onNovaHello(Player p, Session s) {
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        long before = stats.seen(p.getUniqueId());
        // put returns the previous day, so a second hello on the same day sees it and skips the
        // welcome.
        Long w = welcomed.put(p.getUniqueId(), today);
        // once per UTC day, never per session
        boolean firstToday = before != today && (w == null || w != today);
        if (rules.welcomeEnabled() && firstToday) {
            Wire.notify(p, rules.welcomeTitle(), rules.welcomeText(), "info", 5, "★");
        }
        // The map is cleared wholesale; after that, stats.seen still stops a repeat welcome on the
        // same day.
        if (welcomed.size() > 10_000) welcomed.clear();
        if (rules.announce()) {
            String line = ChatColor.LIGHT_PURPLE + "✦ " + ChatColor.WHITE + p.getName()
                    + ChatColor.GRAY + " joined with Nova Visuals " + s.modVersion;
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("talladex.notify")) staff.sendMessage(line);
            }
        }
        // The join event fires on every hello, not only on the first of the day.
        Bukkit.getPluginManager().callEvent(new NovaPlayerJoinEvent(p, s.modVersion));
    }

    /** Once-per-name warning for unknown names in the config. */
    void reportUnknown(Collection<String> names) {
        List<String> fresh = new ArrayList<>();
        for (String n : names) {
            // Only names not seen before are reported, and nothing new is tracked after 256.
            if (reportedUnknown.size() < 256 && reportedUnknown.add(n)) fresh.add(n);
        }
        if (!fresh.isEmpty()) {
            getLogger().warning("Nova Visuals does not know " + String.join(", ", fresh)
                    + " — check the spelling in config.yml (names are listed on plugin-site.example/server).");
        }
    }

    /** Reloads the rules from config.yml; returns an error message or null. */
    String reload() {
        // check the file first: a broken one keeps the rules in force
        File f = new File(getDataFolder(), "config.yml");
        if (f.isFile()) {
            try {
                // Parsing into a throwaway configuration tests the file without touching the one
                // in force.
                new YamlConfiguration().load(f);
            } catch (Exception e) {
                String why = "config.yml has an error, the rules in force stay: "
                        + Text.yamlError(e.getMessage());
                getLogger().severe(why);
                return why;
            }
        }
        // The live configuration and rules are replaced only after that check passes.
        reloadConfig();
        rules = Rules.load(this);
        stats.setEnabled(rules.statsEnabled());
        configureDrawn();
        holograms.load();
        objects.load();
        assets.load();
        // redraw at once, not on the next tick
        holograms.soon();
        nametags.soon();
        teams.soon();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = session(p);
            if (s != null && s.channel) {
                // Each player's update runs on that player's scheduler; the session captured here
                // is the one current at reload.
                Sched.player(this, p, () -> {
                    if (!p.isOnline()) return;          // left while /reload was running
                    s.profiles = profilesOf(p);
                    sendRules(p, false);
                    sendWaypoints(p);
                    events.rulesChanged(p);             // an enabled event appears at once
                });
            }
        }
        // Cached spot lookups are forgotten so the waypoints of the new rules are placed again.
        events.forgetPlaces();
        // a new calendar runs at once — not only on restart
        AutoEvents.reload(this, events);
        // Also run on reload, so the old team is removed without a restart.
        dropOldBadgeTeam();
        return null;
    }

    /** Removes the team "nova_badge" of plugin 2.1 from the main scoreboard. */
    private void dropOldBadgeTeam() {
        // Skipped when the scheduler reports no main scoreboard; any runtime error is only logged.
        if (Sched.FOLIA) return;   // no main scoreboard on Folia
        try {
            ScoreboardManager m = Bukkit.getScoreboardManager();
            Team t = m == null ? null : m.getMainScoreboard().getTeam("nova_badge");
            if (t == null) return;
            t.unregister();
            getLogger().info("Removed the team nova_badge of plugin 2.1: Nova draws its logo by"
                    + " the names of Nova players itself now, for Nova players only.");
        } catch (RuntimeException e) {
            getLogger().warning("Could not remove the team nova_badge of plugin 2.1: " + e);
        }
    }

    Nametags nametags() { return nametags; }

    Holograms holograms() { return holograms; }

    Teams teams() { return teams; }

    /** Once at enable and on /reload: the draw policy from the rules. */
    private void configureDrawn() {
        nametags.configure(rules);
        holograms.configure(rules);
        teams.configure(rules);
        objects.configure(rules.objects());
        // new gates only when the limits change
        if (ClientMessages.LISTENED == null || listenedPer10s != rules.messagesPer10s()) {
            listenedPer10s = rules.messagesPer10s();
            ClientMessages.LISTENED = new RateGate(listenedPer10s, 10_000L);
        }
        if (relayPer10s != rules.relayPer10s()) {
            relayPer10s = rules.relayPer10s();
            RELAY_GATE = new RateGate(relayPer10s, 10_000L);
        }
        // The asset limits are passed on every call, since configureDrawn runs at enable and on
        // every reload.
        assets.configure(rules.assetsMaxFile(), rules.assetsMaxTotal());
    }
    private int listenedPer10s = -1;
    /**
     * Counts drawnTick runs, one a second, between profile checks.
     */
    private int profileSeconds;

    private void drawnTick() {
        nametags.tick();
        holograms.tick();
        objects.tick();
        // if-profiles upkeep: permission/world changes without a /reload
        if (!rules.profiles().isEmpty() && ++profileSeconds >= rules.profilesRefresh()) {
            profileSeconds = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                Session s = session(p);
                if (s != null && s.channel) {
                    Sched.player(this, p, () -> profilesCheck(p));
                }
            }
        }
        // cooldowns for the players who draw them
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = session(p);
            if (s == null || !s.draws("cooldowns")) continue;
            Cooldowns.drain(this, p, s);
        }
    }

    /** After a player's hello: everything drawn for them is sent again. */
    void drawHello(Player p, Session s) {
        // true forces a full resend to this player; soon() then asks the nametags and team layers
        // to redraw promptly when the player draws them.
        nametags.sync(p, true);
        holograms.sync(p, true);
        Cooldowns.hello(this, p, s);
        teams.sync(p, true);
        objects.sync(p, true);
        assets.hello(p, s);
        if (s.draws("nametags")) nametags.soon();
        if (s.draws("team")) teams.soon();
    }

    public boolean hasNova(Player p) { Session s = session(p); return s != null && s.nova; }

    /**
     * Verified means a live pass, while onPass and passUpkeep look at the stored pass itself.
     */
    public boolean isVerified(Player p) { Session s = session(p); return s != null && s.livePass() != null; }

    /** The names a verified player's active pass grants. */
    public Set<String> perks(Player p) {
        Session s = session(p);
        Pass pass = s == null ? null : s.livePass();
        // Without a live pass this is an empty set; otherwise it is the pass's own perks set.
        return pass == null ? Set.of() : pass.perks;
    }

    /**
     * Assigned in onEnable before the timers that use them start.
     */
    private Rewards rewards;
    private Events events;
}
