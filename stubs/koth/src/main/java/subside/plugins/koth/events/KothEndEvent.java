/*
 * Stand-in of the KoTH plug-in's end event: the KoTH that ended.
 */
package subside.plugins.koth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import subside.plugins.koth.areas.Koth;

public final class KothEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;

    public KothEndEvent(Koth koth) {
        this.koth = koth;
    }

    public Koth getKoth() {
        return koth;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
