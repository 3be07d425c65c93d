// Stand-in of Bukkit's Event: the base of every event; each kind keeps its own HandlerList.
package org.bukkit.event;

/** Something that happened, handed to the listeners registered for its kind. */
public abstract class Event {

    /** The listeners of this kind of event. */
    public abstract HandlerList getHandlers();
}
