// Stand-in of Bukkit's Plugin: what the server and other plug-ins see of a plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
