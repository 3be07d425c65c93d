/*
 * Handles messages on the talladex:api plugin channel, dropping empty, oversized, flooded or
 * non-object ones, and sorts each JSON object by its type. Two gates apply in turn. A wide
 * per-player gate covers everything; then answers and listened types go through a per-type gate,
 * and all else through a tight shared one. Answers to pending requests are gathered in answer(),
 * and asset requests go to Assets. hello, proof and rules_applied update the player's Session,
 * with hello and proof results written on the player's thread. Other valid types become an event
 * and then go to the plugin's command, answer and relay hooks, in that order.
 */
package pro.talladex.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

import pro.talladex.plugin.api.NovaClientMessageEvent;
import pro.talladex.plugin.common.Draw;
import pro.talladex.plugin.common.Pass;
import pro.talladex.plugin.common.RateGate;

/** Every message from a Nova user on the talladex:api channel.
 *
 * <p>Each message is rate gated, parsed and sorted by type; work on the
 * player's session is handed to the player's thread.</p> */
final class ClientMessages implements PluginMessageListener {

    private final TallaDexPlugin plugin;

    /**
     * Raw byte limit, checked before any parsing or gate counting.
     */
    private static final int MAX_BYTES = 16_000;

    /** Any message at all, per player. */
    static final RateGate FLOOD = new RateGate(2_100, 10_000L);
    /** Messages no plugin listens for. */
    static final RateGate GATE = new RateGate(40, 10_000L);
    /** Types plugins listen for, and answers, per type. */
    static volatile RateGate LISTENED = new RateGate(200, 10_000L);

