/*
 * Handles the staff command and its tab completion. Every call is re-split into quote-aware words,
 * and for the subcommands that take them, trailing key=value extras are peeled off; a switch then
 * hands the words to one handler per subcommand. Handlers turn a target word into the online
 * players whose session has the channel open, call the plugin's stores or the Wire senders, and
 * reply with how many players were reached. The object and send subcommands read the raw joined
 * line instead, so a JSON object at its end keeps its spacing and quotes. All replies go through
 * ok or err, and a number that fails to parse anywhere surfaces as one reply from onCommand.
 */
package pro.talladex.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Pass;

/** Everything staff can do: see who has Nova, send things to them. Tab
 *  completion narrows by prefix; a command with too few words answers with
 *  its usage line. */
final class NovaCommand implements TabExecutor {

    /**
     * First words offered by tab completion. The alias "holo" works in onCommand but is not
     * offered here.
     */
    private static final List<String> SUBS = List.of(
            "status", "stats", "reload", "notify", "event", "waypoint", "waypoint-remove",
            "nametag", "nametag-reset", "hologram", "cooldown", "cooldown-remove",
            "team", "team-remove", "object", "object-remove", "send");
    /**
     * Second words offered after hologram or holo; they match the cases of hologramCmd.
     */
    private static final List<String> HOLO_SUBS =
            List.of("create", "addline", "setline", "removeline", "move",
                    "option", "delete", "list");

    /**
     * Every store, session lookup and reload goes through this instance; the class keeps no state
     * of its own.
     */
    private final TallaDexPlugin plugin;

