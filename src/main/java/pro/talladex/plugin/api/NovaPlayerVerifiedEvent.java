/*
 * Bukkit event carrying the player, a partner flag and their perk names. The static HANDLERS list
 * serves both handler accessors, as Bukkit requires.
 */
package pro.talladex.plugin.api;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player's Nova mod has been verified. */
public final class NovaPlayerVerifiedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final boolean partner;
    private final Set<String> perks;

    public NovaPlayerVerifiedEvent(Player player, boolean partner, Set<String> perks) {
        this.player = player;
        this.partner = partner;
        // The set is stored as passed, and getPerks returns that same object.
        this.perks = perks;
    }

    public Player getPlayer() { return player; }
    public boolean isPartner() { return partner; }
    /** Perks the player holds. */
    public Set<String> getPerks() { return perks; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
