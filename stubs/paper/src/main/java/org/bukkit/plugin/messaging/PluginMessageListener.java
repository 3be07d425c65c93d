// Stand-in of Bukkit's PluginMessageListener: receives bytes a client sent on a plugin channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives a plug-in's incoming channel messages. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
