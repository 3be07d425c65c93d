// Stand-in of a BungeeCord backend server: its ServerInfo and a player's connection to it.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

/** A backend server known only by its name. */
final class StandinServer implements ServerInfo {

    private final String name;

    StandinServer(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }

    // --- placeholders: nothing here calls them ---

    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException("stand-in"); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException("stand-in"); }
    /**
     * These throw where BungeeCord answers from the server's configuration and connection;
     * getPlayers there lists the players on that server, although each StandinPlayer records its
     * server here.
     */
    @Override public Collection<net.md_5.bungee.api.connection.ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException("stand-in"); }
    @Override public String getMotd() { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean isRestricted() { throw new UnsupportedOperationException("stand-in"); }
    @Override public String getPermission() { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean canAccess(CommandSender sender) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void ping(Callback<ServerPing> callback) { throw new UnsupportedOperationException("stand-in"); }

    /** One player's connection to this server. */
    static final class ServerConnection implements Server {

        private final StandinServer info;

        ServerConnection(StandinServer info) {
            this.info = info;
        }

        @Override public ServerInfo getInfo() { return info; }

        // --- placeholders: nothing here calls them ---

        @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException("stand-in"); }
        @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException("stand-in"); }
        @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException("stand-in"); }
        @Override public void disconnect(String reason) { throw new UnsupportedOperationException("stand-in"); }
        @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException("stand-in"); }
        @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException("stand-in"); }
        @Override public boolean isConnected() { throw new UnsupportedOperationException("stand-in"); }
        @Override public net.md_5.bungee.api.connection.Connection.Unsafe unsafe() { throw new UnsupportedOperationException("stand-in"); }
    }
}
