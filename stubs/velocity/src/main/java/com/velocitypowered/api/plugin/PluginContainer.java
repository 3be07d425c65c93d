// Stand-in of Velocity's API: one loaded plug-in.
package com.velocitypowered.api.plugin;

public interface PluginContainer {
    PluginDescription getDescription();
}
