/*
 * Holds the proxy plugin's shared state and commands, while the Platform adapter moves bytes and
 * answers questions about players and servers. Players who register the channel as ours go into
 * the nova set. On registering and after every server switch they get a hello frame and the rules
 * for their current server, and a reload sends every one of them the new rules. The adapter must
 * call enable first, because it creates the StatsStore and reads config, stats and the last event
 * day before anything else uses them. After that it feeds in onRegister, onServerConnected,
 * onQuit, minute and command, and finally calls disable.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy plugin's logic, shared by the platform adapters.
 *
 * <p>The platform adapter handles only what cannot be shared: moving bytes over the plugin
 * channel and naming the backend server a player is on.
 */
public final class ProxyCore {

    /**
     * Everything the core asks of the proxy. The core holds no platform objects, only UUIDs, names
     * and strings.
     */
    public interface Platform {
        /** Sends a frame to one player. */
        void send(UUID player, byte[] frame);
        /** The backend server a player is on, or null. */
        String serverOf(UUID player);
        Collection<UUID> online();
        String nameOf(UUID player);
        UUID byName(String name);
        Path dataDir();
        void info(String line);
        void warn(String line);
        String version();
        /** A file the platform adapter ships alongside the core. */
        InputStream resource(String name);
    }

    /**
     * The first-argument completions offered by suggest, in the order they are shown.
     */
    private static final List<String> SUBS =
            List.of("status", "stats", "reload", "notify", "event");

    private final Platform platform;
    /**
     * Players who registered the channel as ours. Entries leave only through onQuit. Online checks
     * always go through onlineNova as well, so a stale entry is never counted or sent to.
     */
    private final Set<UUID> nova = ConcurrentHashMap.newKeySet();

    /**
     * Replaced as a whole object on reload and never changed in place. Readers that take config
     * once get one consistent set of rules.
     */
    private volatile ProxyConfig config = ProxyConfig.parse("");
    /**
     * The rules have been read from disk at least once. A reload that then finds a broken file
     * keeps the rules in force instead of wiping them.
     */
    private volatile boolean loaded;
    /**
     * Null until enable runs, which is why disable, minute and reload test it first.
     */
    private StatsStore stats;
    /** The day this proxy last sent an island event, or -1. */
    private volatile long eventsDay = -1;

    public ProxyCore(Platform platform) {
        this.platform = platform;
    }

    // Files and players

    private Path configFile() {
        // Every file the core keeps lives in the adapter's data directory.
        return platform.dataDir().resolve("config.yml");
    }

    public void enable() {
        try {
            // Copies the bundled default only when no config.yml exists, so a file the owner
            // edited is never overwritten.
            Files.createDirectories(platform.dataDir());
            if (!Files.exists(configFile())) {
                try (InputStream in = platform.resource("proxy-config.yml")) {
                    if (in != null) Files.copy(in, configFile());
                }
            }
        } catch (IOException e) {
            // Setup goes on after a failed write, and reload then runs with whatever config.yml
            // can be read.
            platform.warn("config.yml was not written: " + e);
        }
        stats = new StatsStore(platform.dataDir().resolve("stats.txt"));
        // Stats are loaded before reload, because reload calls setEnabled on this store.
        stats.load();
        // Read before any player is greeted, since hello reports whether events were sent
        // recently.
        eventsDay = readEventsDay();
        reload();
        platform.info("Ready. " + config.summary());
    }

    public void disable() {
        if (stats != null) stats.saveIfChanged();
    }

    /** Called about once a minute. */
    public void minute() {
        if (stats != null) stats.saveIfChanged();
    }

    public ProxyConfig config() {
        return config;
    }