    NovaCommand(TallaDexPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] raw) {
        // Bukkit has already split on spaces. Joining and re-splitting with tokens lets a quoted
        // phrase such as "Boss fight" arrive as one word, and runs of spaces yield no empty words.
        String line = String.join(" ", raw);
        List<String> a = tokens(line);
        // extrasAtEnd removes the extras from a itself, so the six handlers see only their
        // positional words. Other subcommands get an empty object, and their trailing key=value
        // words stay where they are.
        JsonObject extra = !a.isEmpty() && EXTRA_SUBS.contains(a.get(0).toLowerCase(Locale.ROOT))
                ? extrasAtEnd(a) : new JsonObject();
        // No words at all shows the server-wide status; an unknown first word falls through to
        // help.
        String sub = a.isEmpty() ? "status" : a.get(0).toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "status" -> status(sender, a.size() > 1 ? a.get(1) : null);
                case "stats" -> stats(sender);
                case "reload" -> {
                    // reload gives null on success or a reason, which is shown in red.
                    String problem = plugin.reload();
                    if (problem != null) err(sender, problem);
                    else ok(sender, "Reloaded. " + plugin.rules().summary());
                }
                case "notify" -> notifyCmd(sender, a, extra);
                case "event" -> eventCmd(sender, a, extra);
                case "waypoint" -> waypointCmd(sender, a, extra);
                case "waypoint-remove" -> removeCmd(sender, a);
                case "nametag" -> nametagCmd(sender, a, extra);
                case "nametag-reset" -> nametagResetCmd(sender, a);
                case "hologram", "holo" -> hologramCmd(sender, a);
                case "cooldown" -> cooldownCmd(sender, a, extra);
                case "cooldown-remove" -> cooldownRemoveCmd(sender, a);
                case "team" -> teamCmd(sender, a, extra);
                case "team-remove" -> teamRemoveCmd(sender, a);
                // object and send take the untokenized line so the JSON at its end keeps its exact
                // spacing and quotes.
                case "object" -> objectCmd(sender, line);
                case "object-remove" -> objectRemoveCmd(sender, a);
                case "send" -> sendCmd(sender, line);
                default -> help(sender);
            }
        } catch (NumberFormatException e) {
            // Integer.parseInt puts "For input string: " before the offending text, and that
            // prefix is cut here; num throws with the bare token, so its message passes unchanged.
            // Example: seconds typed as 5s reply Not a number: "5s".
            err(sender, "Not a number: " + e.getMessage().replace("For input string: ", ""));
        }
        // Always true, so Bukkit never prints the plugin.yml usage; each handler writes its own
        // usage line instead.
        return true;
    }

    // --- status / stats ----------------------------------------------------

    private void status(CommandSender s, String name) {
        // With a name, only that player's session is reported, and the method returns before the
        // server-wide summary.
        if (name != null) { // one player: what they answered last
            Player p = Bukkit.getPlayerExact(name);
            if (p == null) { err(s, name + " is not online"); return; }
            Session x = plugin.session(p);
            // A missing session and a closed channel both count as a player without the client.
            if (x == null || !x.channel) {
                ok(s, p.getName() + ": no Nova Visuals");
                return;
            }
            // x.nova tells whether the client has answered yet; until it has, there is no version
            // to show.
            ok(s, p.getName() + ": Nova Visuals " + (x.nova ? x.modVersion : "(no answer yet)")
                    + ", world " + p.getWorld().getName()
                    + (x.unknown.isEmpty() ? "" : ", did not know: " + String.join(", ", x.unknown)));
            if (x.nova) ok(s, "Draws for this server: " + drawsList(x));
            if (!x.profiles.isEmpty()) ok(s, "In profiles: " + String.join(", ", x.profiles));
            Pass pass = x.livePass();
            if (pass != null) {
                // expiresAt is in seconds, so the current time is divided by 1000, and the seconds
                // left become whole minutes, floored at 0 once past. Example: 650 seconds left
                // gives 10 min.
                long min = Math.max(0, (pass.expiresAt - System.currentTimeMillis() / 1000) / 60);
                ok(s, "Nova pass: checked (good for " + min + " min)"
                        + (pass.byName ? ", by name (offline-mode server)" : "")
                        + (pass.partner ? ", partner server" : "")
                        + (pass.perks.isEmpty() ? "" : ", perks "
                                + String.join(", ", pass.perks)));
            } else ok(s, "Nova pass: "
                    + (x.passError != null ? "refused (" + x.passError + ")"
                    : x.protocol >= 2 ? "not yet"
                    : "this Nova is older than 1.0.79"));
            return;
        }
        // Server-wide summary: channel players, how many of them are verified, and what each store
        // holds.
        List<Player> nova = plugin.novaPlayers();
        int verified = 0;
        // Verified is counted apart from channel membership, and it is shown only when the list is
        // not empty.
        for (Player p : nova) if (plugin.isVerified(p)) verified++;
        ok(s, "Nova Visuals plugin " + plugin.getDescription().getVersion()
                + " \u00b7 protocol 2");
        ok(s, nova.size() + " of " + Bukkit.getOnlinePlayers().size()
                + " players online use Nova"
                + (nova.isEmpty() ? "" : " (" + verified + " confirmed by Nova)"
                        + ": " + names(nova)));
        ok(s, plugin.rules().summary());
        // names() counts the holograms kept in the file and apiCount those added by other plugins;
        // the second count is shown only when positive.
        int holos = plugin.holograms().names().size();
        ok(s, "Drawn by Nova: lines above names " + plugin.nametags().describe()
                + "; " + holos + " hologram" + (holos == 1 ? "" : "s") + " in holograms.yml"
                + (plugin.holograms().apiCount() > 0
                        ? ", " + plugin.holograms().apiCount() + " from plugins" : "")
                + "; " + plugin.teams().ids().size() + " team"
                + (plugin.teams().ids().size() == 1 ? "" : "s"));
        if (!plugin.objects().types().isEmpty())
            ok(s, "Objects for newer Nova: " + plugin.objects().describe()
                    + " (" + String.join(", ", plugin.objects().types()) + ")");
        if (!plugin.rules().profiles().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Rules.Profile p : plugin.rules().profiles())
                names.add(p.name()
                        + (p.permission() != null ? " (permission " + p.permission() + ")" : "")
                        + (p.when() != null ? " (when " + p.when() + ")" : ""));
            ok(s, "Profiles: " + String.join(", ", names));
        }
        // Keys are copied into a TreeSet so they print in alphabetical order, whatever the order
        // of the map itself.
        if (!plugin.rules().messageCommands().isEmpty())
            ok(s, "Commands for Nova's messages: " + String.join(", ",
                    new TreeSet<>(plugin.rules().messageCommands().keySet())));
        if (!plugin.rules().messageAnswers().isEmpty())
            ok(s, "Answers to Nova: " + String.join(", ",
                    new TreeSet<>(plugin.rules().messageAnswers().keySet())));
        if (!plugin.rules().messageRelay().isEmpty()) {
            List<String> r = new ArrayList<>();
            // A TreeMap copy sorts the relay pairs by key, and each prints as key → value.
            for (Map.Entry<String, String> e
                    : new TreeMap<>(plugin.rules().messageRelay()).entrySet())
                r.add(e.getKey() + " \u2192 " + e.getValue());
            ok(s, "Passed on between Nova players: " + String.join(", ", r));
        }
        if (plugin.assets().count() > 0)
            ok(s, "Files for Nova: " + plugin.assets().describe());
        java.util.Set<String> auto = AutoEvents.active(plugin);
        if (!auto.isEmpty()) ok(s, "Events picked up by themselves: "
                + String.join(", ", new TreeSet<>(auto)));
        // The note about a newer plugin appears only when latestKnown is non-null.
        String latest = plugin.latestKnown();
        if (latest != null)
            ok(s, "Plugin " + latest + " is out, says Nova: talladex.pro/server."
                    + " Everything keeps working without it.");
    }

    private void stats(CommandSender s) {
        // counts() is read by position, matching the labels: index 0 is today, 1 the last 7 days,
        // 2 the last 30 days. The online figure comes from the live player list instead.
        int[] c = plugin.stats().counts();
        ok(s, "Players with Nova here \u2014 today: " + c[0]
                + ", last 7 days: " + c[1]
                + ", last 30 days: " + c[2]
                + ", online now: " + plugin.novaPlayers().size());
    }

    /** Subcommands that take trailing key=value extras. */
    private static final java.util.Set<String> EXTRA_SUBS = java.util.Set.of(
            "notify", "event", "waypoint", "nametag", "cooldown", "team");

    /** Moves trailing key=value words into an object — "key=the value",
     *  quoted if multiword. A field is taken only once: of repeated keys the
     *  last one written wins. */
    static JsonObject extrasAtEnd(List<String> a) {
        JsonObject extra = new JsonObject();
        // Works backwards from the end and stops at the first word that is not key=value, so only
        // a trailing run counts. The size check always leaves the subcommand and one more word.
        // The key is 1 to 32 letters, digits, _ or -. The value is at least one character, and it
        // may hold spaces once tokens has removed the quotes.
        while (a.size() > 2 && a.get(a.size() - 1).matches("[A-Za-z0-9_-]{1,32}=.+")) {
            // Removing from the caller's list is what keeps these words away from the handler.
            String kv = a.remove(a.size() - 1);
            int eq = kv.indexOf('=');
            // The loop meets the last-written copy of a key first, so keeping the first one seen
            // makes the last one written win. Example: trailing color=red color=blue leaves blue.
            if (!extra.has(kv.substring(0, eq)))
                extra.add(kv.substring(0, eq), Draw.parseValue(kv.substring(eq + 1)));
        }
        return extra;
    }

    // --- notify / event / waypoint ------------------------------------------

    private void notifyCmd(CommandSender s, List<String> a, JsonObject extra) {
        // Five words are needed: notify, target, kind, seconds and at least one word of title.
        if (a.size() < 5) { err(s, "/nova notify <target> <info|live|soon|done|warning> <seconds> <title> [| text]"); return; }
        int seconds = Integer.parseInt(a.get(3));
        // Everything from the fifth word becomes one string, split at the first bar. Example:
        // "Restart soon | in 5 minutes" gives the title "Restart soon" and the text "in 5
        // minutes". Without a bar the whole rest is the title and the text is empty.
        String rest = String.join(" ", a.subList(4, a.size()));
        int bar = rest.indexOf('|');
        String title = bar < 0 ? rest : rest.substring(0, bar).trim();
        String text = bar < 0 ? "" : rest.substring(bar + 1).trim();
        int n = 0;
        // Only players for whom Wire.notify reports a send are counted.
        for (Player p : targets(s, a.get(1)))
            if (Wire.notify(p, title, text, a.get(2), seconds, null, extra)) n++;
        // Wire.shorten gives the title and text as a card shows them. The shortened pair is
        // reported only when something was sent and either part differs. The title is trimmed for
        // the comparison because, without a bar, it was not trimmed above.
        String[] card = Wire.shorten(title, text);
        if (n > 0 && (!card[0].equals(title.trim()) || !card[1].equals(text.trim())))
            ok(s, "Island cards show a few words. Shown as: " + card[0]
                    + (card[1].isEmpty() ? "" : " \u00b7 " + card[1]));
        sent(s, n);
    }

    private void eventCmd(CommandSender s, List<String> a, JsonObject extra) {
        // list
        if (a.size() >= 2 && a.get(1).equalsIgnoreCase("list")) { listEvents(s); return; }
        // The words are event, target, name and state, then optional seconds, x, y, z and world;
        // fewer than four shows the usage.
        if (a.size() < 4) {
            err(s, "/nova event <all|world:<name>|player> <name> "
                    + "<announced|soon|live|ended> [seconds] [x y z [world]]");
            err(s, "/nova event list   \u00b7 y may be \"ground\"; "
                    + "put a name of several words in \"quotes\"");
            return;
        }
        String target = a.get(1), name = a.get(2), state = a.get(3);
        // Events.state gives null for an unknown state; otherwise its result is the wording the
        // final reply prints.
        if (Events.state(state) == null) {
            err(s, "The state is announced, soon, live or ended, not " + state); return;
        }
        int seconds = a.size() > 4 ? Integer.parseInt(a.get(4)) : 0;
        Double x = null, y = null, z = null;
        World w = null;
        // More than seven words puts x, y and z at positions 5 to 7, with an optional world at 8.
        // Six or seven words are a partial place and are refused; five means seconds only, and
        // seconds default to 0. Example: event all Koth live 300 10 ground -20 gives x 10, y null
        // for ground and z -20.
        if (a.size() > 7) {
            x = num(a.get(5));
            y = ground(a.get(6)) ? null : num(a.get(6));
            z = num(a.get(7));
            if (a.size() > 8) {
                w = Bukkit.getWorld(a.get(8));
                if (w == null) { err(s, "No world " + a.get(8)); return; }
            }
        } else if (a.size() > 5) {
            err(s, "A place is x y z (y may be ground)"); return;
        }
        // all or @a means everyone and world:<name> one world; any other word is one player's
        // exact name.
        boolean everyone = target.equalsIgnoreCase("all") || target.equals("@a");
        boolean oneWorld = target.toLowerCase(Locale.ROOT).startsWith("world:");
        if (!everyone && !oneWorld) { // one player
            Player p = Bukkit.getPlayerExact(target);
            if (p == null) { err(s, target + " is not online"); return; }
            // A place given without a world uses that player's world.
            if (x != null && w == null) w = p.getWorld();
            // One player gets the event directly through Wire.event, not through the stored list,
            // and the reply counts 1 or 0.
            sent(s, Wire.event(p, name, state, seconds, w, x, y, z, extra) ? 1 : 0);
            return;
        }
        // Everyone, or one world: the event is kept by the plugin's event list,
        // which checks the place itself and reports a refused one on the console.
        World tw = oneWorld ? Bukkit.getWorld(target.substring(6)) : null;
        // substring(6) skips the world: prefix, whose letters may be in any case.
        if (oneWorld && tw == null) { err(s, "No world " + target.substring(6)); return; }
        // A place without a world takes the target world, else the sender's world, else the first
        // world for the console.
        if (x != null && w == null) w = tw != null ? tw : defaultWorld(s);
        // Stored with source "command" and the world name as its audience, which listEvents shows
        // later. Only the extras that Draw.extras keeps for Wire.EVENT_KEYS are passed on.
        plugin.events().put(null, name, state, seconds, w, x, y, z, "command",
                tw == null ? null : tw.getName(), null, Draw.extras(extra, Wire.EVENT_KEYS));
        // The marker note is left out when no place was given or the state is ended.
        ok(s, "Event \"" + name + "\" (" + Events.state(state) + ") for every Nova player"
                + (tw == null ? "" : " in " + tw.getName())
                + (x == null || Events.state(state).equals("ended") ? "."
                : ", marker in " + w.getName() + " (the console says"
                + " if the place is refused).") );
    }

    private void listEvents(CommandSender s) {
        List<Events.Event> list = plugin.events().list();
        if (list.isEmpty()) { ok(s, "No events on now."); return; }
        // until is in milliseconds here, so the remainder is divided by 60000 and floored at zero.
        long now = System.currentTimeMillis();
        for (Events.Event e : list) {
            // A null spot means the event has no marker.
            Places.Spot p = e.spot;
            ok(s, e.id + ": \"" + e.name + "\" " + e.state
                    + (p == null ? ", no marker" : ", " + p.world().getName()
                        + " " + p.x() + " " + p.y() + " " + p.z())
                    + ", " + Math.max(0, (e.until - now) / 60000) + " min left"
                    + ", from " + e.source
                    + (e.audience == null ? "" : ", only " + e.audience));
        }
    }

    private void waypointCmd(CommandSender s, List<String> a, JsonObject extra) {
        // Seven words are needed: waypoint, target, id, x, y, z and name. Seconds default to 600,
        // and the colour and icon to null. The name is one word, so a name of several words needs
        // quotes.
        if (a.size() < 7) {
            err(s, "/nova waypoint <all|world:<name>|player> <id> <x> <y|ground> <z> <name> [seconds] [#color] [icon]");
            return;
        }
        String target = a.get(1), id = a.get(2), name = a.get(6);
        double x = num(a.get(3)), z = num(a.get(5));
        Double y = ground(a.get(4)) ? null : num(a.get(4));
        int seconds = a.size() > 7 ? Integer.parseInt(a.get(7)) : 600;
        String color = a.size() > 8 ? a.get(8) : null, icon = a.size() > 9 ? a.get(9) : null;
        // The world the target names; only the targets in that world get the
        // waypoint. On Folia a remote console's answer goes to the server console.
        World w;
        // The world comes from the target word alone: the sender's world (or the first world) for
        // all or perm:, the named world, or the named player's world.
        if (target.equalsIgnoreCase("all") || target.equals("@a")
                || target.toLowerCase(Locale.ROOT).startsWith("perm:")) {
            w = defaultWorld(s);
        } else if (target.toLowerCase(Locale.ROOT).startsWith("world:")) {
            w = Bukkit.getWorld(target.substring(6));
        } else {
            Player p = Bukkit.getPlayerExact(target);
            w = p == null ? null : p.getWorld();
        }
        // targets already reports an unknown world or an offline player. The No such world error
        // below is therefore shown only when there are players to send to, so no reason is given
        // twice.
        List<Player> to = targets(s, target);
        if (w == null) { if (!to.isEmpty()) err(s, "No such world"); return; }
        String world = w.getName();
        // Only recipients in the chosen world keep the waypoint, so for all, players in other
        // worlds get nothing. The list from targets is a fresh ArrayList, so it can be changed.
        to.removeIf(tp -> !tp.getWorld().getName().equals(world));
        if (to.isEmpty()) { sent(s, 0); return; }
        // answer is fixed before the place check starts, so the note below can go out at once and
        // the callback replies to the same sender.
        final CommandSender answer = Sched.FOLIA && s instanceof RemoteConsoleCommandSender
                ? Bukkit.getConsoleSender() : s;
        if (answer != s) ok(s, "Checking the place of \"" + name
                + "\"; the answer goes to the server console.");
        // events().place checks the place and calls back with either a spot or a reason. The sends
        // use the spot's coordinates, not the typed ones, so a null y for ground is never passed
        // on.
        plugin.events().place(w, x, y, z, r -> {
            if (r.spot() == null) {
                // Replies from inside the callback are posted through Sched.global instead of
                // being sent directly.
                Sched.global(plugin, () -> err(answer, "No marker \"" + name + "\": " + r.why()));
                return;
            }
            int n = 0;
            for (Player tp : to)
                if (Wire.waypoint(tp, id, name, r.spot().x(), r.spot().y(),
                    r.spot().z(), seconds, color, icon, extra)) n++;
            // Copied into a local that never changes, because the lambda below needs an
            // effectively final value.
            int sentTo = n;
            Sched.global(plugin, () -> sent(answer, sentTo));
        });
    }

    /**
     * A player gets its own world; any other sender gets the first loaded world.
     */
    private static World defaultWorld(CommandSender s) {
        return s instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
    }

    /**
     * Ground level has three spellings: ground in any case, ~ or -. A lone - is therefore never
     * read as a number.
     */
    private static boolean ground(String t) {
        return t.equalsIgnoreCase("ground") || t.equals("~") || t.equals("-");
    }

    /** Double.parseDouble that also refuses NaN and infinity with a
     *  NumberFormatException, which onCommand turns into words. */
    private static double num(String t) {
        // Double.parseDouble accepts NaN and Infinity, so those are refused here, and the
        // exception carries the bare token.
        double v = Double.parseDouble(t);
        if (!Double.isFinite(v)) throw new NumberFormatException(t);
        return v;
    }

    private void removeCmd(CommandSender s, List<String> a) {
        // The second word goes to Wire.waypointRemove as typed, so * passes through unchanged.
        if (a.size() < 3) { err(s, "/nova waypoint-remove <target> <id|*>"); return; }
        int n = 0;
        for (Player p : targets(s, a.get(1)))
            if (Wire.waypointRemove(p, a.get(2))) n++;
        sent(s, n);
    }

    /** Who is meant: @a / all, world:<name>, perm:<permission>, or one online name. */
    private List<Player> targets(CommandSender s, String t) {
        List<Player> out = new ArrayList<>();
        // all and @a take every online player before the channel filter below.
        if ("all".equalsIgnoreCase(t) || "@a".equals(t)) {
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p);
        } else if (t.toLowerCase(Locale.ROOT).startsWith("world:")) {
            World w = Bukkit.getWorld(t.substring(6));
            if (w == null) err(s, "No world " + t.substring(6));
            else for (Player p : Bukkit.getOnlinePlayers())
                if (p.getWorld().getName().equals(w.getName())) out.add(p);
        } else if (t.toLowerCase(Locale.ROOT).startsWith("perm:") && t.length() > 5) {
            // Everyone online who has the given permission.
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.hasPermission(t.substring(5))) out.add(p);
        } else {
            // Any other word must be an exact online name; an offline name sends an error and
            // yields no one.
            Player p = Bukkit.getPlayerExact(t);
            if (p == null) err(s, t + " is not online");
            else out.add(p);
        }
        // Only the ones whose session has the Nova channel open.
        out.removeIf(tp -> {
            // Applied after every branch, so the list holds only players whose session has the
            // channel open. It can come back empty without any error, for example when nobody
            // online has the channel.
            Session x = plugin.session(tp);
            return x == null || !x.channel;
        });
        return out;
    }

    // --- nametags / holograms ----------------------------------------------

    /** What a type does for the server, in plain words. */
    private static final Map<String, String> DRAW_NAMES = Map.of(
            "nametags", "lines above names", "holograms", "holograms",
            "cooldowns", "cooldowns", "team", "teammates");

    /** What the session says it draws, for /nova status. */
    private static String drawsList(Session x) {
        // The four known types are checked in a fixed order, and each one the session draws is put
        // into words through DRAW_NAMES.
        List<String> yes = new ArrayList<>();
        for (String t : List.of("nametags", "holograms", "cooldowns", "team"))
            if (x.draws(t)) yes.add(DRAW_NAMES.get(t));
        // Accepted types outside the known and reserved ones are listed as well.
        List<String> more = new ArrayList<>();
        // A sorted copy of what the session accepts. Types in Draw.TYPES or Draw.RESERVED are
        // skipped, so only other types are listed.
        for (String t : new TreeSet<>(x.accepts))
            if (!Draw.TYPES.contains(t) && !Draw.RESERVED.contains(t)) more.add(t);
        String known = yes.isEmpty() ? "nothing yet (a newer Nova draws lines above"
                + " names, holograms, cooldowns and teammates)" : String.join(", ", yes);
        return known + (more.isEmpty() ? "" : "; also reads: " + String.join(", ", more));
    }

    /**
     * Counts the online channel players and, of those, the ones who draw the type. Example: three
     * channel players, none drawing holograms, gives the "does not draw yet" wording; no channel
     * players at all gives the last wording.
     */
    private String drawsNote(String type) {
        int draw = 0, nova = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session x = plugin.session(p);
            if (x != null && x.channel) {
                nova++;
                if (x.draws(type)) draw++;
            }
        }
        if (draw > 0) return " Nova players online who draw " + DRAW_NAMES.get(type) + ": " + draw + ".";
        return nova > 0 ? " The Nova of the players online does not draw "
                + DRAW_NAMES.get(type) + " yet." : " No Nova players online.";
    }

    /**
     * Joins the words from index from to the end. From past the end gives an empty string; for
     * example, from 4 with four words.
     */
    private static String rest(List<String> a, int from) {
        return from >= a.size() ? "" : String.join(" ", a.subList(from, a.size())).trim();
    }

    private void nametagCmd(CommandSender s, List<String> a, JsonObject extra) {
        if (a.size() < 3) {
            err(s, "/nova nametag <player> <line> [| line] [| line]"
                    + "   (above the name, for Nova players, until they leave)");
            return;
        }
        Player t = Bukkit.getPlayerExact(a.get(1));
        if (t == null) { err(s, a.get(1) + " is not online"); return; }
        List<String> lines = new ArrayList<>();
        // The limit -1 keeps empty parts, so "Boss |" gives the lines "Boss" and an empty one.
        // Without a bar there is a single line.
        for (String part : rest(a, 2).split("\\|", -1)) lines.add(part.trim());
        // Checked after splitting, so four or more parts are refused outright rather than cut
        // short.
        if (lines.size() > Draw.NAMETAG_LINES) { err(s, "Up to 3 lines above a name"); return; }
        plugin.nametags().set(t, lines, extra);
        ok(s, "Lines above " + t.getName() + " set." + drawsNote("nametags"));
    }

    private void nametagResetCmd(CommandSender s, List<String> a) {
        // A missing name and an offline player both end here, each with its own reply.
        Player t = a.size() < 2 ? null : Bukkit.getPlayerExact(a.get(1));
        if (t == null) {
            err(s, a.size() < 2 ? "/nova nametag-reset <player>" : a.get(1) + " is not online");
            return;
        }
        // Calls the two-argument set with null lines; the reply tells the sender the config.yml
        // lines apply again.
        plugin.nametags().set(t, null);
        ok(s, "Lines above " + t.getName() + ": config.yml's again.");
    }

    /** A place: the world and x y z given, or else a player's eye position;
     *  next is the index of the first word after it. */
    private record At(String world, double x, double y, double z, int next) {}

    /**
     * Like num, but gives null for non-numbers and non-finite values, so at can fall back instead
     * of ending the command.
     */
    private static Double parse(String t) {
        try { double v = Double.parseDouble(t); return Double.isFinite(v) ? v : null; }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * First tries an explicit place: the word at i must be a loaded world and the next three
     * finite numbers, and next then points past them. Otherwise a player gets its eye position,
     * with next left at i so those words stay for the caller. Example: create spawn world 0 64 0
     * Welcome gives next 7; from a player, create spawn Welcome gives next 3.
     */
    private static At at(CommandSender s, List<String> a, int i) {
        if (a.size() >= i + 4 && Bukkit.getWorld(a.get(i)) != null) {
            Double x = parse(a.get(i + 1)), y = parse(a.get(i + 2)), z = parse(a.get(i + 3));
            if (x != null && y != null && z != null)
                return new At(Bukkit.getWorld(a.get(i)).getName(), x, y, z, i + 4);
        }
        if (s instanceof Player p) {
            Location l = p.getEyeLocation(); // the player's eye position
            return new At(p.getWorld().getName(), l.getX(), l.getY(), l.getZ(), i);
        }
        // The console without a valid place is told here, so callers only need to return on null.
        err(s, "From the console, give the place: <world> <x> <y> <z>");
        return null;
    }

    private void hologramCmd(CommandSender s, List<String> a) {
        // A missing second word becomes empty and reaches the help in default.
        String sub = a.size() > 1 ? a.get(1).toLowerCase(Locale.ROOT) : "";
        Holograms h = plugin.holograms();
        // Each editing case sets problem. Null means success, and the shared check after the
        // switch then replies Done.
        String problem;
        switch (sub) {
            case "create" -> {
                if (a.size() < 4) {
                    err(s, "/nova hologram create <name> [<world> <x> <y> <z>] <first line>");
                    return;
                }
                // at starts looking at the fourth word. The first line is everything after the
                // place, or after the name when the player's position is used.
                At at = at(s, a, 3);
                if (at == null) return;
                problem = h.create(a.get(2), at.world(), at.x(), at.y(), at.z(), rest(a, at.next()));
                // Success returns with its own reply. A failure leaves the switch and is reported
                // by the shared check at the end.
                if (problem == null) {
                    ok(s, "Hologram " + a.get(2) + " made at " + at.world() + " "
                            + Math.round(at.x()) + " " + Math.round(at.y())
                            + " " + Math.round(at.z())
                            + ". More lines: /nova hologram addline " + a.get(2)
                            + " <line>." + drawsNote("holograms"));
                    return;
                }
            }
            case "addline" -> {
                if (a.size() < 4) { err(s, "/nova hologram addline <name> <line>"); return; }
                problem = h.addLine(a.get(2), rest(a, 3));
            }
            case "setline" -> {
                if (a.size() < 5) { err(s, "/nova hologram setline <name> <line number> <line>"); return; }
                // The line number goes through Integer.parseInt, so a non-number ends in
                // onCommand's Not a number reply.
                problem = h.setLine(a.get(2), Integer.parseInt(a.get(3)), rest(a, 4));
            }
            case "removeline" -> {
                if (a.size() < 4) { err(s, "/nova hologram removeline <name> <line number>"); return; }
                problem = h.removeLine(a.get(2), Integer.parseInt(a.get(3)));
            }
            case "move" -> {
                // With only a name, a player moves the hologram to their eye position; the console
                // must give the place.
                if (a.size() < 3) { err(s, "/nova hologram move <name> [<world> <x> <y> <z>]"); return; }
                At at = at(s, a, 3);
                if (at == null) return;
                problem = h.move(a.get(2), at.world(), at.x(), at.y(), at.z());
            }
            case "option" -> {
                if (a.size() < 5) {
                    err(s, "/nova hologram option <name> <through-walls|shadow|background|other field> <value|none>");
                    return;
                }
                // The value is the rest of the line, so it may contain spaces.
                problem = h.option(a.get(2), a.get(3), rest(a, 4));
            }
            case "delete" -> {
                if (a.size() < 3) { err(s, "/nova hologram delete <name>"); return; }
                problem = h.delete(a.get(2));
            }
            case "list" -> {
                List<String> all = h.list();
                ok(s, all.isEmpty() ? "No holograms. /nova hologram create <name> <first line>"
                        : "Holograms (" + all.size() + "):");
                // At most 30 entries are printed; the rest are only counted.
                for (int i = 0; i < all.size() && i < 30; i++) ok(s, all.get(i));
                if (all.size() > 30)
                    ok(s, "\u2026 and " + (all.size() - 30) + " more in holograms.yml");
                return;
            }
            default -> {
                ok(s, "/nova hologram create <name> [<world> <x> <y> <z>] <first line>"
                        + "   (where you stand)");
                ok(s, "/nova hologram addline|setline|removeline <name> \u2026 \u00b7 move <name> \u00b7 delete <name> \u00b7 list");
                ok(s, "/nova hologram option <name> <through-walls|shadow|background> <true|false>"
                        + "   (any other field: for a newer Nova)");
                ok(s, "Only players with Nova see them; the server has no entities"
                        + " for them. Kept in holograms.yml.");
                return;
            }
        }
        if (problem != null) err(s, problem); else ok(s, "Done.");
    }

    // --- cooldowns ----------------------------------------------------------

    private void cooldownCmd(CommandSender s, List<String> a, JsonObject extra) {
        // The words are cooldown, target, id and seconds, then an optional icon and a name of any
        // length.
        if (a.size() < 4) {
            err(s, "/nova cooldown <target> <id> <seconds> [icon] [name]"
                    + "   e.g. /nova cooldown %player% dash 12 feather Dash");
            return;
        }
        String id = a.get(2);
        // Seconds may be fractional and are rounded to milliseconds: 1.5 gives 1500, while 0.04
        // gives 40 and is refused below.
        long ms = Math.round(num(a.get(3)) * 1000);
        if (!Draw.id(id, 32)) { err(s, "An id is letters, digits and _ . : - (up to 32)"); return; }
        // The accepted range is 100 ms to 86,400,000 ms, which is one day.
        if (ms < Draw.COOLDOWN_MIN_MS || ms > Draw.COOLDOWN_MAX_MS) { err(s, "Seconds: 0.1 to 86400"); return; }
        int nameFrom = 4;
        String icon = null;
        // The fifth word is the icon only when isItem accepts it; otherwise it starts the name.
        // Example: dash 12 feather Dash gives the icon feather and the name Dash, while dash 12
        // Dash gives no icon and the name Dash.
        if (a.size() > 4 && isItem(a.get(4))) {
            icon = a.get(4);
            nameFrom = 5;
        }
        String name = rest(a, nameFrom);
        int n = 0, draw = 0;
        for (Player p : targets(s, a.get(1))) {
            // An empty name is passed as null. Players for whom Cooldowns.set fails are skipped
            // and not counted.
            if (!Cooldowns.set(plugin, p, id, name.isEmpty() ? null : name, ms, icon, extra)) continue;
            n++;
            // Of the players reached, draw counts the ones whose client draws cooldowns; the reply
            // tells apart all, none and some.
            if (Drawn.draws(p, "cooldowns")) draw++;
        }
        if (n == 0) sent(s, 0);
        else ok(s, "Cooldown " + id + " for " + n + " Nova player" + (n == 1 ? "" : "s")
                + (draw == n ? "." : draw == 0
                ? ": their Nova does not draw cooldowns yet." : ", " + draw
                + " of them " + (draw == 1 ? "draws" : "draw") + " cooldowns."));
    }

    /** Whether t is an icon rather than the first word of the name: a
     *  namespaced id the icon parser takes, or a material of this server. */
    private static boolean isItem(String t) {
        // A colon after the first character marks a namespaced id, which Draw.icon alone judges.
        if (t.indexOf(':') > 0) return Draw.icon(t) != null;
        // A plain word counts only if it is a material of this server and Draw.icon also accepts
        // it.
        return Material.matchMaterial(t) != null && Draw.icon(t) != null;
    }

    private void cooldownRemoveCmd(CommandSender s, List<String> a) {
        // The id is passed as typed, so * reaches Cooldowns.remove unchanged.
        if (a.size() < 3) { err(s, "/nova cooldown-remove <target> <id|*>"); return; }
        int n = 0;
        for (Player p : targets(s, a.get(1)))
            if (Cooldowns.remove(plugin, p, a.get(2))) n++;
        sent(s, n);
    }

    // --- teams --------------------------------------------------------------

    private void teamCmd(CommandSender s, List<String> a, JsonObject extra) {
        // list is checked before the id, so this command can never make a team whose id is list.
        // At most 30 teams are printed.
        if (a.size() >= 2 && a.get(1).equalsIgnoreCase("list")) {
            List<String> all = plugin.teams().list();
            ok(s, all.isEmpty() ? "No teams. /nova team <id> [#color] <player> <player>\u2026"
                    : "Teams:");
            for (int i = 0; i < all.size() && i < 30; i++) ok(s, all.get(i));
            return;
        }
        if (a.size() < 3) {
            err(s, "/nova team <id> [#color] <player> <player>\u2026 \u00b7 /nova team list \u00b7 /nova team-remove <id>");
            return;
        }
        String id = a.get(1);
        int from = 2;
        String color = null;
        // A third word starting with # is a colour, and members then start at the fourth word.
        // Draw.color gives null for a colour it does not accept, which stops the command.
        if (a.get(2).startsWith("#")) {
            color = Draw.color(a.get(2));
            if (color == null) { err(s, "A colour is #rrggbb"); return; }
            from = 3;
        }
        List<Player> members = new ArrayList<>();
        for (String n : a.subList(from, a.size())) {
            Player p = Bukkit.getPlayerExact(n);
            // One offline name stops the whole command, so a team is never made with only some of
            // its members.
            if (p == null) { err(s, n + " is not online"); return; }
            // A player named twice is kept once.
            if (!members.contains(p)) members.add(p);
        }
        if (members.isEmpty()) { err(s, "Name the players of team " + id); return; }
        // teams().set returning false is reported as a bad id.
        if (!plugin.teams().set(id, members, color, extra)) {
            err(s, "An id is letters, digits and _ . : - (up to 32)");
            return;
        }
        ok(s, "Team " + id + ": " + names(members) + ". Each sees the others' markers."
                + drawsNote("team"));
    }

    private void teamRemoveCmd(CommandSender s, List<String> a) {
        if (a.size() < 2) { err(s, "/nova team-remove <id>"); return; }
        if (plugin.teams().remove(a.get(1))) ok(s, "Team " + a.get(1) + " removed.");
        else err(s, "No team " + a.get(1));
    }

    // --- objects (for a newer Nova) -----------------------------------------

    /** The {json} at the end of the message, as written — spaces intact,
     *  values with spaces allowed. Empty without one; null, after telling
     *  the sender, if it is not a JSON object. */
    private static JsonObject jsonAtEnd(CommandSender s, String line) {
        // The first { in the line starts the JSON, and everything from it to the end must parse as
        // a single object.
        int brace = line.indexOf('{');
        if (brace < 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(line.substring(brace));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {}
        // Reached both when parsing throws and when valid JSON is not an object, such as an array.
        err(s, "Not JSON: " + line.substring(brace));
        return null;
    }

    /** The tokens before the {json} at the end, if any. */
    private static List<String> head(String line) {
        // Only the text before the JSON is split into words, so nothing inside it is read as an
        // argument.
        int brace = line.indexOf('{');
        return tokens(brace < 0 ? line : line.substring(0, brace));
    }

    private void objectCmd(CommandSender s, String line) {
        List<String> a = head(line);
        if (a.size() >= 2 && a.get(1).equalsIgnoreCase("list")) {
            ok(s, "Objects for newer Nova: " + plugin.objects().describe()
                    + (plugin.objects().types().isEmpty() ? ""
                    : " (" + String.join(", ", plugin.objects().types()) + ")"));
            for (String l : plugin.objects().list(30)) ok(s, "  " + l);
            return;
        }
        // Words before the type: "save", and "for:<target>" to give the object
        // to those players only instead of to everyone.
        int i = 1;
        boolean save = false;
        String forTarget = null;
        // save and for:<target> may come in either order. for: keeps the target's case because the
        // substring is taken from the original word. Example: object save marker a leaves i at 2,
        // with the type marker and the id a.
        while (i < a.size()) {
            String w = a.get(i).toLowerCase(Locale.ROOT);
            if (w.equals("save")) { save = true; i++; }
            else if (w.startsWith("for:") && w.length() > 4) { forTarget = a.get(i).substring(4); i++; }
            else break;
        }
        // A type and an id must follow the leading words.
        if (a.size() < i + 2) {
            err(s, "/nova object [save] [for:<player>] <type> <id> [here | world:<name> | <world> <x> <y> <z> | entity:<who>] [{json}]");
            return;
        }
        // An object cannot be both saved and given only to chosen players.
        if (save && forTarget != null) {
            err(s, "An object for one player is not saved"); return;
        }
        String type = a.get(i), id = a.get(i + 1);
        // Parsed only after the word checks, so a bad JSON reply comes only for an otherwise
        // complete command.
        JsonObject fields = jsonAtEnd(s, line);
        if (fields == null) return;
        // Where, if given: here, world:<name>, entity:<who>, or <world> <x> <y> <z>.
        String world = null;
        Location at = null;
        int p = i + 2;
        // p is the word after the id; when there is no word there, the object has no place.
        if (a.size() > p) {
            String w = a.get(p), lw = w.toLowerCase(Locale.ROOT);
            if (lw.equals("here")) {
                if (!(s instanceof Player pl)) {
                    err(s, "here is where you stand: in the game only"); return;
                }
                // here uses the player's feet, while at uses the eye position.
                at = pl.getLocation();
            }
            else if (lw.startsWith("world:")) {
                World x = Bukkit.getWorld(w.substring(6));
                if (x == null) { err(s, "No world " + w.substring(6)); return; }
                // world: sets only a world name, with no coordinates.
                world = x.getName();
            }
            else if (lw.startsWith("entity:")) {
                // A player's name, a uuid or a selector, resolved here to the
                // entity's uuid in the "entity" field.
                String why = entityOf(s, w.substring(7), fields);
                // On success, entityOf has already written the entity field into fields.
                if (why != null) { err(s, why); return; }
            }
            else {
                // When these words are not a place, at falls back to the player's eye position
                // with next equal to p. Requiring next == p + 4 rejects that fallback, so a
                // mistyped place becomes an error instead of silently using the player's position.
                At place = a.size() >= p + 4 ? at(s, a, p) : null;
                if (place == null || place.next() != p + 4) {
                    err(s, "A place is here, world:<name>, <world> <x> <y> <z>"
                            + " or entity:<player, uuid or selector>");
                    return;
                }
                // place.world() holds a name taken from a loaded world, so getWorld finds it
                // again.
                at = new Location(Bukkit.getWorld(place.world()), place.x(), place.y(), place.z());
            }
        }
        // Built once with save as its last value and shared by every put below.
        ClientObjects.Options base = new ClientObjects.Options(5, 0L, null, null, save);
        if (forTarget != null) { // one object for the players who should receive
            int n = 0; String problem = null;
            // A per-player object's world is the place's world when a place was given, else the
            // world: name, else null.
            String inWorld = at != null && at.getWorld() != null
                    ? at.getWorld().getName() : world;
            // withPlace returns a copy, so the same fields go to every player's put.
            JsonObject f = at != null ? withPlace(fields, at) : fields;
            for (Player t : targets(s, forTarget)) {
                // Each put gives null or a reason. n counts successes, and only the last reason is
                // kept for the reply when nothing succeeded.
                String why = plugin.objects().put(t, type, id, inWorld, f, base);
                if (why == null) n++;
                else problem = why;
            }
            if (n == 0) err(s, problem != null ? problem : "Nobody to give it to");
            else ok(s, type + " " + id + " set for " + n
                    + " player" + (n == 1 ? "" : "s") + "." + readsNote(type));
            return;
        }
        String problem;
        if (at != null) {
            problem = plugin.objects().put(type, id, at.getWorld() == null ? null
                            : at.getWorld().getName(), withPlace(fields, at), base);
        } else {
            problem = plugin.objects().put(type, id, world, fields, base);
        }
        if (problem != null) err(s, problem);
        else ok(s, type + " " + id + (save ? " saved in objects.yml." : " set.")
                + readsNote(type));
    }

    /** A copy of the fields with x, y and z set to the given place. */
    private static JsonObject withPlace(JsonObject fields, Location at) {
        // deepCopy leaves the caller's object untouched. x, y and z replace any the JSON already
        // had.
        JsonObject f = fields.deepCopy();
        f.add("x", Draw.coord(at.getX()));
        f.add("y", Draw.coord(at.getY()));
        f.add("z", Draw.coord(at.getZ()));
        return f;
    }

    /** Sets the entity field from "entity:<who>": a player's name, the entity's
     *  uuid, or a selector that should name it. null on success, the reason else. */
    private static String entityOf(CommandSender s, String who, JsonObject fields) {
        // An empty who gives the usage text as the reason.
        if (who.isEmpty()) return "entity:<player, uuid or selector>";
        UUID uuid = null;
        // Tried in order: a uuid, then an exact online name, then a selector starting with @. The
        // first that yields a uuid wins, so a name never reaches the selector step.
        try { uuid = UUID.fromString(who); } catch (IllegalArgumentException ignored) {}
        if (uuid == null) { Player p = Bukkit.getPlayerExact(who); if (p != null) uuid = p.getUniqueId(); }
        if (uuid == null && who.startsWith("@")) {
            // Refused on Folia before any selector runs.
            if (Sched.FOLIA) return "Folia has no selectors: give a player's name or the entity's uuid";
            List<Entity> found;
            // Any runtime exception from selectEntities is reported as a bad selector.
            try { found = Bukkit.selectEntities(s, who); }
            catch (RuntimeException e) { return "Not a selector: " + who; }
            // Exactly one entity is required; zero or several are reported with the count.
            if (found.size() != 1)
                return "The selector finds " + found.size() + " entities: it should find one (add limit=1)";
            uuid = found.get(0).getUniqueId();
        }
        if (uuid == null) return who + " is not online, not a uuid and not a selector";
        // Writes into the caller's fields, replacing any entity value the JSON held.
        fields.addProperty("entity", uuid.toString());
        return null;
    }

    private void objectRemoveCmd(CommandSender s, List<String> a) {
        // for: is recognised only as the second word, and substring(4) keeps the target's case.
        // When it is there, type and id move one word to the right.
        String forTarget = a.size() >= 2 && a.get(1).toLowerCase(Locale.ROOT).startsWith("for:")
                ? a.get(1).substring(4) : null;
        int i = forTarget == null ? 1 : 2;
        if (a.size() < i + 2) {
            err(s, "/nova object-remove [for:<player>] <type> <id | *>");
            return;
        }
        String type = a.get(i), id = a.get(i + 1);
        if (forTarget != null) { // for such as were given it
            int n = 0;
            for (Player t : targets(s, forTarget))
                if (plugin.objects().remove(t, type, id)) n++;
            if (n == 0) err(s, "No " + type + " " + id + " for " + forTarget);
            else ok(s, type + " " + id + " removed for " + n + " player"
                    + (n == 1 ? "" : "s") + ".");
            return;
        }
        // * removes every object of the type and reports how many were removed.
        if (id.equals("*")) {
            int n = plugin.objects().removeAll(type);
            if (n == 0) err(s, "No " + type + " from /nova object, objects.yml or plugins");
            else ok(s, n + " " + type + " removed.");
        } else if (plugin.objects().remove(type, id)) {
            ok(s, type + " " + id + " removed.");
        } else {
            err(s, "No " + type + " " + id
                    + " from /nova object, objects.yml or plugins"
                    + " (the ones in config.yml go with /nova reload)");
        }
    }

    // --- send (anything to Nova players) ------------------------------------

    private void sendCmd(CommandSender s, String line) {
        List<String> a = head(line);
        // Three words must come before the JSON: send, target and type.
        if (a.size() < 3) {
            err(s, "/nova send <target> <type> [{json}]"
                    + "   e.g. /nova send all title {\"text\":\"&6KOTH\",\"seconds\":3}");
            return;
        }
        JsonObject fields = jsonAtEnd(s, line);
        if (fields == null) return;
        String type = a.get(2);
        // Draw.type checks the format. Reserved types are refused with their own message, pointing
        // the sender to the command for that type.
        if (!Draw.type(type) || Draw.RESERVED.contains(type)) {
            err(s, Draw.RESERVED.contains(type)
                    ? type + " is the plugin's own: use its own command"
                    : "A type is lower-case letters, digits and _ (up to 32)");
            return;
        }
        int n = 0;
        // Wire.raw reports per player whether the type was sent, and only those players are
        // counted.
        for (Player p : targets(s, a.get(1)))
            if (Wire.raw(p, type, fields)) n++;
        ok(s, n == 0 ? "No Nova player here reads " + type + " yet."
                : "Sent to " + n + " Nova player" + (n == 1 ? "" : "s") + ".");
    }

    /**
     * Counts every online player Drawn.draws accepts for the type; unlike drawsNote, it makes no
     * separate count of channel players.
     */
    private String readsNote(String type) {
        int n = 0;
        for (Player p : Bukkit.getOnlinePlayers()) if (Drawn.draws(p, type)) n++;
        return n > 0 ? " Nova players online who read " + type + ": " + n + "."
                : " No Nova player online reads " + type + " yet.";
    }

    // --- help + replies -----------------------------------------------------

    private void help(CommandSender s) {
        // Help is also the answer to any unknown subcommand, so every usage line goes out through
        // ok, not err.
        ok(s, "/nova status [player] \u00b7 /nova stats \u00b7 /nova reload");
        ok(s, "/nova notify <target> <kind> <seconds> <title> [| text]");
        ok(s, "/nova event <target> <name> <announced|soon|live|ended>"
                + " [seconds] [x y|ground z [world]] \u00b7 /nova event list");
        ok(s, "/nova waypoint <target> <id> <x> <y|ground> <z> <name> [seconds] [#color] [icon]");
        ok(s, "/nova waypoint-remove <target> <id|*>"
                + "   \u00b7 target: all, world:<name>, a player");
        ok(s, "/nova nametag <player> <line> [| line] \u00b7 /nova hologram \u00b7 /nova cooldown <target> <id> <seconds> [icon] [name]");
        ok(s, "/nova team <id> [#color] <player>\u2026 \u00b7 /nova team list \u00b7 /nova team-remove <id>");
        ok(s, "For what a newer Nova reads: /nova object <type> <id> [place] [{json}]"
                + " \u00b7 /nova send <target> <type> [{json}]");
        ok(s, "Only players with Nova see any of it; nobody else gets anything.");
    }

    /**
     * Shared reply for a count; the singular is used only for exactly one.
     */
    private static void sent(CommandSender s, int n) {
        ok(s, n == 0 ? "No Nova players to send to."
                : "Sent to " + n + " Nova player" + (n == 1 ? "" : "s") + ".");
    }

    private static String names(List<Player> ps) {
        List<String> n = new ArrayList<>();
        for (Player p : ps) {
            // Stops at 20 names and adds an ellipsis: 25 players show 20 names and then ….
            if (n.size() == 20) { n.add("\u2026"); break; }
            n.add(p.getName());
        }
        return String.join(", ", n);
    }

    /**
     * Both replies start with the light purple tag; ok resets to the default colour after it, and
     * err turns the message red.
     */
    private static void ok(CommandSender s, String m) {
        s.sendMessage(ChatColor.LIGHT_PURPLE + "[Nova] " + ChatColor.RESET + m);
    }

    private static void err(CommandSender s, String m) {
        s.sendMessage(ChatColor.LIGHT_PURPLE + "[Nova] " + ChatColor.RED + m);
    }

    /** Words, with "double quotes" keeping spaces inside one word. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // any records that a quote was seen in the current word, so "" yields an empty word
        // instead of nothing.
        boolean quoted = false, any = false;
        // Only the space character splits words. Quotes switch the mode and are dropped, so
        // foo"bar baz" gives foobar baz, and an unclosed quote runs to the end of the line.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { quoted = !quoted; any = true; }
            else if (c == ' ' && !quoted) {
                // An empty word with no quote is skipped, so runs of spaces make no words.
                // Example: a, two spaces, "b c" "" gives a, b c and an empty word.
                if (any || cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else cur.append(c);
        }
        // The last word has no space after it, so it is added here under the same rule.
        if (any || cur.length() > 0) out.add(cur.toString());
        return out;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] a) {
        List<String> out = new ArrayList<>();
        // Tab completion reads Bukkit's own split arguments, not tokens, so quoted phrases are not
        // joined here.
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        // The first word is offered every subcommand, and the filter at the end narrows the list.
        if (a.length == 1) out.addAll(SUBS);
        else if (sub.equals("nametag") || sub.equals("nametag-reset")) {
            if (a.length == 2) for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        }
        else if (sub.equals("hologram") || sub.equals("holo")) {
            // Names are offered for the third word of every hologram subcommand except create and
            // list, since create takes a new name.
            if (a.length == 2) out.addAll(HOLO_SUBS);
            else if (a.length == 3 && !a[1].equalsIgnoreCase("create")
                    && !a[1].equalsIgnoreCase("list")) out.addAll(plugin.holograms().names());
            else if (a.length == 4 && a[1].equalsIgnoreCase("option"))
                out.addAll(List.of("through-walls", "shadow", "background"));
            else if (a.length == 5 && a[1].equalsIgnoreCase("option"))
                out.addAll(List.of("true", "false"));
        }
        else if (sub.equals("team")) {
            // The second word offers list and the existing team ids; after any other id, every
            // later word offers online names.
            if (a.length == 2) { out.add("list"); out.addAll(plugin.teams().ids()); }
            else if (!a[1].equalsIgnoreCase("list"))
                for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        }
        else if (sub.equals("team-remove")) {
            if (a.length == 2) out.addAll(plugin.teams().ids());
        }
        else if (sub.equals("object") || sub.equals("object-remove")) {
            if (a.length == 2) {
                if (sub.equals("object")) out.add("list");
                out.addAll(plugin.objects().types());
            } else if (a.length == 4 && sub.equals("object")) {
                out.add("here");
                for (World w : Bukkit.getWorlds()) out.add("world:" + w.getName());
            }
        }
        else if (a.length == 2 && !sub.equals("reload") && !sub.equals("stats")) {
            if (sub.equals("event")) out.add("list");
            if (!sub.equals("status")) out.add("all");
            for (World w : Bukkit.getWorlds())
                if (!sub.equals("status")) out.add("world:" + w.getName());
            for (Player p : plugin.novaPlayers()) out.add(p.getName());
        }
        else if (a.length == 3 && sub.equals("send")) {
            // The types the online Nova players accept, except the plugin's own.
            Set<String> types = new TreeSet<>();
            // The union of types accepted by online channel players, minus reserved ones, sorted
            // by the TreeSet.
            for (Player p : plugin.novaPlayers()) {
                Session x = plugin.session(p);
                if (x != null) for (String t : x.accepts)
                    if (!Draw.RESERVED.contains(t)) types.add(t);
            }
            out.addAll(types);
        }
        else if (a.length == 3 && sub.equals("notify"))
            out.addAll(List.of("info", "live", "soon", "done", "warning"));
        else if (a.length == 4 && sub.equals("event"))
            out.addAll(List.of("announced", "soon", "live", "ended"));
        // filter by what has been typed
        String last = a.length == 0 ? "" : a[a.length - 1].toLowerCase(Locale.ROOT);
        // Filters by the word being typed, in any case; an empty last word keeps every option.
        out.removeIf(opt -> !opt.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }
}
