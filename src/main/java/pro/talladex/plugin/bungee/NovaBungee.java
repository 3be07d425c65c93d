/*
 * Runs the shared ProxyCore on a BungeeCord proxy. onEnable gives the core a Platform whose
 * methods resolve player UUIDs through the proxy, enables the core, and only then registers the
 * event listener, the admin command and a repeating one-minute tick. Channel registrations, server
 * switches and disconnects are forwarded to the core by UUID. The command passes its arguments to
 * the core and prints each line it returns. Event handlers and the command read the core field set
 * in onEnable.
 */
package pro.talladex.plugin.bungee;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

import pro.talladex.plugin.common.Messages;
import pro.talladex.plugin.common.ProxyCore;

/**
 * A BungeeCord proxy plugin running TallaDex's {@link ProxyCore}. Feeds channel
 * registration, server switch and quit events in, and runs the core's minute tick.
 */
public final class NovaBungee extends Plugin implements Listener {
    /**
     * Assigned in onEnable and null until then, which is why onDisable checks it.
     */
    private ProxyCore core;

    @Override public void onEnable() {
        core = new ProxyCore(new ProxyCore.Platform() {
            @Override public void send(UUID player, byte[] data) {
                ProxiedPlayer p = getProxy().getPlayer(player);
                // Players who are no longer online are skipped without error; data goes out on the
                // "talladex:api" channel.
                if (p != null) p.sendData("talladex:api", data);
            }
            @Override public String serverOf(UUID player) {
                ProxiedPlayer p = getProxy().getPlayer(player);
                // Returns null both for offline players and for players not yet connected to a
                // backend server.
                return p == null || p.getServer() == null ? null : p.getServer().getInfo().getName();
            }
            @Override public Collection<UUID> online() {
                // Builds a new list of UUIDs from the current player collection each time.
                List<UUID> out = new ArrayList<>();
                for (ProxiedPlayer p : getProxy().getPlayers()) out.add(p.getUniqueId());
                return out;
            }
            @Override public String nameOf(UUID player) {
                ProxiedPlayer p = getProxy().getPlayer(player);
                // Unknown players are named "?" rather than null.
                return p == null ? "?" : p.getName();
            }
            @Override public UUID byName(String name) {
                ProxiedPlayer p = getProxy().getPlayer(name);
                return p == null ? null : p.getUniqueId();
            }
            @Override public Path dataDir() { return getDataFolder().toPath(); }
            @Override public void info(String msg) { getLogger().info(msg); }
            @Override public void warn(String msg) { getLogger().warning(msg); }
            @Override public String version() { return getDescription().getVersion(); }
            @Override public InputStream resource(String name) { return getResourceAsStream(name); }
        });
        // Enabled before the listener and command are registered, so no event or command can reach
        // the core before enable() has run.
        core.enable();
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new NovaCommand());
        // The first tick comes one minute after enabling, then every minute.
        getProxy().getScheduler().schedule(this, core::minute, 1, 1, TimeUnit.MINUTES);
    }

    @Override public void onDisable() {
        // Skipped when onEnable never assigned the core.
        if (core != null) core.disable();
    }

    /** Tracks which channels each player's client registers. */
    @EventHandler
    public void onMessage(PluginMessageEvent e) {
        // Only messages sent by a player's client are considered; messages from backend servers
        // are ignored.
        if (!(e.getSender() instanceof ProxiedPlayer p)) return;
        String tag = e.getTag();
        // Both the namespaced and the legacy register tags are accepted; Messages.registers parses
        // the channel list from the payload.
        if ("minecraft:register".equals(tag) || "REGISTER".equals(tag)) {
            core.onRegister(p.getUniqueId(), Messages.registers(e.getData()));
        }
    }

    @EventHandler
    public void onSwitch(ServerSwitchEvent e) { core.onServerConnected(e.getPlayer().getUniqueId()); }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e) { core.onQuit(e.getPlayer().getUniqueId()); }

    private final class NovaCommand extends Command implements TabExecutor {
        /**
         * Command "novaproxy" with alias "nvp", usable only with the "talladex.admin"
         * permission.
         */
        NovaCommand() { super("novaproxy", "talladex.admin", "nvp"); }

        @Override public void execute(CommandSender sender, String[] args) {
            // The arguments are rejoined with spaces into one string for the core, and each result
            // line gets a colored "[Nova]" prefix.
            for (String line : core.command(String.join(" ", args))) {
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.LIGHT_PURPLE + "[Nova] " + ChatColor.WHITE + line));
            }
        }

        @Override public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            // Suggestions come straight from the core for the raw argument array.
            return core.suggest(args);
        }
    }
}
