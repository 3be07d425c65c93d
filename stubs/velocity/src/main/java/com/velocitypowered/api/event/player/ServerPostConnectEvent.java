// Stand-in of Velocity's API: a player is now on a (new) backend server.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerPostConnectEvent {
    private final Player player;

    public ServerPostConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
