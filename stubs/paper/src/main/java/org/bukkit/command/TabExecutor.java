// Stand-in of Bukkit's TabExecutor: a command's runner and completer in one.
package org.bukkit.command;

/** Runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
