// Stand-in of Bukkit's Entity: what the plug-in reads of a player as an entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;

/** Something in a world; in this stand-in only players. */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    /** Folia's per-entity scheduler; not on this stand-in. */
    EntityScheduler getScheduler();
}
