// Stand-in of Bukkit's OfflinePlayer: a player known by id, online or not.
package org.bukkit;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    /** The online player, or null. */
    Player getPlayer();
}
