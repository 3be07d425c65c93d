// Stand-in of Bukkit's RemoteConsoleCommandSender: the remote console's sender (this stand-in has none).
package org.bukkit.command;

/** A command sender on the remote console. */
public interface RemoteConsoleCommandSender extends CommandSender {
}
