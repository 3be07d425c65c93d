/*
 * Works out each online player's team from three sources and keeps every viewer's teammate list on
 * the mod in step with it. teamOf checks teams set through the API first, then main-scoreboard
 * teams, then groups formed by a shared placeholder value. tick, called every 2 ticks, rereads
 * placeholder values about every 40 ticks and calls look every refreshTicks; soon schedules one
 * extra look after any change. look stores members' positions in spots and schedules sync for each
 * viewer, which compares the wanted entries with Session.teammates and sends only the differences.
 * The API-side maps teams and teamOf are changed only inside synchronized methods, so the two stay
 * consistent.
 */
package pro.talladex.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.ScoreboardManager;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Legacy;

/**
 * Teams for Nova's teammate view: teams set through the API, scoreboard teams,
 * and teams read from a PlaceholderAPI placeholder.
 */
final class Teams {
    record Team(String id, String color, Set<UUID> members, JsonObject extra) {
        /**
         * Teams built without extras get an empty object, so t.extra() is never null for them.
         */
        Team(String id, String color, Set<UUID> members) { this(id, color, members, new JsonObject()); }
    }

    /** Keys the teammate entry sets itself; extras may not use them. */
    static final Set<String> OWN = Set.of("player", "name", "color", "x", "y", "z", "health", "max_health");

    /** Most teams that can be set through the API. */
    private static final int MAX_TEAMS = 1024;

    /** Most batches sent to one player per sync. */
    private static final int MAX_MESSAGES = 4;

    private final TallaDexPlugin plugin;

    /** Where a member was last seen, with their health. */
    record Mate(String world, double x, double y, double z, double health, double maxHealth) {
        static Mate of(Player p) {
            Location l = p.getLocation();
            double max;
            // If reading max health throws, 20 is used, so a failing read still yields a Mate.
            try { max = p.getMaxHealth(); } catch (RuntimeException e) { max = 20; }
            return new Mate(p.getWorld().getName(), l.getX(), l.getY(), l.getZ(), p.getHealth(), max);
        }
    }

    private final Map<String, Team> teams = new ConcurrentHashMap<>();
    /**
     * Reverse index for API teams, from player UUID to the id in teams, letting teamOf and leave
     * find a player's team without scanning.
     */
    private final Map<UUID, String> teamOf = new ConcurrentHashMap<>();

    /** Scoreboard teams, refreshed on the beat. */
    private volatile Map<UUID, Team> scoreboardTeams = Map.of();
    /** Teams from the PlaceholderAPI placeholder: players whose value matches. */
    private volatile Map<UUID, Team> placeholderTeams = Map.of();
    /** Each player's last read placeholder value. */
    private final Map<UUID, String> partyOf = new ConcurrentHashMap<>();
    private volatile String placeholder;
    /**
     * Counted in ticks but touched only from tick, which steps it by 2.
     */
    private int partyTicks;

    /** Each member's last seen place, for drawing. */
    private final Map<UUID, Mate> spots = new ConcurrentHashMap<>();
    private volatile int refreshTicks = 10;
    private volatile boolean scoreboard;
    private int ticks;
    private final AtomicBoolean soon = new AtomicBoolean(); // only one in flight

    Teams(TallaDexPlugin plugin) { this.plugin = plugin; }

    void configure(Rules r) {
        refreshTicks = r.teamsRefresh();
        scoreboard = r.teamsScoreboard() && !Sched.FOLIA;
        // Turning a source off also empties what it last found, so old teams do not linger.
        if (!scoreboard) scoreboardTeams = Map.of();
        placeholder = r.teamsPlaceholder();
        if (placeholder != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null)
            plugin.getLogger().warning("teams.placeholder needs PlaceholderAPI: no teams from it until it is there");
        if (placeholder == null) {
            placeholderTeams = Map.of();
            partyOf.clear();
        }
    }

