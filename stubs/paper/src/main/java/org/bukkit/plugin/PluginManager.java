// Stand-in of Bukkit's PluginManager: the plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Finds plug-ins, registers listeners and calls events. */
public interface PluginManager {

    /** The plug-in of this name (loaded, enabled or not), or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one kind of event. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Hands the event to its listeners, by priority. */
    void callEvent(Event event);
}
