// Part of the Paper stand-in: the plugin channels of the plug-ins, and the messages on them.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Outgoing channels per plug-in; incoming listeners per channel. */
final class Channels implements Messenger {

    private record In(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final StandinServer server;
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<In> incoming = new CopyOnWriteArrayList<>();

    Channels(StandinServer server) { this.server = server; }

    private static void check(String channel) {
        if (channel == null || !channel.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || channel.length() > 64) {
            throw new IllegalArgumentException("Not a valid channel name: " + channel);
        }
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        check(channel);
        outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        check(channel);
        // Unlike Bukkit, which refuses a registration that already exists, this stub adds the same
        // plug-in, channel and listener again, so each copy receives the message.
        incoming.add(new In(plugin, channel, listener));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin == plugin); }

    /** A plug-in sends to a player: printed when the player's client listens on the channel. */
    void send(OnlinePlayer to, Plugin source, String channel, byte[] message) {
        if (!outgoing.getOrDefault(source, Set.of()).contains(channel)) {
            // Bukkit throws ChannelNotRegisteredException here and also refuses messages that are
            // too large; this stub throws IllegalArgumentException and checks no size.
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on the channel "
                    + channel + " that it did not register for sending");
        }
        if (to.online && to.channels.contains(channel)) {
            server.print("[to " + to.getName() + "] " + new String(message, StandardCharsets.UTF_8));
        }
    }

    /** A player's client sends: each listener of the channel gets the bytes. */
    void receive(OnlinePlayer from, String channel, byte[] message) {
        for (In i : incoming) {
            if (!i.channel.equals(channel) || !i.plugin.isEnabled()) continue;
            try {
                i.listener.onPluginMessageReceived(channel, from, message);
            } catch (Throwable t) {
                server.log().log(Level.SEVERE, "Could not pass incoming plugin message to " + i.plugin.getName(), t);
            }
        }
    }
}