    ClientMessages(TallaDexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on other channels, empty or over 16,000 bytes are dropped before any gate
        // counts them.
        if (!"talladex:api".equals(channel) || message == null || message.length == 0 || message.length > MAX_BYTES) {
            return;
        }
        long now = System.currentTimeMillis();
        int flood = FLOOD.check(player.getUniqueId(), now);
        if (flood != 0) {
            // Only a result of 1 logs, so the drops that follow stay quiet.
            if (flood == 1) {
                plugin.getLogger().warning(player.getName() + " floods the Nova channel; ignoring it for a few seconds");
            }
            return;
        }
        JsonObject m;
        try {
            // Decoded as UTF-8. Bad JSON, or an array or primitive at the top, is dropped
            // silently.
            JsonElement e = JsonParser.parseString(new String(message, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) {
                return;
            }
            m = e.getAsJsonObject();
        } catch (Exception e) {
            return;
        }

        // str() strips control characters and cuts to the limit. A missing key gives "", never
        // null.
        String type = str(m, "type", 33);
        String replyTo = str(m, "reply_to", 41);
        // Types a plugin listens for and answers get the wider gate, keyed
        // by type; everything else shares the tight one.
        boolean wanted = !replyTo.isEmpty() || plugin.listens(type);
        // Listened types each get their own count under the player, and every answer shares the
        // key "reply_to". Answers therefore can't use up a type's room, nor the reverse.
        int gate = wanted
                ? LISTENED.check(player.getUniqueId(), replyTo.isEmpty() ? type : "reply_to", now)
                : GATE.check(player.getUniqueId(), now);
        if (gate != 0) {
            if (gate == 1) {
                plugin.getLogger().warning(player.getName() + " sends too many Nova messages; ignoring them for a few seconds");
            }
            return;
        }

        // An answer to a pending request is taken here; a reply_to nobody
        // waits for goes on as an ordinary message.
        if (!replyTo.isEmpty() && answer(player, replyTo, m, message.length)) {
            return;
        }

        if (Assets.GET.equals(type)) {
            // Handled on the receiving thread. Assets keeps its per-player state in concurrent
            // maps and locks each queue.
            plugin.assets().get(player, m);
            return;
        }

        // The session is changed on the player's thread; only values read
        // from the message, and a copy of it, go there.
        if ("hello".equals(type)) {
            // Every value is read from the message here, before scheduling, so the task uses only
            // these copies.
            JsonObject helloCopy = m.deepCopy();
            String mod = str(m, "mod", 32);
            // 0 when protocol is missing or getAsInt rejects it.
            int protocol = num(m, "protocol");
            Set<String> accepts = accepts(m);
            String latest = str(m, "plugin_latest", 16);
            Sched.player(plugin, player, () -> {
                // The player may leave before the task runs.
                if (!player.isOnline()) {
                    return;
                }
                Session s = plugin.sessionOrNew(player);
                s.channel = true;
                // True only while the session's nova flag is unset, so later hellos skip
                // onNovaHello.
                boolean first = !s.nova;
                s.nova = true;
                s.modVersion = mod;
                s.protocol = protocol;
                s.accepts = accepts;
                s.hello = helloCopy;
                // Only a plain version number is kept.
                if (latest.matches("\\d{1,3}(\\.\\d{1,3}){1,3}")) {
                    s.pluginLatest = latest;
                }
                if (first) {
                    s.helloAt = System.currentTimeMillis();
                    plugin.onNovaHello(player, s); // only on the first hello of a visit
                }
                // The visual side redraws on every hello.
                plugin.drawHello(player, s);
                plugin.profilesCheck(player);
            });
            return;
        }

        if ("proof".equals(type)) {
            // rawStr gives null when a value is missing or too long: t up to 12,000 characters, s
            // up to 200.
            String t = rawStr(m, "t", 12_000);
            String sig = rawStr(m, "s", 200);
            Session s = plugin.session(player);
            // A proof counts only after a hello has set the channel flag.
            if (s == null || !s.channel || t == null || sig == null) {
                return;
            }
            // The check runs on the receiving thread with the session's current nonce and the time
            // in seconds. Only its result goes into the task.
            Pass.Result r = Pass.check(t, sig, player.getUniqueId(), player.getName(),
                    s.nonce, System.currentTimeMillis() / 1000L, KEYS);
            Sched.player(plugin, player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                // A failed check stores its error, and a passing one goes to onPass.
                if (r.pass() == null) {
                    s.passError = r.error();
                } else {
                    plugin.onPass(player, s, r.pass());
                }
            });
            return;
        }

        // Reports marked as coming from a proxy are ignored here.
        if ("rules_applied".equals(type)) {
            // source is cut to 8 characters before the comparison.
            if ("proxy".equals(str(m, "source", 8))) {
                return;
            }
            // The client's list of rule names it did not know.
            Session s = plugin.session(player);
            if (s == null) {
                return;
            }
            List<String> unknown = new ArrayList<>();
            JsonElement u = m.get("unknown");
            if (u != null && u.isJsonArray()) {
                JsonArray a = u.getAsJsonArray();
                // At most the first 64 entries are looked at.
                for (int i = 0; i < Math.min(a.size(), 64); i++) {
                    JsonElement x = a.get(i);
                    if (x == null || !x.isJsonPrimitive()) {
                        continue;
                    }
                    String n = x.getAsString().trim();
                    // Only names that were really sent count.
                    if (n.length() > 100 || !s.sentNames.contains(n)) {
                        continue;
                    }
                    unknown.add(cut(n, 100));
                }
            }
            // Replaced on every report, so an empty list clears earlier unknown names.
            s.unknown = List.copyOf(unknown);
            if (!unknown.isEmpty()) {
                plugin.reportUnknown(unknown);
            }
            return;
        }

        // Any other valid, non-reserved type goes on to plugins.
        if (Draw.type(type) && !Draw.RESERVED.contains(type)) {
            Session s = plugin.session(player);
            if (s == null || !s.channel) {
                return; // chatter from a non-nova user ends here
            }
            Sched.player(plugin, player, () -> {
                if (player.isOnline()) {
                    // Listeners see the event before the command, answer and relay hooks run.
                    Bukkit.getPluginManager().callEvent(new NovaClientMessageEvent(player, type, m));
                    plugin.messageCommands(player, type, m);
                    plugin.messageAnswer(player, type, m);
                    plugin.relay(player, type, m);
                }
            });
        }
    }

