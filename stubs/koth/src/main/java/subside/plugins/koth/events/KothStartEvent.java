/*
 * Stand-in of the KoTH plug-in's start event: the KoTH and its longest length in minutes.
 */
package subside.plugins.koth.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import subside.plugins.koth.areas.Koth;

public final class KothStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final int maxLength;

    public KothStartEvent(Koth koth, int maxLength) {
        this.koth = koth;
        this.maxLength = maxLength;
    }

    public Koth getKoth() {
        return koth;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
