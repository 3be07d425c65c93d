// Stand-in of Velocity's API: the loaded plug-ins.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> fromInstance(Object instance);
}
