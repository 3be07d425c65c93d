// Stand-in of Bukkit's Messenger: the plugin channels plug-ins send and receive on.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Registers plugin channels. */
public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterOutgoingPluginChannel(Plugin plugin);

    void unregisterIncomingPluginChannel(Plugin plugin);
}