    /** Takes a message as an answer when its reply_to names a pending
     *  request. Parts are gathered until one comes without "more"; the
     *  result completes the request's future on the player's thread. More
     *  than 64 parts or 1 MB drops the request and completes it with null.
     *  False means nothing waits for this id. */
    private boolean answer(Player player, String id, JsonObject m, int bytes) {
        Session s = plugin.session(player);
        Session.Asked a = s == null ? null : s.pending.get(id);
        if (a == null) {
            return false;
        }
        JsonElement more = m.get("more");
        // The part is the last one unless more is a primitive reading true. A missing or false
        // more, or an object, ends the answer.
        boolean last = more == null || !more.isJsonPrimitive() || !more.getAsBoolean();
        JsonObject result;
        // Locks the request so parts arriving together are added and counted one at a time.
        synchronized (a) {
            // bytes is the raw size of each message. Limits are checked before this part is added,
            // so a request already holding 64 parts drops on the 65th.
            a.bytes += bytes;
            if (a.parts.size() >= 64 || a.bytes > 1_048_576) {
                // Removed only if the id still maps to this request.
                s.pending.remove(id, a);
                plugin.getLogger().warning(player.getName()
                        + "'s Nova answers in too many parts (64 or 1 MB at most): the request gets nothing");
                Sched.player(plugin, player, () -> a.future.complete(null));
                return true;
            }
            // A message that fit in one part hands itself over as it came;
            // only several parts need somewhere to be gathered.
            if (!last || a.parts.size() > 0) {
                a.parts.add(m);
            }
            if (!last) {
                return true;
            }
            s.pending.remove(id, a);
            if (a.parts.size() == 0) {
                result = m; // one part: hands itself over
            } else {
                // The result is a copy of the last part with a parts array of every part, the last
                // included.
                result = m.deepCopy();
                result.add("parts", a.parts);
            }
        }
        // The future is completed on the player's thread, like the session work.
        Sched.player(plugin, player, () -> a.future.complete(result));
        return true;
    }

    /** What a hello says it understands from us, as a set of types. */
    static Set<String> accepts(JsonObject m) {
        JsonElement e = m.get("accepts");
        if (e == null || !e.isJsonArray()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        JsonArray a = e.getAsJsonArray();
        // Scans at most 128 entries and keeps at most 64 valid types. Duplicates collapse in the
        // set.
        for (int i = 0; i < Math.min(a.size(), 128) && out.size() < 64; i++) {
            JsonElement x = a.get(i);
            if (x != null && x.isJsonPrimitive()) {
                String n = x.getAsString();
                if (Draw.type(n)) {
                    out.add(n);
                }
            }
        }
        return Set.copyOf(out);
    }

    /** Keys a proof's signature is checked against. */
    private static final List<PublicKey> KEYS = Pass.keys();

    /** Reads a string as is, without cut(): a cleaned proof would no
     *  longer match its signature. Null when missing or over max. */
    private static String rawStr(JsonObject m, String key, int max) {
        try {
            JsonElement e = m.get(key);
            if (e == null || !e.isJsonPrimitive()) {
                return null;
            }
            String s = e.getAsString();
            // Over the limit gives null rather than a shortened string.
            return s.length() > max ? null : s;
        } catch (Exception ex) {
            return null;
        }
    }

    private static String str(JsonObject m, String key, int max) {
        try {
            JsonElement e = m.get(key);
            // "" stands for a missing key, a non-primitive value or any read failure.
            return e != null && e.isJsonPrimitive() ? cut(e.getAsString(), max) : "";
        } catch (Exception ex) {
            return "";
        }
    }

    private static int num(JsonObject m, String key) {
        try {
            JsonElement e = m.get(key);
            // A value getAsInt can't read gives 0 through the catch.
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Cuts to max characters, dropping control characters, DEL and the
     *  section sign of color codes. */
    private static String cut(String s, int max) {
        StringBuilder b = new StringBuilder();
        // max counts kept characters only. For example, cut of "a", a control character, then "b",
        // with max 2, gives "ab".
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char c = s.charAt(i);
            if (c >= 32 && c != 127 && c != '§') {
                b.append(c);
            }
        }
        return b.toString();
    }
}
