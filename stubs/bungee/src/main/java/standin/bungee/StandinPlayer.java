// Stand-in of a BungeeCord proxied player: a name, its offline uuid and the server it is on.
package standin.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

/** Prints each plugin message sent to it as {@code [to <name>] <text>}. */
final class StandinPlayer implements ProxiedPlayer {

    private final StandinProxy proxy;
    private final String name;
    private final UUID uuid;
    private Server server;

    StandinPlayer(StandinProxy proxy, String name) {
        this.proxy = proxy;
        this.name = name;
        // An offline-mode proxy's uuid for the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void connected(StandinServer to) {
        server = new StandinServer.ServerConnection(to);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Server getServer() { return server; }

    @Override public void sendData(String channel, byte[] data) {
        // BungeeCord sends the bytes to the client on that channel. Here nothing leaves the
        // process: the channel is dropped, and the payload is decoded as UTF-8 and printed, so
        // binary payloads show as replacement characters.
        proxy.print("[to " + name + "] " + new String(data, StandardCharsets.UTF_8));
    }

    // --- placeholders: nothing here calls them ---

    @Override public String getDisplayName() { throw new UnsupportedOperationException("stand-in"); }
    /**
     * Like the line above, every method from here on throws UnsupportedOperationException, where a
     * real proxied player answers it, for instance by checking permissions, sending chat or
     * reporting isConnected as true while online, so a plug-in that calls any of them fails.
     */
    @Override public void setDisplayName(String name) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void connect(ServerInfo target) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void connect(ServerConnectRequest request) { throw new UnsupportedOperationException("stand-in"); }
    @Override public int getPing() { throw new UnsupportedOperationException("stand-in"); }
    @Override public PendingConnection getPendingConnection() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void chat(String message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public ServerInfo getReconnectServer() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setReconnectServer(ServerInfo server) { throw new UnsupportedOperationException("stand-in"); }
    @Override public String getUUID() { throw new UnsupportedOperationException("stand-in"); }
    @Override public Locale getLocale() { throw new UnsupportedOperationException("stand-in"); }
    @Override public byte getViewDistance() { throw new UnsupportedOperationException("stand-in"); }
    @Override public ChatMode getChatMode() { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean hasChatColors() { throw new UnsupportedOperationException("stand-in"); }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException("stand-in"); }
    @Override public MainHand getMainHand() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void resetTabHeader() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendTitle(Title title) { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean isForgeUser() { throw new UnsupportedOperationException("stand-in"); }
    @Override public Map<String, String> getModList() { throw new UnsupportedOperationException("stand-in"); }
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException("stand-in"); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void storeCookie(String cookie, byte[] data) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void transfer(String host, int port) { throw new UnsupportedOperationException("stand-in"); }
    @Override public String getClientBrand() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void clearDialog() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw new UnsupportedOperationException("stand-in"); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException("stand-in"); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void disconnect(String reason) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException("stand-in"); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(String message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessages(String... messages) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(BaseComponent... message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void sendMessage(BaseComponent message) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException("stand-in"); }
    @Override public boolean hasPermission(String permission) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException("stand-in"); }
}
