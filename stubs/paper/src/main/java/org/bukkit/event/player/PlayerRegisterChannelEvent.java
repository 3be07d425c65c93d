// Stand-in of Bukkit's PlayerRegisterChannelEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player's client registered a plugin channel: it listens on it now. */
public class PlayerRegisterChannelEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) {
        this.player = player;
        this.channel = channel;
    }

    public Player getPlayer() { return player; }

    public String getChannel() { return channel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
