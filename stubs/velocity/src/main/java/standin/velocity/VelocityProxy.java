// Stand-in of the Velocity proxy: loads one plug-in jar by its velocity-plugin.json, builds its main
// class with Guice, hands it events, runs its commands and tasks, and takes console lines. Players
// are typed names; what is sent to them is printed. Used by Main at a console and in-process by tests.
package standin.velocity;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChannelRegisterEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityProxy implements ProxyServer, PluginManager, CommandManager, Scheduler {

    private final Path folder;
    private final Consumer<String> out;
    /** Runs the repeating tasks in time; null in tests, which run them with advance. */
    private final ScheduledExecutorService timer;
    private final Logger log = LoggerFactory.getLogger("Velocity");
    private final Map<String, ConsolePlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Alias, lowercased, to command. */
    private final Map<String, SimpleCommand> commands = new LinkedHashMap<>();
    /** The repeating tasks, for advance: each with its interval and when it is due next. */
    private final List<Repeating> tasks = new CopyOnWriteArrayList<>();
    private record Repeating(Runnable task, long every, long[] due) {}
    /** The tests' clock, in milliseconds since the start. */
    private long clock;
    private final CommandSource console = new CommandSource() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) {
            out.accept(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    /** What a test proxy printed and logged; empty at a console. */
    private final List<String> captured;
    private PluginJar plugin;
    private volatile boolean stopped;

    private VelocityProxy(Path folder, Consumer<String> out, ScheduledExecutorService timer,
                          List<String> captured) {
        this.folder = folder;
        this.out = out;
        this.timer = timer;
        this.captured = captured;
    }

    /** A proxy at a console: prints to out, the plug-in logs through slf4j-simple. */
    static VelocityProxy console(Path folder, Path jar, Consumer<String> out,
                                 ScheduledExecutorService timer) throws IOException {
        VelocityProxy p = new VelocityProxy(folder, out, timer, List.of());
        p.load(jar, false);
        return p;
    }

    /** A proxy for a test: what it prints and what the plug-in logs land in output(). */
    public static VelocityProxy start(Path folder, Path jar) throws IOException {
        List<String> lines = new CopyOnWriteArrayList<>();
        VelocityProxy p = new VelocityProxy(folder, lines::add, null, lines);
        p.load(jar, true);
        return p;
    }

    /** Everything printed and logged so far (tests may clear it). */
    public List<String> output() {
        return captured;
    }

    private void load(Path jar, boolean capture) throws IOException {
        plugin = new PluginJar(jar, VelocityProxy.class.getClassLoader());
        Logger real = LoggerFactory.getLogger(plugin.name);
        Logger logger = capture ? new CapturingLogger(real, out) : real;
        Path data = folder.resolve("plugins").resolve(plugin.id);
        Class<?> main;
        try {
            main = Class.forName(plugin.main, true, plugin.loader);
        } catch (ClassNotFoundException e) {
            throw new IOException("main class " + plugin.main + " is not in " + jar, e);
        }
        plugin.instance = Guice.createInjector(new AbstractModule() {
            @Override protected void configure() {
                bind(ProxyServer.class).toInstance(VelocityProxy.this);
                bind(Logger.class).toInstance(logger);
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(data);
            }
        }).getInstance(main);
        log.info("Loaded plugin {} {}", plugin.id, plugin.getVersion().orElse("?"));
        fire(new ProxyInitializeEvent());
    }

    /** Hands an event to each @Subscribe method of the plug-in's main class that takes it. */
    private void fire(Object event) {
        for (Method m : plugin.instance.getClass().getMethods()) {
            if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(plugin.instance, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("{} could not handle {}", plugin.id, event.getClass().getSimpleName(), t);
            }
        }
    }

    /** One console line. */
    public void line(String line) {
        String l = line.strip();
        if (l.isEmpty()) return;
        String[] w = l.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> stop();
            case "tab" -> tab(line.replaceFirst("^\\s*\\S+\\s?", ""));
            case "join" -> {
                if (w.length != 3) { out.accept("join <name> <server>"); return; }
                if (players.containsKey(w[1].toLowerCase(Locale.ROOT))) {
                    out.accept(w[1] + " is already online");
                    return;
                }
                ConsolePlayer p = new ConsolePlayer(w[1]);
                p.server = w[2];
                players.put(p.name.toLowerCase(Locale.ROOT), p);
                out.accept(p.name + " joined " + p.server);
                fire(new ServerPostConnectEvent(p));
            }
            case "register" -> {
                ConsolePlayer p = player(w, 3, "register <name> <channel…>");
                if (p == null) return;
                List<ChannelIdentifier> channels = new ArrayList<>();
                try {
                    for (String c : Arrays.copyOfRange(w, 2, w.length)) {
                        channels.add(MinecraftChannelIdentifier.from(c));
                    }
                } catch (IllegalArgumentException e) {
                    out.accept(e.getMessage());
                    return;
                }
                fire(new PlayerChannelRegisterEvent(p, channels));
            }
            case "switch" -> {
                ConsolePlayer p = player(w, 3, "switch <name> <server>");
                if (p == null) return;
                p.server = w[2];
                out.accept(p.name + " switched to " + p.server);
                fire(new ServerPostConnectEvent(p));
            }
            case "quit" -> {
                ConsolePlayer p = player(w, 2, "quit <name>");
                if (p == null) return;
                players.remove(p.name.toLowerCase(Locale.ROOT));
                out.accept(p.name + " left");
                fire(new DisconnectEvent(p));
            }
            default -> command(l);
        }
    }

    private ConsolePlayer player(String[] w, int words, String usage) {
        if (w.length < words) {
            out.accept(usage);
            return null;
        }
        ConsolePlayer p = players.get(w[1].toLowerCase(Locale.ROOT));
        if (p == null) out.accept(w[1] + " is not online");
        return p;
    }

    /** A proxy command run by the console. */
    private void command(String line) {
        int space = line.indexOf(' ');
        String alias = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        SimpleCommand c = commands.get(alias);
        if (c == null) {
            out.accept("Unknown command: " + alias + ". Commands: " + String.join(", ", commands.keySet())
                    + "; console: join, register, switch, quit, tab, stop");
            return;
        }
        SimpleCommand.Invocation inv = invocation(space < 0 ? "" : line.substring(space + 1).strip());
        if (!c.hasPermission(inv)) out.accept("You do not have permission to run this command.");
        else c.execute(inv);
    }

    /** Prints what the command offers for the last word of the line. */
    private void tab(String line) {
        int space = line.indexOf(' ');
        List<String> offers = new ArrayList<>();
        if (space < 0) {
            for (String a : commands.keySet()) if (a.startsWith(line.toLowerCase(Locale.ROOT))) offers.add(a);
        } else {
            SimpleCommand c = commands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
            SimpleCommand.Invocation inv = invocation(line.substring(space + 1));
            if (c != null && c.hasPermission(inv)) offers.addAll(c.suggest(inv));
        }
        out.accept(offers.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", offers));
    }

    private SimpleCommand.Invocation invocation(String args) {
        String[] a = args.isEmpty() ? new String[0] : args.split(" ", -1);
        return new SimpleCommand.Invocation() {
            @Override public CommandSource source() { return console; }
            @Override public String[] arguments() { return a; }
        };
    }

    /** Moves the tests' clock on and runs the repeating tasks as they come due. */
    public void advance(long amount, TimeUnit unit) {
        clock += unit.toMillis(amount);
        for (Repeating r : tasks) {
            for (; r.due()[0] <= clock; r.due()[0] += r.every()) r.task().run();
        }
    }

    /** Fires ProxyShutdownEvent and lets the jar go. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (timer != null) timer.shutdownNow();
        fire(new ProxyShutdownEvent());
        try {
            plugin.loader.close();
        } catch (IOException ignored) {
            // the jar stays open until the program ends
        }
        out.accept("Stopped.");
    }

    public boolean stopped() {
        return stopped;
    }

    // ProxyServer

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        for (Player p : getAllPlayers()) if (p.getUniqueId().equals(uuid)) return Optional.of(p);
        return Optional.empty();
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public Scheduler getScheduler() { return this; }

    // PluginManager

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugin != null && plugin.instance == instance ? Optional.of(plugin) : Optional.empty();
    }

    // CommandManager

    private record Meta(List<String> aliases) implements CommandMeta {
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }
            @Override public CommandMeta.Builder plugin(Object plugin) { return this; }
            @Override public CommandMeta build() { return new Meta(List.copyOf(aliases)); }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        for (String a : ((Meta) meta).aliases()) commands.put(a.toLowerCase(Locale.ROOT), command);
    }

    // Scheduler

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        long[] every = {0};
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("A task of {} failed", plugin.id, e);
            }
        };
        return new TaskBuilder() {
            @Override public TaskBuilder repeat(long time, TimeUnit unit) {
                every[0] = unit.toMillis(time);
                return this;
            }
            @Override public void schedule() {
                if (every[0] > 0) {
                    tasks.add(new Repeating(guarded, every[0], new long[] {clock + every[0]}));
                    if (timer != null) {
                        timer.scheduleAtFixedRate(guarded, every[0], every[0], TimeUnit.MILLISECONDS);
                    }
                } else if (timer != null) {
                    timer.execute(guarded);
                } else {
                    guarded.run();
                }
            }
        };
    }

    /** A player typed at the console; what is sent to them is printed. */
    private final class ConsolePlayer implements Player {
        final String name;
        final UUID uuid;
        volatile String server;

        ConsolePlayer(String name) {
            this.name = name;
            // the offline-mode id of the name
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getUsername() { return name; }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            String s = server;
            if (s == null) return Optional.empty();
            ServerInfo info = new ServerInfo(s);
            return Optional.of(() -> info);
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier channel, byte[] data) {
            out.accept("[to " + name + "] " + new String(data, StandardCharsets.UTF_8));
            return true;
        }
    }
}