    /**
     * Reloads config.yml and sends every Nova player the new rules. Returns a message to show
     * when nothing could change, or null. A file that will not parse keeps the rules already
     * in force.
     */
    public String reload() {
        String yaml = "";
        try {
            if (Files.isRegularFile(configFile())) {
                yaml = Files.readString(configFile(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            platform.warn("config.yml could not be read: " + e);
            // On the first load a read failure does not stop here: parsing goes on so the core
            // still adopts a config.
            if (loaded) return "config.yml could not be read, the rules in force stay";
        }
        ProxyConfig c = ProxyConfig.parse(yaml);
        for (String problem : c.problems()) platform.warn(problem);
        // A broken file is adopted on the very first load, so the core always has some rules.
        // After that it is refused and the old rules stay.
        if (c.broken() && loaded) {
            return c.problems().get(0) + " — the rules in force stay";
        }
        loaded = true;
        if (!c.unknownGroups().isEmpty()) {
            platform.warn("Unknown groups in config.yml: " + String.join(", ", c.unknownGroups())
                    + ". Known: " + String.join(", ", Groups.ALL));
        }
        this.config = c;
        // Counting follows the stats setting of each new config.
        if (stats != null) stats.setEnabled(c.statsEnabled());
        // Each player's server is looked up again, so this needs no stored state.
        for (UUID u : nova) sendRules(u);
        return null;
    }

    // The handshake and player lifecycle

    public void onRegister(UUID player, boolean ours) {
        if (!ours || player == null) return;
        // add is true only for a player not already in the set, so a repeated register before a
        // quit is counted once, but the greeting is still sent again.
        if (nova.add(player) && stats != null) stats.seen(player);
        greet(player);
    }

    /** After a server switch: the rules follow the player to the new server. */
    public void onServerConnected(UUID player) {
        // Players not registered as ours are ignored. A Nova player gets the hello and the rules
        // for the server they just joined.
        if (player != null && nova.contains(player)) greet(player);
    }

    public void onQuit(UUID player) {
        if (player != null) nova.remove(player);
    }

    public boolean isNova(UUID player) {
        return nova.contains(player);
    }

    private void greet(UUID u) {
        send(u, Messages.hello("proxy", platform.version(), eventsRecently()));
        sendRules(u);
    }

    private void sendRules(UUID u) {
        // The server is looked up at send time, so the rules match where the player is now. A null
        // server is passed on to the config as it is.
        String server = platform.serverOf(u);
        send(u, Messages.rules("proxy",
                config.offFor(server), config.setFor(server)));
    }

    private void send(UUID u, JsonObject m) {
        byte[] bytes = Messages.bytes(m);
        // When Messages.bytes returns null the frame is dropped silently.
        if (bytes != null) platform.send(u, bytes);
    }

    // The last day an event was sent

    private Path stateFile() {
        return platform.dataDir().resolve("state.txt");
    }

    private long readEventsDay() {
        try {
            if (!Files.isRegularFile(stateFile())) return -1;
            for (String line : Files.readAllLines(stateFile(), StandardCharsets.UTF_8)) {
                if (line.startsWith("events-day=")) {
                    // Skips the 11 characters of "events-day=" and parses the rest as the day
                    // number.
                    return Long.parseLong(line.substring(11).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A damaged file counts as no event sent.
        }
        return -1;
    }

    private boolean eventsRecently() {
        // True when the last event is at most 30 days old. With today 200, day 170 gives 30 and
        // counts, while day 169 does not.
        return eventsDay >= 0 && StatsStore.today() - eventsDay <= 30;
    }

    private void markEvent() {
        long t = StatsStore.today();
        // Writes at most once per day. Further events on the same day touch neither memory nor
        // disk.
        if (eventsDay == t) return;
        eventsDay = t;
        try {
            Files.writeString(stateFile(),
                    "# The last day this proxy sent an island event.\nevents-day=" + t + "\n",
                    StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The day is still kept in memory.
        }
    }

    // Commands: /novaproxy <status | stats | reload | notify | event>

    public List<String> command(String line) {
        List<String> out = new ArrayList<>();
        List<String> a = Text.tokens(line == null ? "" : line);
        // A bare /novaproxy shows the status. Anything not matched falls to help.
        String sub = a.isEmpty() ? "status" : a.get(0).toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "status" -> status(out);
                case "stats" -> {
                    // Indexes 0, 1 and 2 are today, the last 7 days and the last 30 days, as
                    // StatsStore.counts returns them.
                    int[] c = stats.counts();
                    out.add("Players with Nova on the network — today: " + c[0]
                            + ", last 7 days: " + c[1] + ", last 30 days: " + c[2]
                            + ", online now: " + onlineNova().size());
                }
                case "reload" -> {
                    String problem = reload();
                    out.add(problem != null ? problem : "Reloaded. " + config.summary());
                }
                case "notify" -> notifyCmd(a, out);
                case "event" -> eventCmd(a, out);
                default -> help(out);
            }
        } catch (NumberFormatException e) {
            // parseInt failures from notify or event land here. With "abc" as seconds the message
            // becomes: Not a number: "abc".
            out.add("Not a number: " + e.getMessage().replace("For input string: ", ""));
        }
        return out;
    }

    private void status(List<String> out) {
        List<UUID> on = onlineNova();
        out.add("Nova Visuals proxy plugin " + platform.version() + " · protocol 2");
        List<String> names = new ArrayList<>();
        for (UUID u : on) {
            // Names at most 20 players and then adds an ellipsis, so a large network does not
            // flood the output.
            if (names.size() == 20) { names.add("…"); break; }
            String s = platform.serverOf(u);
            names.add(platform.nameOf(u) + (s == null ? "" : " (" + s + ")"));
        }
        out.add(on.size() + " of " + platform.online().size() + " players online use Nova"
                + (names.isEmpty() ? "" : ": " + String.join(", ", names)));
        out.add(config.summary());
    }

    private void notifyCmd(List<String> a, List<String> out) {
        if (a.size() < 5) {
            out.add("/novaproxy notify <target> <info|live|soon|done|warning> <seconds> <title> [| text]");
            return;
        }
        // Tokens are notify, target, kind, seconds, then the title words. A quoted title arrives
        // as a single token.
        int seconds = Integer.parseInt(a.get(3));
        String rest = String.join(" ", a.subList(4, a.size()));
        // Only the first bar splits. With rest "Restart soon | Back in five" the title is "Restart
        // soon" and the text is "Back in five".
        int bar = rest.indexOf('|');
        String title = bar < 0 ? rest : rest.substring(0, bar).trim();
        String text = bar < 0 ? "" : rest.substring(bar + 1).trim();
        JsonObject m = Messages.notify("proxy", title, text, a.get(2), seconds, null);
        if (m == null) { out.add("A card needs a title."); return; }
        int n = sendTo(a.get(1), m, out);
        String[] card = Text.shorten(title, text);
        // Warns only when someone received the card and shortening changed the title or the text.
        if (n > 0 && (!card[0].equals(title.trim()) || !card[1].equals(text.trim()))) {
            out.add("Island cards show a few words. Shown as: " + card[0]
                    + (card[1].isEmpty() ? "" : " · " + card[1]));
        }
        sent(n, out);
    }

    private void eventCmd(List<String> a, List<String> out) {
        if (a.size() < 4) {
            out.add("/novaproxy event <target> <name> <announced|soon|live|ended> [seconds]");
            return;
        }
        // Seconds are optional and default to 0.
        int seconds = a.size() > 4 ? Integer.parseInt(a.get(4)) : 0;
        JsonObject m = Messages.event("proxy", a.get(2), a.get(3), seconds, null, null, null);
        if (m == null) { out.add("State is one of announced, soon, live, ended."); return; }
        // The day is recorded before sending, even when no one receives the event.
        markEvent();
        sent(sendTo(a.get(1), m, out), out);
    }

    private int sendTo(String target, JsonObject m, List<String> out) {
        byte[] bytes = Messages.bytes(m);
        if (bytes == null) return 0;
        int n = 0;
        if ("all".equalsIgnoreCase(target)) {
            for (UUID u : onlineNova()) { platform.send(u, bytes); n++; }
        } else if (target.toLowerCase(Locale.ROOT).startsWith("server:")) {
            // Skips the 7 characters of "server:". The server name is then compared without regard
            // to case.
            String s = target.substring(7);
            for (UUID u : onlineNova()) {
                if (s.equalsIgnoreCase(platform.serverOf(u))) { platform.send(u, bytes); n++; }
            }
        } else {
            UUID u = platform.byName(target);
            // A player who is online but not using Nova gets no message here, so sent reports that
            // no one received it.
            if (u == null) out.add(target + " is not online");
            else if (nova.contains(u)) { platform.send(u, bytes); n++; }
        }
        return n;
    }

    private List<UUID> onlineNova() {
        List<UUID> out = new ArrayList<>();
        // Only the intersection of online players and the nova set is kept.
        for (UUID u : platform.online()) if (nova.contains(u)) out.add(u);
        return out;
    }

    private static void sent(int n, List<String> out) {
        out.add(n == 0 ? "No Nova players to send to."
                : "Sent to " + n + " Nova player" + (n == 1 ? "" : "s") + ".");
    }

    private static void help(List<String> out) {
        out.add("/novaproxy status · /novaproxy stats · /novaproxy reload");
        out.add("/novaproxy notify <target> <kind> <seconds> <title> [| text]");
        out.add("/novaproxy event <target> <name> <announced|soon|live|ended> [seconds]");
        out.add("target: all, server:<name>, a player");
    }

    public List<String> suggest(String[] args) {
        List<String> out = new ArrayList<>();
        // With no arguments or only the first one, the subcommands are offered and then filtered
        // by what has been typed.
        if (args.length <= 1) {
            out.addAll(SUBS);
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("notify")
                || args[0].equalsIgnoreCase("event"))) {
            out.add("all");
            for (String s : config.serverNames()) out.add("server:" + s);
            for (UUID u : onlineNova()) out.add(platform.nameOf(u));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("notify")) {
            out.addAll(Messages.KINDS);
        } else if (args.length == 4 && args[0].equalsIgnoreCase("event")) {
            out.addAll(List.of("announced", "soon", "live", "ended"));
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Keeps the options that start with the last argument, ignoring case. An empty last
        // argument keeps them all.
        out.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }
}
