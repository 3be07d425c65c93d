/*
 * The player events the plugin follows: a client registering the channel, a join of a player
 * whose client already listens on it, a quit and a world change. Each hands on to the plugin;
 * greetings run on the player's own thread.
 */
package pro.talladex.plugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

/** Greets, forgets and follows players for {@link TallaDexPlugin}. */
final class Listeners implements Listener {

    private final TallaDexPlugin plugin;

    Listeners(TallaDexPlugin plugin) {
        this.plugin = plugin;
    }

    /** The client registered talladex:api: greet the player. */
    @EventHandler
    public void onRegister(PlayerRegisterChannelEvent e) {
        if (!TallaDexPlugin.CHANNEL.equals(e.getChannel())) return;
        Player p = e.getPlayer();
        Sched.player(plugin, p, () -> plugin.greet(p));
    }

    /** A client that registered the channel before the join is greeted on the join. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (plugin.novaListening(p)) Sched.player(plugin, p, () -> plugin.greet(p));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.forget(e.getPlayer());
    }

    /** Under Folia, greet watches world changes with a per-player timer instead. */
    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        if (!Sched.FOLIA) plugin.worldMaybeChanged(e.getPlayer());
    }
}
