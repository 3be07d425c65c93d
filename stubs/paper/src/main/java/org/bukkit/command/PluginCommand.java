// Stand-in of Bukkit's PluginCommand: a command from a plugin.yml, run by the executor its plug-in sets.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in's command; until an executor is set, the plug-in itself runs it. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Stand-in: made by the server from the plug-in's plugin.yml. */
    public PluginCommand(String name, String usage, String permission, Plugin owner) {
        super(name, usage, permission);
        this.owner = owner;
        // Bukkit makes any owner the executor; here only a JavaPlugin owner is.
        this.executor = owner instanceof JavaPlugin j ? j : null;
    }

    /**
     * A null executor stays null here, so the command shows its usage; Bukkit falls back to the
     * owner.
     */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in instead of sending this message.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': " + owner.getName() + " is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            owner.getLogger().log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return true;
        }
        if (!ok) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || getPermission() != null && !sender.hasPermission(getPermission())) return List.of();
        // Bukkit also tries the executor when the completer returns null.
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = c == null ? null : c.onTabComplete(sender, this, label, args);
        if (out != null) return out;
        // no completer, or null from it: the names of the online players
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        return names;
    }
}
