/*
 * Bukkit event carrying a player, a message type and its JSON for messages from the client mod;
 * listeners read it and may answer a request through reply. Handlers live in the static HANDLERS
 * list, which both getHandlers and getHandlerList return, as Bukkit event classes require.
 */
package pro.talladex.plugin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A message from the player's Nova mod that this plugin has no handling
 *  of its own for. A request can be answered with {@link #reply}. */
public final class NovaClientMessageEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String type;
    private final JsonObject message;

    public NovaClientMessageEvent(Player player, String type, JsonObject message) {
        this.player = player;
        this.type = type;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getType() { return type; }
    /**
     * Each call returns a new deep copy, so a listener cannot change what other listeners see.
     */
    public JsonObject getMessage() { return message.deepCopy(); }

    /** The mod asked for an answer (a `request` id is in the message). */
    public boolean isRequest() {
        JsonElement r = message.get("request");
        return r != null && r.isJsonPrimitive();
    }

    /** Send a message back to the mod. Successful only when it was really a
     *  request; a reply without one is never invented. */
    public boolean reply(Map<String, ?> fields) {
        if (!isRequest()) return false;
        Map<String, Object> f = new LinkedHashMap<>();
        if (fields != null) f.putAll(fields);
        // Put last, so any reply_to in fields is replaced by the request id. The reply goes out
        // with the same type as the incoming message.
        f.put("reply_to", message.get("request").getAsString());
        return TallaDexAPI.send(player, type, f);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
