// Stand-in of Velocity's API: the proxy as a plug-in sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    Optional<Player> getPlayer(UUID uuid);

    /** By name, ignoring case. */
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    PluginManager getPluginManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();
}
