// Stand-in of Bukkit's Player: an online player, the world it is in and its client's channels.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A player on the server. */
public interface Player extends Entity, OfflinePlayer, CommandSender {

    World getWorld();

    /** Where the player's eyes are: 1.62 above the feet. */
    Location getEyeLocation();

    double getHealth();

    double getMaxHealth();

    /** Whether this player sees the other (not hidden from it). */
    boolean canSee(Player other);

    boolean isOnline();

    /** The channels the player's client registered. */
    Set<String> getListeningPluginChannels();

    /** Sends bytes on a channel the plug-in registered for sending; dropped where the client does not listen. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
