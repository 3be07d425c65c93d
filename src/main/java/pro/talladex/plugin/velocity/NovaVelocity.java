/*
 * Velocity proxy plugin that adapts the proxy's player lookups, plugin messaging, logging,
 * resources and scheduler to a shared ProxyCore, then forwards lifecycle and player events to it.
 * onInit has to run first: it builds the Platform adapter, enables the core, registers the
 * novaproxy command and schedules a tick once a minute. Event handlers skip work while core is
 * still unassigned, and the command reaches core only after it has been created and enabled.
 */
package pro.talladex.plugin.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChannelRegisterEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

import pro.talladex.plugin.common.ProxyCore;

/** Velocity frontend - thin, pure Adventure, no legacy formatting. */
@Plugin(id = "talladex", name = "TallaDex",
        url = "https://plugin.example",
        description = "Switch Nova Visuals features off across the network or per server.",
        authors = {"Example Studio"})
public final class NovaVelocity {

    // Outgoing plugin messages go on this channel, and onRegister compares client registrations
    // against the same id string.
    private static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.from("talladex:api");

    private final ProxyServer server;
    private final Logger logger;
    private final Path dir;
    // Stays null until onInit assigns it, which is why every event handler checks it first.
    private ProxyCore core;

    @Inject
    public NovaVelocity(ProxyServer server, Logger logger, @DataDirectory Path dir) {
        this.server = server;
        this.logger = logger;
        this.dir = dir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // Read from the plugin description; falls back to "?" when no version is declared.
        final String version = server.getPluginManager().fromInstance(this)
                .flatMap(c -> c.getDescription().getVersion()).orElse("?");
        core = new ProxyCore(new ProxyCore.Platform() {
            @Override public void send(UUID uuid, byte[] frame) {
                // A player who is no longer online is skipped without any error.
                server.getPlayer(uuid).ifPresent(pl -> pl.sendPluginMessage(CHANNEL, frame));
            }
            // Returns null when the player is offline or not yet connected to a backend server.
            @Override public String serverOf(UUID uuid) {
                return server.getPlayer(uuid)
                        .flatMap(Player::getCurrentServer)
                        .map(c -> c.getServerInfo().getName()).orElse(null);
            }
            @Override public Collection<UUID> online() {
                // Builds a new list, so the core gets a snapshot of the players online at the time
                // of the call.
                java.util.List<UUID> out = new java.util.ArrayList<>();
                for (Player pl : server.getAllPlayers()) out.add(pl.getUniqueId());
                return out;
            }
            @Override public String nameOf(UUID uuid) {
                return server.getPlayer(uuid).map(Player::getUsername).orElse("?");
            }
            // An unknown or offline name gives null here, while nameOf falls back to "?" instead.
            @Override public UUID byName(String name) {
                return server.getPlayer(name).map(Player::getUniqueId).orElse(null);
            }
            @Override public Path dataDir() { return dir; }
            @Override public void info(String m) { logger.info(m); }
            @Override public void warn(String m) { logger.warn(m); }
            @Override public String version() { return version; }
            @Override public InputStream resource(String n) {
                // Looks the resource up in this plugin's own jar through its class loader,
                // returning null when no such resource exists.
                return NovaVelocity.class.getClassLoader().getResourceAsStream(n);
            }
        });
        // The core is enabled before the command and the repeating task exist, so neither can
        // reach a core that has not been enabled.
        core.enable();

        CommandManager cm = server.getCommandManager();
        cm.register(cm.metaBuilder("novaproxy").aliases("nvp").plugin(this).build(),
                new Command());

        // Calls core.minute on the proxy scheduler, repeating every minute for as long as the
        // plugin is loaded.
        server.getScheduler().buildTask(this, core::minute)
                .repeat(1, TimeUnit.MINUTES).schedule();
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent e) { if (core != null) core.disable(); }

    @Subscribe
    public void onRegister(PlayerChannelRegisterEvent e) {
        boolean ours = false;
        // True if any of the registered channels matches; the core is told either way, so a
        // registration of only other channels is reported as false.
        for (ChannelIdentifier c : e.getChannels())
            if ("talladex:api".equals(c.getId())) ours = true;
        if (core != null) core.onRegister(e.getPlayer().getUniqueId(), ours);
    }

    @Subscribe
    public void onConnected(ServerPostConnectEvent e) {
        if (core != null) core.onServerConnected(e.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onQuit(DisconnectEvent e) {
        if (core != null) core.onQuit(e.getPlayer().getUniqueId());
    }

    private final class Command implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            // Arguments are joined with single spaces into one string, and each line the core
            // returns becomes its own message with a purple prefix.
            for (String l : core.command(String.join(" ", inv.arguments()))) {
                inv.source().sendMessage(Component.text("[Nova] ", NamedTextColor.LIGHT_PURPLE)
                        .append(Component.text(l, NamedTextColor.WHITE)));
            }
        }

        @Override
        public boolean hasPermission(Invocation inv) {
            // Sources without this permission are refused the command.
            return inv.source().hasPermission("talladex.admin");
        }

        @Override
        public List<String> suggest(Invocation inv) {
            // Unlike execute, suggestions pass the raw argument array to the core without joining
            // it.
            return core.suggest(inv.arguments());
        }
    }
}
