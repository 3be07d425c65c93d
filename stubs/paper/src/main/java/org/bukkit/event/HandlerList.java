// Stand-in of Bukkit's HandlerList: one per kind of event; the stand-in server keeps who listens to it.
package org.bukkit.event;

import standin.paper.StandinServer;

/** The key under which the listeners of one kind of event are kept. */
public class HandlerList {

    /** Drops every registration of this listener, for every kind of event. */
    public static void unregisterAll(Listener listener) {
        StandinServer s = StandinServer.current();
        if (s != null) s.plugins().unregister(listener);
    }
}
