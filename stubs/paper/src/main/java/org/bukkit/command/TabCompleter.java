// Stand-in of Bukkit's TabCompleter: suggests the word being typed.
package org.bukkit.command;

import java.util.List;

/** Suggestions for the last word; null offers the online players' names. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
