// Stand-in of Velocity's API: a connected player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Optional;
import java.util.UUID;

public interface Player {
    UUID getUniqueId();

    String getUsername();

    /** The backend server the player is on, empty while on none. */
    Optional<ServerConnection> getCurrentServer();

    /** Sends the bytes to the player's client on that channel. */
    boolean sendPluginMessage(ChannelIdentifier channel, byte[] data);
}
