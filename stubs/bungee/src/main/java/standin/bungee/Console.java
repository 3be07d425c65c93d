// Stand-in of the BungeeCord proxy's console: the command sender that typed lines run as.
package standin.bungee;

import java.util.Collection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

/** Holds every permission and prints what it is sent as plain text. */
final class Console implements CommandSender {

    private final StandinProxy proxy;

    Console(StandinProxy proxy) {
        this.proxy = proxy;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { proxy.print(ChatColor.stripColor(message)); }
    @Override public void sendMessages(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(BaseComponent... message) { proxy.print(BaseComponent.toPlainText(message)); }
    @Override public void sendMessage(BaseComponent message) { proxy.print(message.toPlainText()); }

    // --- placeholders: nothing here calls them ---

    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException("stand-in"); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException("stand-in"); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException("stand-in"); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException("stand-in"); }
}
