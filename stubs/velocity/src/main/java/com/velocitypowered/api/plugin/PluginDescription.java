// Stand-in of Velocity's API: what velocity-plugin.json says about a plug-in.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
