// Part of the Paper stand-in: a player typed in at the console, with the channels its client listens on.
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A player: offline-mode uuid, a place, permissions granted at the console, listening channels. */
final class OnlinePlayer implements Player {

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private volatile Location at;
    volatile boolean online = true;
    final Set<String> channels = ConcurrentHashMap.newKeySet();
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    OnlinePlayer(StandinServer server, String name, Location at) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.at = at;
    }

    /** The uuid a server in offline mode gives this name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void moveTo(Location to) { at = to; }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override public Location getLocation() { return at; }

    @Override public World getWorld() { return at.getWorld(); }

    @Override public boolean isOnline() { return online; }

    @Override
    public Location getEyeLocation() {
        Location l = at;
        return new Location(l.getWorld(), l.getX(), l.getY() + 1.62, l.getZ());
    }

    @Override public double getHealth() { return 20; }

    @Override public double getMaxHealth() { return 20; }

    /** No player hides another here. */
    @Override public boolean canSee(Player other) { return true; }

    @Override public Set<String> getListeningPluginChannels() { return Collections.unmodifiableSet(channels); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.channels().send(this, source, channel, message);
    }

    @Override
    public void sendMessage(String message) {
        if (online) server.print("[chat " + name + "] " + StandinServer.plain(message));
    }

    /** Granted or refused at the console, else the default of a plugin.yml permission (players are not op). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.plugins().defaultFor(permission);
    }

    @Override public EntityScheduler getScheduler() { throw StandinServer.notFolia(); }

    @Override public String toString() { return "Player{" + name + "}"; }
}
