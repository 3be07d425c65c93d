// Stand-in of Bukkit's Command: a command with its permission and usage line.
package org.bukkit.command;

import java.util.List;

/** A command the server knows. */
public abstract class Command {

    private final String usage;
    private final String permission;

    /** Stand-in: the name, the usage line ({@code <command>} is the label) and the permission, or null. */
    protected Command(String name, String usage, String permission) {
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    String getPermission() { return permission; }

    String getUsage() { return usage; }

    /** Runs the command as typed: with its permission checked; true when it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** The suggestions for the last word of {@code args}. */
    public abstract List<String> tabComplete(CommandSender sender, String label, String[] args);

    /** Whether the sender may run it; tells the sender when not. */
    boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
