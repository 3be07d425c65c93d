// Stand-in of Bukkit's ScoreboardManager: gives the main scoreboard.
package org.bukkit.scoreboard;

/** The server's scoreboards. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();
}
