// Part of the Paper stand-in: the server, its console lines, and the handle tests drive it by.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * One server at a time: the worlds {@code world} and {@code world_nether}, the players typed in,
 * the plug-ins of the jars it was started with (data in {@code plugins/<name>/} of its folder),
 * the scheduler, the channels and the main scoreboard (kept in world/scoreboard.yml over a restart).
 *
 * <p>Tests start it with {@link #start}: the calling thread is then the main thread, and ticks run
 * only when {@link #tick} is called. {@link #line} does what a line typed at the console does;
 * what the server prints is kept in {@link #output}.
 */
public final class StandinServer implements Server {

    private static volatile StandinServer current;

    private final File folder;
    private final Thread primary = Thread.currentThread();
    private final Consumer<String> echo;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final boolean keep;
    private final Logger log = LogLines.logger(this, null);
    private final List<World> worlds = List.of(new FlatWorld("world"), new FlatWorld("world_nether"));
    private final List<OnlinePlayer> players = new CopyOnWriteArrayList<>();
    private final Plugins plugins = new Plugins(this);
    private final Ticks ticks = new Ticks(this);
    private final Channels channels = new Channels(this);
    private final MainBoard board = new MainBoard();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<Plugin, Map<String, PluginCommand>> owned = new ConcurrentHashMap<>();
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;

    private StandinServer(File folder, Consumer<String> echo, boolean keep) {
        this.folder = folder;
        this.echo = echo;
        this.keep = keep;
    }

    /**
     * Starts a server in {@code folder} with these plug-in jars, on the calling thread, which is
     * its main thread from now on. Output is kept, not printed.
     */
    public static StandinServer start(File folder, List<File> jars) {
        return start(folder, jars, null, true, false);
    }

    /** {@code console}: the program's own server, which also prints what other loggers log. */
    static synchronized StandinServer start(File folder, List<File> jars, Consumer<String> echo, boolean keep,
                                            boolean console) {
        if (current != null) throw new IllegalStateException("A server already runs; stop it first");
        StandinServer s = new StandinServer(folder.getAbsoluteFile(), echo, keep);
        current = s;
        if (console) LogLines.root(s);
        s.log.info("Starting the Paper stand-in in " + s.folder + " (worlds world, world_nether)");
        try {
            s.board.load(s.scoreboardFile());
        } catch (IOException | RuntimeException e) {
            s.log.warning("Could not read " + s.scoreboardFile() + ": " + e);
        }
        s.plugins.loadAll(jars);
        s.log.info("Done. Type \"help\" for the console lines.");
        return s;
    }

    /** The server that runs now, or null. */
    public static StandinServer current() { return current; }

    /** The server that runs now. */
    public static StandinServer running() {
        StandinServer s = current;
        if (s == null) throw new IllegalStateException("No server runs");
        return s;
    }

    /** Folia's scheduler calls: not on this server, which is Paper. */
    public static UnsupportedOperationException notFolia() {
        return new UnsupportedOperationException("Not Folia: this server has no region schedulers");
    }

    // --- the handle for tests ------------------------------------------------------------------

    /** Runs {@code n} ticks; before each, and after the last, waits for the async tasks to finish. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Unlike Paper, where async tasks run beside the ticks and no tick waits for them,
            // each tick here starts only once the async tasks have finished, up to the limit given
            // to awaitAsync.
            ticks.awaitAsync(10_000);
            ticks.tick();
        }
        ticks.awaitAsync(10_000);
    }

    /** What the server printed so far, line by line. */
    public List<String> output() { return List.copyOf(output); }

    public void clearOutput() { output.clear(); }

    /** Disables the plug-ins, lets the async tasks finish; a new server may then start. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        log.info("Stopping the server");
        plugins.disableAll();
        for (OnlinePlayer p : players) p.online = false;
        ticks.shutdown();
        try {
            board.save(scoreboardFile());
        } catch (IOException e) {
            log.warning("Could not save " + scoreboardFile() + ": " + e);
        }
        players.clear();
        current = null;
    }

    public boolean stopped() { return stopped; }

    // --- the console ----------------------------------------------------------------------------

    /** A line typed at the console, run on the next console tick. */
    void type(String line) { typed.add(line); }

    /** The console's tick: the lines typed since the last one, then the tasks. */
    void consoleTick() {
        for (String l; !stopped && (l = typed.poll()) != null; ) {
            try {
                line(l);
            } catch (RuntimeException e) {
                log.log(java.util.logging.Level.SEVERE, "The line \"" + l + "\" failed", e);
            }
        }
        if (!stopped) ticks.tick();
    }

    /** Does what the line does when typed at the console. */
    public void line(String line) {
        String t = line.strip();
        if (t.isEmpty()) return;
        String[] w = t.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w);
                case "register" -> register(w);
                case "client" -> client(t, w);
                case "as" -> as(t, w);
                case "tp" -> tp(w);
                case "perm" -> perm(w);
                case "quit" -> quit(w);
                case "tab" -> tab(line.stripLeading().length() > 4 ? line.stripLeading().substring(4) : "");
                case "team" -> team(w);
                case "stop" -> stop();
                case "help" -> help();
                default -> dispatch(console, t.startsWith("/") ? t.substring(1) : t);
            }
        } catch (Usage u) {
            console.sendMessage(u.getMessage());
        }
    }

    /** A console line typed wrong: its usage. */
    private static final class Usage extends RuntimeException {
        Usage(String usage) { super(usage, null, false, false); }
    }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) throw new Usage("Usage: " + usage);
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer p = (OnlinePlayer) player(name);
        if (p == null) throw new Usage(name + " is not online");
        return p;
    }

    private FlatWorld worldNamed(String name) {
        World w = world(name);
        if (w == null) throw new Usage("No world " + name + " (worlds: world, world_nether)");
        return (FlatWorld) w;
    }

    private void join(String[] w) {
        need(w, 2, "join <name> [world]");
        if (!w[1].matches("[A-Za-z0-9_]{1,16}")) throw new Usage("A player name is 1 to 16 letters, digits or _");
        if (player(w[1]) != null) throw new Usage(w[1] + " is already online");
        FlatWorld in = w.length > 2 ? worldNamed(w[2]) : (FlatWorld) worlds.get(0);
        OnlinePlayer p = new OnlinePlayer(this, w[1], in.spawn());
        log.info("UUID of player " + p.getName() + " is " + p.getUniqueId());
        players.add(p);
        log.info(p.getName() + " joined the game in " + in.getName());
        plugins.callEvent(new PlayerJoinEvent(p));
    }

    private void register(String[] w) {
        need(w, 3, "register <name> <channel>");
        OnlinePlayer p = online(w[1]);
        if (p.channels.add(w[2])) plugins.callEvent(new PlayerRegisterChannelEvent(p, w[2]));
    }

    private void client(String t, String[] w) {
        need(w, 3, "client <name> <json>");
        OnlinePlayer p = online(w[1]);
        String json = t.substring(t.indexOf(w[1], 6) + w[1].length()).strip();
        channels.receive(p, "talladex:api", json.getBytes(StandardCharsets.UTF_8));
    }

    private void as(String t, String[] w) {
        need(w, 3, "as <name> <command line>");
        OnlinePlayer p = online(w[1]);
        String cmd = t.substring(t.indexOf(w[1], 2) + w[1].length()).strip();
        dispatch(p, cmd.startsWith("/") ? cmd.substring(1) : cmd);
    }

    private void tp(String[] w) {
        need(w, 6, "tp <name> <world> <x> <y> <z>");
        OnlinePlayer p = online(w[1]);
        FlatWorld to = worldNamed(w[2]);
        double x, y, z;
        try {
            x = Double.parseDouble(w[3]);
            y = Double.parseDouble(w[4]);
            z = Double.parseDouble(w[5]);
        } catch (NumberFormatException e) {
            throw new Usage("Usage: tp <name> <world> <x> <y> <z>");
        }
        World from = p.getWorld();
        p.moveTo(new Location(to, x, y, z));
        console.sendMessage("Teleported " + p.getName() + " to " + to.getName() + " " + x + " " + y + " " + z);
        if (from != to) plugins.callEvent(new PlayerChangedWorldEvent(p));
    }

    private void perm(String[] w) {
        need(w, 3, "perm <name> <permission> [true|false]");
        OnlinePlayer p = online(w[1]);
        boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
        p.permissions.put(w[2], value);
        console.sendMessage(p.getName() + ": " + w[2] + " = " + value);
    }

    private void quit(String[] w) {
        need(w, 2, "quit <name>");
        OnlinePlayer p = online(w[1]);
        plugins.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        players.remove(p);
        log.info(p.getName() + " left the game");
    }

    private void team(String[] w) {
        String usage = "team add <team> [color] | team join <team> <names...>";
        need(w, 3, usage);
        if (w[1].equals("add")) {
            ChatColor color = null;
            if (w.length > 3) {
                try {
                    color = ChatColor.valueOf(w[3].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new Usage("Unknown color " + w[3]);
                }
            }
            if (!board.add(w[2], color)) throw new Usage("A team already exists by that name");
            console.sendMessage("Created team " + w[2]);
        } else if (w[1].equals("join") && w.length > 3) {
            List<String> names = Arrays.asList(w).subList(3, w.length);
            if (!board.join(w[2], names)) throw new Usage("Unknown team " + w[2]);
            console.sendMessage("Added " + names.size() + " entries to team " + w[2]);
        } else {
            throw new Usage("Usage: " + usage);
        }
    }

    private void tab(String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        int space = l.indexOf(' ');
        List<String> out;
        if (space < 0) {
            out = new ArrayList<>(new TreeSet<>(commands.keySet()).stream()
                    .filter(c -> c.startsWith(l.toLowerCase(Locale.ROOT))).toList());
        } else {
            Command c = commands.get(l.substring(0, space).toLowerCase(Locale.ROOT));
            String[] args = l.substring(space + 1).split(" ", -1);
            out = c == null ? List.of() : c.tabComplete(console, l.substring(0, space).toLowerCase(Locale.ROOT), args);
        }
        print("[tab] " + String.join(" ", out));
    }

    private void help() {
        console.sendMessage("Console lines: join <name> [world] | register <name> <channel> | client <name> <json>"
                + " | as <name> <command line> | tp <name> <world> <x> <y> <z> | perm <name> <permission> [true|false]"
                + " | quit <name> | tab <command line> | team add <team> [color] | team join <team> <names...> | stop");
        console.sendMessage("Any other line is a server command: " + String.join(", ", new TreeSet<>(commands.keySet())));
    }

    // --- output ---------------------------------------------------------------------------------

    /** Prints a line (or several) of the server's output. */
    public void print(String text) {
        for (String l : text.split("\n", -1)) {
            if (keep) output.add(l);
            if (echo != null) echo.accept(l);
        }
    }

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");

    /** Text without its legacy colour and format codes. */
    static String plain(String s) { return s == null ? "null" : CODES.matcher(s).replaceAll(""); }

    Logger log() { return log; }

    private File scoreboardFile() { return new File(folder, "world/scoreboard.yml"); }

    File folder() { return folder; }

    // --- what Bukkit's calls reach ---------------------------------------------------------------

    public Collection<? extends Player> onlinePlayers() { return List.copyOf(players); }

    public Player player(UUID id) {
        for (OnlinePlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player player(String name) {
        for (OnlinePlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public World world(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public World world(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    public List<World> worlds() { return worlds; }

    public Plugins plugins() { return plugins; }

    Ticks ticks() { return ticks; }

    Channels channels() { return channels; }

    public org.bukkit.scheduler.BukkitScheduler scheduler() { return ticks; }

    public ScoreboardManager scoreboards() { return () -> board; }

    public boolean isPrimaryThread() { return Thread.currentThread() == primary; }

    public CommandSender console() { return console; }

    @Override public Messenger getMessenger() { return channels; }

    @Override public Plugins getPluginManager() { return plugins; }

    /** Registers the commands of a plugin.yml: each under its name, its aliases and plugin:name. */
    void addCommands(Plugin p, Object yml) {
        if (!(yml instanceof Map<?, ?> cmds)) return;
        Map<String, PluginCommand> mine = owned.computeIfAbsent(p, k -> new LinkedHashMap<>());
        cmds.forEach((k, v) -> {
            Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
            String name = String.valueOf(k).toLowerCase(Locale.ROOT);
            PluginCommand c = new PluginCommand(name, m.get("usage") == null ? null : String.valueOf(m.get("usage")),
                    m.get("permission") == null ? null : String.valueOf(m.get("permission")), p);
            List<String> labels = new ArrayList<>(List.of(name));
            Object aliases = m.get("aliases");
            if (aliases instanceof List<?> a) a.forEach(x -> labels.add(String.valueOf(x).toLowerCase(Locale.ROOT)));
            else if (aliases != null) labels.add(String.valueOf(aliases).toLowerCase(Locale.ROOT));
            for (String l : labels) {
                mine.putIfAbsent(l, c);
                synchronized (commands) {
                    commands.putIfAbsent(l, c);
                    commands.putIfAbsent(p.getName().toLowerCase(Locale.ROOT) + ":" + l, c);
                }
            }
        });
    }

    /** JavaPlugin.getCommand: the plug-in's own command of this name or alias. */
    public PluginCommand command(Plugin p, String name) {
        // Only the plain names and aliases stored for this plug-in are looked up here, so a
        // "plugin:name" label finds nothing, unlike JavaPlugin.getCommand in Bukkit, which also
        // tries the label with the plug-in's lowercased name as prefix.
        return owned.getOrDefault(p, Map.of()).get(name.toLowerCase(Locale.ROOT));
    }

    /** Bukkit.dispatchCommand: false, and the sender told, when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command c = null;
        if (words.length > 0) synchronized (commands) { c = commands.get(words[0].toLowerCase(Locale.ROOT)); }
        if (c == null) {
            // The sender gets "Unknown command: " plus the line, which is not the text Paper sends
            // for an unknown command.
            sender.sendMessage("Unknown command: " + line);
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        c.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private static final Pattern SELECTOR = Pattern.compile("@([aps])(?:\\[([^\\]]*)])?");

    /** Bukkit.selectEntities for players: @a, @p, @s with limit= and name=, or a player's name. */
    public List<Entity> select(CommandSender sender, String selector) {
        // This covers less than the vanilla selector syntax that Bukkit.selectEntities parses.
        // Only @a, @p and @s are known, with only the limit= and name= arguments, and only players
        // are returned. A bare target must be a 1 to 16 character player name, so a UUID, which
        // vanilla accepts, throws IllegalArgumentException here.
        Matcher m = SELECTOR.matcher(selector == null ? "" : selector.strip());
        if (!m.matches()) {
            if (selector == null || !selector.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid selector " + selector);
            Player p = player(selector);
            return p == null ? List.of() : List.of(p);
        }
        List<Player> found = new ArrayList<>();
        if (m.group(1).equals("s")) {
            if (sender instanceof Player p) found.add(p);
        } else {
            found.addAll(players);
        }
        int limit = m.group(1).equals("p") ? 1 : Integer.MAX_VALUE;
        if (m.group(2) != null && !m.group(2).isBlank()) {
            for (String arg : m.group(2).split(",")) {
                String[] kv = arg.split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("Invalid selector argument " + arg);
                switch (kv[0].strip()) {
                    case "limit" -> {
                        limit = Integer.parseInt(kv[1].strip());
                        if (limit < 1) throw new IllegalArgumentException("Limit must be at least 1");
                    }
                    case "name" -> {
                        String n = kv[1].strip();
                        boolean not = n.startsWith("!");
                        String name = not ? n.substring(1) : n;
                        found.removeIf(p -> p.getName().equals(name) == not);
                    }
                    default -> throw new IllegalArgumentException("Unknown selector argument " + kv[0]);
                }
            }
        }
        if (m.group(1).equals("p")) {
            Location from = sender instanceof Player p ? p.getLocation() : ((FlatWorld) worlds.get(0)).spawn();
            found.sort(Comparator.comparingDouble(p -> p.getWorld() == from.getWorld()
                    ? p.getLocation().distanceSquared(from) : Double.MAX_VALUE));
        }
        return new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
    }
}
