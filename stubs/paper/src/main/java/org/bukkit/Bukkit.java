// Stand-in of Bukkit's static entry point: every call goes to the stand-in server that runs now.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.paper.StandinServer;

/** The server's static face, as plug-ins call it. */
public final class Bukkit {

    private Bukkit() {}

    private static StandinServer s() { return StandinServer.running(); }

    public static Collection<? extends Player> getOnlinePlayers() { return s().onlinePlayers(); }

    public static Player getPlayer(UUID id) { return s().player(id); }

    /** The online player of exactly this name (case ignored), or null. */
    public static Player getPlayerExact(String name) { return s().player(name); }

    public static World getWorld(String name) { return s().world(name); }

    public static World getWorld(UUID id) { return s().world(id); }

    public static List<World> getWorlds() { return s().worlds(); }

    public static PluginManager getPluginManager() { return s().plugins(); }

    public static BukkitScheduler getScheduler() { return s().scheduler(); }

    public static ScoreboardManager getScoreboardManager() { return s().scoreboards(); }

    public static boolean isPrimaryThread() { return s().isPrimaryThread(); }

    public static CommandSender getConsoleSender() { return s().console(); }

    /** Runs a command line (without the slash) as the sender, with the sender's permissions. */
    public static boolean dispatchCommand(CommandSender sender, String line) { return s().dispatch(sender, line); }

    /** The players a selector such as {@code @a[limit=1]} or {@code @p} finds, seen from the sender. */
    public static List<Entity> selectEntities(CommandSender sender, String selector) {
        return s().select(sender, selector);
    }

    // Folia's schedulers: this stand-in is Paper without them, so nothing reaches these.
    public static AsyncScheduler getAsyncScheduler() { throw StandinServer.notFolia(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { throw StandinServer.notFolia(); }

    public static RegionScheduler getRegionScheduler() { throw StandinServer.notFolia(); }

    public static boolean isOwnedByCurrentRegion(Entity e) { throw StandinServer.notFolia(); }

    public static boolean isOwnedByCurrentRegion(Location at) { throw StandinServer.notFolia(); }
}
