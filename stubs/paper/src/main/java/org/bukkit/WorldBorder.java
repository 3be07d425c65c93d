// Stand-in of Bukkit's WorldBorder: whether a place lies inside it.
package org.bukkit;

/** A world's border. */
public interface WorldBorder {

    boolean isInside(Location at);
}
