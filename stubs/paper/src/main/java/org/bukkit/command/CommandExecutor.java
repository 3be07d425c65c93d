// Stand-in of Bukkit's CommandExecutor: runs a plug-in's command.
package org.bukkit.command;

/** Runs a command; false shows the command's usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
