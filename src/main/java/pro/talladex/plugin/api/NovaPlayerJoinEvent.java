/*
 * Bukkit event carrying the player and the version string reported for their client mod. The
 * static HANDLERS list serves both handler accessors, as Bukkit event classes require.
 */
package pro.talladex.plugin.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player's Nova mod has joined. */
public final class NovaPlayerJoinEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String modVersion;

    public NovaPlayerJoinEvent(Player player, String modVersion) {
        this.player = player;
        this.modVersion = modVersion;
    }

    public Player getPlayer() { return player; }
    /** The version of the player's Nova mod. */
    public String getModVersion() { return modVersion; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
