// Stand-in of Bukkit's Scoreboard: its teams.
package org.bukkit.scoreboard;

import java.util.Set;

/** A scoreboard and its teams. */
public interface Scoreboard {

    /** The team of this name, or null. */
    Team getTeam(String name);

    Set<Team> getTeams();
}