    void tick() { // once every 2 ticks
        // Reads only when a placeholder is set and Papi.on is true; at 2 per call, the 20th call
        // reaches 40.
        if (placeholder != null && Papi.on && (partyTicks += 2) >= 40) {
            partyTicks = 0;
            readParties();
        }
        // With refreshTicks 10, ticks goes 2, 4, 6, 8, 10, so look runs on every fifth call and
        // the count restarts.
        if ((ticks += 2) < refreshTicks) return;
        ticks = 0;
        look();
    }

    /** A team changed: look again on the next tick, once however many changes come in. */
    void soon() {
        if (soon.compareAndSet(false, true)) {
            // The flag is cleared before look runs, so a change arriving during look schedules
            // another pass instead of being lost.
            Sched.later(plugin, () -> { soon.set(false); look(); }, 1);
        }
    }

    /** The team a player is on, whoever named the team, or null. */
    Team teamOf(UUID p) {
        String id = teamOf.get(p);
        // An id whose team has since been removed falls through to the other sources.
        Team t = id == null ? null : teams.get(id);
        if (t != null) return t;
        t = scoreboardTeams.get(p);
        return t != null ? t : placeholderTeams.get(p);
    }

    /** Groups online players by their last read placeholder value, and reads the values again for next time. */
    private void readParties() {
        String ph = placeholder;
        Map<String, Set<UUID>> groups = new HashMap<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID u = p.getUniqueId();
            String v = partyOf.get(u);
            // Groups use values read on earlier passes; the reads scheduled below affect only the
            // next pass, so a new value shows up one cycle late.
            if (v != null) groups.computeIfAbsent(v, k -> new LinkedHashSet<>()).add(u);
            Sched.player(plugin, p, () -> {
                if (!p.isOnline()) return;
                String raw = Papi.set(p, ph);
                // A value is dropped when the placeholder came back unchanged, is not truthy per
                // Draw.truthy, is empty after stripping formatting, or is longer than 64
                // characters; kept values are lowercased so different capitalisations form one
                // group.
                String val = raw != null && !raw.equals(ph) && Draw.truthy(raw) ? Legacy.plain(raw).trim() : null;
                if (val == null || val.isEmpty() || val.length() > 64) partyOf.remove(u);
                else partyOf.put(u, val.toLowerCase(Locale.ROOT));
            });
        }
        Map<UUID, Team> out = new HashMap<>();
        for (Map.Entry<String, Set<UUID>> g : groups.entrySet()) {
            // Only groups of 2 to 32 become teams, and the ph: prefix marks the id as coming from
            // the placeholder.
            if (g.getValue().size() < 2 || g.getValue().size() > Draw.TEAM_MEMBERS) continue;
            Team t = new Team("ph:" + g.getKey(), null, Set.copyOf(g.getValue()));
            for (UUID u : g.getValue()) out.put(u, t);
        }
        // Records compare by value, so an unchanged grouping does not trigger another sync.
        if (!out.equals(placeholderTeams)) {
            placeholderTeams = out;
            soon();
        }
    }

    /** Reads where members are and has each viewer's list synced. */
    void look() {
        if (scoreboard) readScoreboard();
        List<Player> members = new ArrayList<>(), viewers = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = plugin.session(p);
            // not on a team: still a viewer if they have teammates to remove
            if (teamOf(p.getUniqueId()) == null) {
                if (s != null && !s.teammates.isEmpty()) viewers.add(p);
                continue;
            }
            members.add(p);
            if (s != null && s.draws("team")) viewers.add(p);
        }
        // With no one to show teams to, stored positions are dropped and nothing is scheduled.
        if (viewers.isEmpty()) { spots.clear(); return; }
        for (Player m : members) {
            // Each position is read in a task scheduled for that member rather than here.
            Sched.player(plugin, m, () -> { if (m.isOnline()) spots.put(m.getUniqueId(), Mate.of(m)); });
        }

        for (Player v : viewers) Sched.player(plugin, v, () -> sync(v, false));
    }

    /**
     * Sends {@code v} the changes to their teammate list; {@code clear} starts the
     * list over. At most MAX_MESSAGES batches go out.
     */
    void sync(Player v, boolean clear) {
        Session s = plugin.session(v);
        if (s == null || !s.draws("team") || !v.isOnline()) return;
        // Clearing the record first means every wanted entry differs from it and is sent again.
        if (clear) s.teammates.clear();
        Team t = teamOf(v.getUniqueId());
        if (t == null && s.teammates.isEmpty() && !clear) return; // nothing to say, nothing to erase
        String world = v.getWorld().getName();
        List<JsonObject> set = new ArrayList<>();
        Map<UUID, String> want = new HashMap<>(); // what their list should read, as shipped
        if (t != null) for (UUID id : t.members()) {
            if (id.equals(v.getUniqueId())) continue;
            Player m = Bukkit.getPlayer(id);
            Mate at = spots.get(id);
            // Members who are offline, have no entry in spots yet, or are hidden from the viewer
            // by canSee are left out, and so are removed if they were sent before.
            if (m == null || at == null || !v.canSee(m)) continue;
            boolean here = at.world().equals(world);
            // position only when in the viewer's world
            JsonObject e = Draw.with(Draw.teammate(id, m.getName(), t.color(),
                    here ? at.x() : null, here ? at.y() : null, here ? at.z() : null,
                    at.health(), at.maxHealth()), t.extra());
            // The entry's JSON text is the comparison key: an entry goes into set only when it
            // differs from what was last recorded for that player.
            String key = e.toString();
            want.put(id, key);
            if (!key.equals(s.teammates.get(id))) set.add(e);
        }
        List<String> remove = new ArrayList<>();
        // Any recorded player not wanted now is removed, such as one who left the team, went
        // offline or became hidden.
        for (UUID id : s.teammates.keySet()) if (!want.containsKey(id)) remove.add(id.toString());
        List<JsonObject> out = Draw.batches("team", clear, set, remove);
        // Batches past MAX_MESSAGES are neither sent nor recorded, so the next sync still finds
        // them different and sends them then.
        for (int i = 0; i < out.size() && i < MAX_MESSAGES; i++) {
            JsonObject m = out.get(i);
            // record what this batch changes before sending it
            if (m.has("remove")) for (JsonElement e : m.getAsJsonArray("remove")) {
                s.teammates.remove(UUID.fromString(e.getAsString()));
            }
            if (m.has("set")) for (JsonElement e : m.getAsJsonArray("set")) {
                UUID id = UUID.fromString(e.getAsJsonObject().get("player").getAsString());
                s.teammates.put(id, want.get(id));
            }
            Wire.send(plugin, v, m);
        }
    }

    /** Every main scoreboard team with 2 to 32 members online. */
    private void readScoreboard() {
        ScoreboardManager sm = Bukkit.getScoreboardManager();
        if (sm == null) return;
        Map<UUID, Team> out = new HashMap<>();
        try {
            for (org.bukkit.scoreboard.Team t : sm.getMainScoreboard().getTeams()) {
                Set<String> entries = t.getEntries();
                if (entries.size() < 2) continue;
                Set<UUID> online = new LinkedHashSet<>();
                for (String e : entries) {
                    // Entries are names, and getPlayerExact finds only online players, so offline
                    // members and entries that match no online player drop out.
                    Player p = Bukkit.getPlayerExact(e);
                    if (p != null) online.add(p.getUniqueId());
                }
                if (online.size() < 2 || online.size() > Draw.TEAM_MEMBERS) continue;
                Team team = new Team("sb:" + t.getName(), colorOf(t), Set.copyOf(online));
                // a player on two teams keeps the first
                for (UUID u : online) out.putIfAbsent(u, team);
            }
        } catch (RuntimeException e) { return; } // a failed read keeps the last result
        scoreboardTeams = out;
    }

    /** The scoreboard team's colour when it is a colour, else null. */
    private static String colorOf(org.bukkit.scoreboard.Team t) {
        try {
            ChatColor c = t.getColor();
            // Formatting codes such as bold are not colours, so those teams get no colour.
            return c != null && c.isColor() ? Legacy.hex(c.getChar()) : null;
        } catch (RuntimeException e) { return null; }
    }

    /** Make {@code id} the team of these players. */
    synchronized boolean set(String id, Collection<? extends Player> members, String color) {
        return set(id, members, color, null);
    }
    /** Make {@code id} the team of these players, with extra fields for their entries. */
    synchronized boolean set(String id, Collection<? extends Player> members, String color, JsonObject extra) {
        // A null member collection or an id rejected by Draw.id(id, 32) changes nothing and
        // returns false.
        if (!Draw.id(id, 32) || members == null) return false;
        // no new id past the cap; updating an existing one is allowed
        if (!teams.containsKey(id) && teams.size() >= MAX_TEAMS) return false;
        Set<UUID> in = new LinkedHashSet<>();
        for (Player p : members) {
            if (p == null) continue;
            // The check runs before adding, so the first 32 distinct non-null players are kept;
            // duplicates collapse in the set.
            if (in.size() >= Draw.TEAM_MEMBERS) {
                plugin.events().warnOnce("team", "Nova shows up to 32 teammates: team " + id
                        + " keeps its first 32 players");
                break;
            }
            in.add(p.getUniqueId());
        }
        Team old = teams.put(id, new Team(id, Draw.color(color), Set.copyOf(in), Draw.extras(extra, OWN)));
        // Two-argument remove clears a player's index entry only while it still points at this id,
        // leaving players already moved elsewhere alone.
        if (old != null) for (UUID u : old.members()) teamOf.remove(u, id);
        for (UUID u : in) {
            String was = teamOf.put(u, id);
            // A player moved here from another API team is taken off that team: moving from a to b
            // shrinks a, and removes a if it is left empty.
            if (was != null && !was.equals(id)) without(was, u);
        }
        soon();
        return true;
    }

    synchronized boolean remove(String id) {
        Team t = id == null ? null : teams.remove(id);
        if (t == null) return false;
        // The conditional remove again leaves index entries for other teams untouched.
        for (UUID u : t.members()) teamOf.remove(u, id);
        soon();
        return true;
    }

    /** Take one player off the team set for them through the API. */
    synchronized boolean leave(UUID p) {
        // Only the API index is consulted; scoreboard and placeholder membership cannot be left
        // here.
        String id = teamOf.remove(p);
        if (id == null) return false;
        without(id, p);
        soon();
        return true;
    }

    private void without(String id, UUID u) {
        Team t = teams.get(id);
        if (t == null) return;
        // Members are held in an unmodifiable set, so a rebuilt Team replaces the old one.
        Set<UUID> rest = new LinkedHashSet<>(t.members());
        rest.remove(u);
        // a team left empty is no team
        if (rest.isEmpty()) teams.remove(id);
        else teams.put(id, new Team(id, t.color(), Set.copyOf(rest), t.extra()));
    }

    /** Forgets where the player was last seen. */
    void quit(Player p) { spots.remove(p.getUniqueId()); }

    /** Who is on which team, one line per team, for display. */
    List<String> list() {
        List<String> out = new ArrayList<>();
        List<Team> all = new ArrayList<>(teams.values());
        all.sort(Comparator.comparing(Team::id));
        for (Team t : all) {
            List<String> names = new ArrayList<>();
            int away = 0;
            for (UUID u : t.members()) {
                Player p = Bukkit.getPlayer(u);
                // Offline members are counted, not named, as in "red: Alice (+2 away)".
                if (p == null) { away++; continue; }
                names.add(p.getName());
            }
            out.add(t.id() + (t.color() == null ? "" : " " + t.color()) + ": "
                    + (names.isEmpty() ? "nobody online" : String.join(", ", names))
                    + (away > 0 ? " (+" + away + " away)" : ""));
        }
        if (scoreboard) out.add("Scoreboard teams with 2 to 32 players online count too (config.yml teams.scoreboard)");
        if (placeholder != null) {
            Set<Team> seen = new LinkedHashSet<>(placeholderTeams.values());
            out.add("By " + placeholder + " (config.yml teams.placeholder): "
                    + seen.size() + " team" + (seen.size() == 1 ? "" : "s") + " of 2 to 32 players online");
        }
        return out;
    }

    /** Ids of the teams set through the API. */
    Set<String> ids() { return teams.keySet(); }
}
