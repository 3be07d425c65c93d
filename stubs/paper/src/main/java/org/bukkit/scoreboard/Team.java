// Stand-in of Bukkit's scoreboard Team: name, colour and entries (player names).
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

/** A team of a scoreboard; after unregister every call fails. */
public interface Team {

    String getName();

    ChatColor getColor();

    Set<String> getEntries();

    void unregister();
}
