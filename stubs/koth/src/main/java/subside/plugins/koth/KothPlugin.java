/*
 * Stand-in of the KoTH plug-in (its main class): /koth start and /koth end fire its start and end
 * events for a KoTH at a place, so plug-ins that follow them can be tried.
 */
package subside.plugins.koth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import subside.plugins.koth.areas.Koth;
import subside.plugins.koth.events.KothEndEvent;
import subside.plugins.koth.events.KothStartEvent;

public final class KothPlugin extends JavaPlugin {

    /** The running KoTHs by name. */
    private final Map<String, Koth> running = new ConcurrentHashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] a) {
        if (a.length >= 6 && a[0].equalsIgnoreCase("start")) {
            World w = Bukkit.getWorld(a[2]);
            if (w == null) {
                sender.sendMessage("No world " + a[2]);
                return true;
            }
            try {
                Koth koth = new Koth(a[1], new Location(w, Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5])));
                int minutes = a.length > 6 ? Integer.parseInt(a[6]) : 15;
                running.put(a[1], koth);
                Bukkit.getPluginManager().callEvent(new KothStartEvent(koth, minutes));
                sender.sendMessage("KoTH " + a[1] + " started for up to " + minutes + " minutes");
            } catch (NumberFormatException e) {
                sender.sendMessage("Not a number: " + e.getMessage());
            }
            return true;
        }
        if (a.length == 2 && a[0].equalsIgnoreCase("end")) {
            Koth koth = running.remove(a[1]);
            if (koth == null) {
                sender.sendMessage("No KoTH " + a[1] + " is running");
                return true;
            }
            Bukkit.getPluginManager().callEvent(new KothEndEvent(koth));
            sender.sendMessage("KoTH " + a[1] + " ended");
            return true;
        }
        return false;
    }
}
