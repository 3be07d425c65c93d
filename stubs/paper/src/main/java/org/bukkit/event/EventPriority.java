// Stand-in of Bukkit's EventPriority: handlers run from LOWEST to MONITOR.
package org.bukkit.event;

/** When a handler runs among the others of its event. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
