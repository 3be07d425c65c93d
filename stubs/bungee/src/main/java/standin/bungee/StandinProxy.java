// Stand-in of the BungeeCord proxy: a ProxyServer on the real bungeecord-api, driven by typed lines.
package standin.bungee;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The proxy: plug-ins from {@code <folder>/plugins} loaded, enabled and disabled through the
 * API's PluginManager, players and servers made by typed lines, and a scheduler whose clock
 * moves only when {@link #advance} is called. start, line and advance return what they
 * printed; it is echoed too when an echo stream is given.
 */
public final class StandinProxy extends ProxyServer {

    private final File folder;
    private final PrintStream echo;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getAnonymousLogger();
    private final Console console = new Console(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandinServer> servers = new LinkedHashMap<>();
    private final PluginManager pluginManager;
    private boolean stopped;

    public StandinProxy(File folder, PrintStream echo) {
        this.folder = folder;
        this.echo = echo;
        logger.setUseParentHandlers(false);
        // Log records go into the printed list as "[LEVEL] message", with any stack trace
        // appended, instead of going to the console and log files as on BungeeCord;
        // setUseParentHandlers(false) keeps the JVM's root handler from also writing them to
        // stderr.
        logger.addHandler(new Handler() {
            private final Formatter format = new Formatter() {
                @Override public String format(LogRecord r) { return formatMessage(r); }
            };
            @Override public void publish(LogRecord r) {
                String text = "[" + r.getLevel() + "] " + format.format(r);
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().stripTrailing();
                }
                print(text);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // The API keeps one proxy per process, and its PluginManager logs through it. Tests start
        // several stand-ins in one JVM, one after another, so a later one takes the earlier's place.
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(this);
        } else {
            try {
                Field f = ProxyServer.class.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // No library loader: plug-ins' "libraries:" would be fetched from Maven, which this
        // stand-in does not do. The description reader skips keys it does not know, as usual.
        Constructor descriptions = new Constructor(new LoaderOptions());
        descriptions.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(descriptions), new EventBus(logger), null);
    }

    // --- driving it ---

    /** Loads and enables the plug-in jars in {@code <folder>/plugins}; returns what was printed. */
    public synchronized List<String> start() {
        int from = printed.size();
        File plugins = getPluginsFolder();
        plugins.mkdirs();
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        return since(from);
    }

    /** Handles one typed line; returns what was printed meanwhile. */
    public synchronized List<String> line(String line) {
        int from = printed.size();
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "tab" -> tab(line.trim().length() > 3 ? line.stripLeading().substring(4) : "");
                case "join" -> { if (need(w, 3, "join <name> <server>")) join(w[1], w[2]); }
                case "register" -> { if (need(w, 3, "register <name> <channel>...")) register(w); }
                case "switch" -> { if (need(w, 3, "switch <name> <server>")) switchTo(w[1], w[2]); }
                case "quit" -> { if (need(w, 2, "quit <name>")) quit(w[1]); }
                case "stop" -> stop();
                default -> {
                    if (!pluginManager.dispatchCommand(console, line.trim())) unknown(w[0]);
                }
            }
        } catch (Unknown e) {
            print(e.getMessage());
        }
        return since(from);
    }

    /** Moves the scheduler's clock on and runs the tasks that came due; returns what was printed. */
    public synchronized List<String> advance(long amount, TimeUnit unit) {
        int from = printed.size();
        scheduler.advance(unit.toMillis(amount));
        return since(from);
    }

    public synchronized boolean stopped() {
        return stopped;
    }

    void print(String text) {
        printed.add(text);
        if (echo != null) echo.println(text);
    }

    private List<String> since(int from) {
        synchronized (printed) {
            return new ArrayList<>(printed.subList(from, printed.size()));
        }
    }

    private boolean need(String[] w, int n, String usage) {
        if (w.length >= n) return true;
        print("Usage: " + usage);
        return false;
    }

    private void tab(String commandLine) {
        List<String> out = new ArrayList<>();
        if (commandLine.contains(" ")) {
            pluginManager.dispatchCommand(console, commandLine, out);
        } else {
            // A command's own name, as the proxy completes it for a client.
            for (Map.Entry<String, Command> c : pluginManager.getCommands()) {
                if (c.getKey().startsWith(commandLine.toLowerCase(Locale.ROOT))) out.add(c.getKey());
            }
        }
        print(out.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", out));
    }

    private void unknown(String command) {
        List<String> commands = new ArrayList<>();
        for (Map.Entry<String, Command> c : pluginManager.getCommands()) commands.add(c.getKey());
        print("Unknown command: " + command + ". Commands: " + String.join(", ", commands)
                + "; console: join, register, switch, quit, tab, stop");
    }

    private void join(String name, String server) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " is already online");
            return;
        }
        // A real login also fires events such as PostLoginEvent, ServerConnectEvent and
        // ServerConnectedEvent before the switch; here plug-ins see only the ServerSwitchEvent
        // below, and the player's server is set at once.
        StandinPlayer p = new StandinPlayer(this, name);
        players.put(name.toLowerCase(Locale.ROOT), p);
        p.connected(server(server));
        print(name + " joined " + server);
        // As on a proxy, the first connection to a server is a switch from no server.
        pluginManager.callEvent(new ServerSwitchEvent(p, null));
    }

    private void register(String[] w) {
        StandinPlayer p = player(w[1]);
        // The client's minecraft:register payload: channel names separated by NUL.
        String channels = String.join("\0", Arrays.asList(w).subList(2, w.length));
        pluginManager.callEvent(new PluginMessageEvent(p, p.getServer(), "minecraft:register",
                channels.getBytes(StandardCharsets.UTF_8)));
    }

    private void switchTo(String name, String server) {
        StandinPlayer p = player(name);
        ServerInfo from = p.getServer().getInfo();
        p.connected(server(server));
        print(name + " switched to " + server);
        pluginManager.callEvent(new ServerSwitchEvent(p, from));
    }

    private void quit(String name) {
        StandinPlayer p = player(name);
        pluginManager.callEvent(new PlayerDisconnectEvent(p));
        players.remove(name.toLowerCase(Locale.ROOT));
        print(name + " left");
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new Unknown(name + " is not online");
        return p;
    }

    /** Servers come into being when a line first names them. */
    private StandinServer server(String name) {
        return servers.computeIfAbsent(name, StandinServer::new);
    }

    /** A name a line gave that the proxy does not know. */
    private static final class Unknown extends RuntimeException {
        Unknown(String message) { super(message); }
    }

    // --- what the plug-in and the PluginManager call ---

    /** Disables the plug-ins, cancels their tasks and drops their listeners and commands. */
    @Override public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        for (Plugin plugin : pluginManager.getPlugins()) {
            logger.info("Disabling plugin " + plugin.getDescription().getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
        }
        print("Stopped.");
    }

    /**
     * The reason is ignored, and neither stop kicks players or ends the process as BungeeCord's
     * does; the JVM runs on and stopped() reports true.
     */
    @Override public void stop(String reason) { stop(); }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    @Override public CommandSender getConsole() { return console; }
    /**
     * Always empty, where BungeeCord returns the commands disabled in its configuration, so no
     * plug-in command is blocked here.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }

    /**
     * BungeeCord looks the name up in its message bundle and formats the arguments into it; this
     * returns the key itself, followed by the arguments as an array string when there are any,
     * e.g. key "k" with args 1 and 2 gives "k [1, 2]".
     */
    @Override public String getTranslation(String name, Object... args) {
        return args.length == 0 ? name : name + " " + Arrays.toString(args);
    }

    @Override public synchronized Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override public synchronized ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override public synchronized ProxiedPlayer getPlayer(UUID uuid) {
        for (StandinPlayer p : players.values()) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    /** Only what dispatching a command reads: commands are not logged. */
    @Override public net.md_5.bungee.api.ProxyConfig getConfig() {
        return new net.md_5.bungee.api.ProxyConfig() {
            @Override public boolean isLogCommands() { return false; }
            // These throw where BungeeCord answers from its config.yml; only isLogCommands has a
            // value, fixed to false.
            @Override public int getTimeout() { throw new UnsupportedOperationException("stand-in"); }
            @Override public String getUuid() { throw new UnsupportedOperationException("stand-in"); }
            @Override public Collection<ListenerInfo> getListeners() { throw new UnsupportedOperationException("stand-in"); }
            @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException("stand-in"); }
            @Override public boolean isOnlineMode() { throw new UnsupportedOperationException("stand-in"); }
            @Override public int getRemotePingCache() { throw new UnsupportedOperationException("stand-in"); }
            @Override public int getPlayerLimit() { throw new UnsupportedOperationException("stand-in"); }
            @Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException("stand-in"); }
            @Override public int getServerConnectTimeout() { throw new UnsupportedOperationException("stand-in"); }
            @Override public int getRemotePingTimeout() { throw new UnsupportedOperationException("stand-in"); }
            @Override public int getThrottle() { throw new UnsupportedOperationException("stand-in"); }
            @Override public boolean isIpForward() { throw new UnsupportedOperationException("stand-in"); }
            @Override public String getFavicon() { throw new UnsupportedOperationException("stand-in"); }
            @Override public net.md_5.bungee.api.Favicon getFaviconObject() { throw new UnsupportedOperationException("stand-in"); }
        };
    }

    // --- placeholders: nothing here calls them ---

    @Override public String getName() { throw new UnsupportedOperationException("stand-in"); }
    /**
     * BungeeCord answers each of these; here every one throws, so a plug-in that calls
     * registerChannel, getOnlineCount or getServers, for example in onEnable, fails even though
     * players and servers exist in the maps above.
     */
    @Override public String getVersion() { throw new UnsupportedOperationException("stand-in"); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException("stand-in"); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException("stand-in"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException("stand-in"); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException("stand-in"); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException("stand-in"); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException("stand-in"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("stand-in"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("stand-in"); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Title createTitle() { throw new UnsupportedOperationException("stand-in"); }
    @Override public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException("stand-in"); }
}
