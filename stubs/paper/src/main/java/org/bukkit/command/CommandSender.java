// Stand-in of Bukkit's CommandSender: the console or a player who runs a command.
package org.bukkit.command;

/** Who runs a command and reads the answers. */
public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
