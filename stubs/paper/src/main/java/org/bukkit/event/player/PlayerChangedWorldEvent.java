// Stand-in of Bukkit's PlayerChangedWorldEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is now in another world. */
public class PlayerChangedWorldEvent extends Event {

    /**
     * Unlike Bukkit's, this stub takes no world left, so there is no getFrom.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerChangedWorldEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
