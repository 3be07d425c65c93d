// Stand-in of Bukkit's Server: the parts a plug-in reaches through getServer().
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

/** The server a plug-in runs in. */
public interface Server {

    Messenger getMessenger();

    PluginManager getPluginManager();
}
