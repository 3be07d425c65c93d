// Stand-in of Bukkit's PlayerQuitEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player left the server. */
public class PlayerQuitEvent extends Event {

    /**
     * Unlike Bukkit's, this stub holds no quit message to read or set.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerQuitEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
