// Part of the Paper stand-in: the server console as a command sender, with every permission.
package standin.paper;

import org.bukkit.command.CommandSender;

/** The console: what it is told is printed. */
final class Console implements CommandSender {

    private final StandinServer server;

    Console(StandinServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }

    @Override public void sendMessage(String message) { server.print(StandinServer.plain(message)); }

    @Override public boolean hasPermission(String permission) { return true; }
}
