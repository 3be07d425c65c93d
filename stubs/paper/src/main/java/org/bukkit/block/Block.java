// Stand-in of Bukkit's Block: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A block at a place in a world. */
public interface Block {

    Material getType();

    boolean isLiquid();

    Location getLocation();
}
