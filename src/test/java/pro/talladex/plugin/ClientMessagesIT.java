// Server job 8, other client messages: the event, commands run as the player, answers, relays and
// the gate that stops a looping client; then the field rules commands and relays rest on.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pro.talladex.plugin.api.NovaClientMessageEvent;

/**
 * Each test writes nova-messages rules into config.yml, sends client lines as players, and reads
 * who got what back from the console.
 */
class ClientMessagesIT extends OnPaper {

    /** Who the printed lines sent a message to. */
    static List<String> sentTo(List<String> out) {
        // The name sits between "[to " (4 characters) and the first ']': "[to Bob] {…}" gives
        // "Bob".
        return out.stream().filter(l -> l.startsWith("[to ")).map(l -> l.substring(4, l.indexOf(']'))).toList();
    }

    // Job 8
    @Test
    void messagesFireTheEventRunCommandsAsThePlayerAnswerAndRelayToWhoDrawsTheType() throws IOException {
        // ask runs a command filled from the message's who field, ping is answered from config,
        // and each relay key names the players a message type is passed on to.
        start("teams: {scoreboard: true}", "nova-messages: {commands: {ask: ['nova status {who}']},",
                " answers: {ping: {text: pong}}, relay: {mark: team, wave: world, shout: all, near: 'nearby:16'}}");
        List<String> seen = new ArrayList<>();
        // Records every client message the plug-in hands to other plug-ins, including ones whose
        // command is then refused.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(NovaClientMessageEvent e) { seen.add(e.getPlayer().getName() + " " + e.getType()); }
        }, Bukkit.getPluginManager().getPlugin("TallaDex"));
        // Cid keeps the default hello, which accepts only holograms, so he is on the team but
        // never draws these types.
        for (String p : List.of("Ann", "Bob", "Dan")) drawing(p, "mark", "wave", "shout", "near", "ping");
        nova("Cid");
        // Bob stands 10 blocks along x in Ann's world, inside nearby:16; Dan is in another world;
        // Eve is on the team without Nova.
        run("join Eve", "team add crew", "team join crew Ann Bob Cid Eve", "tp Bob world 10 64 0", "tp Dan world_nether 0 64 0");
        String ask = "client Ann {\"type\":\"ask\",\"who\":\"Bob\"}";
        // The command runs as Ann herself, so without the permission the server's own refusal
        // reaches her chat.
        assertEquals(List.of("[chat Ann] I'm sorry, but you do not have permission to perform this command."), run(ask));
        assertTrue(has(run("perm Ann talladex.admin", ask), "[chat Ann] [Nova] Bob: … 1.4.0, world world"));
        assertEquals(List.of(to("Ann", "{'type':'ping','text':'pong','reply_to':'r1'}")),
                run("client Ann {\"type\":\"ping\",\"request\":\"r1\"}"));
        List<String> out = run("client Ann {\"type\":\"mark\",\"x\":5}");
        // Team relay: only Bob, since the sender is left out, Cid does not draw mark and Eve has
        // no Nova.
        assertEquals(List.of("Bob"), sentTo(out));
        // The relayed copy gains from and from_name for the sender.
        assertEquals(to("Bob", "{'type':'mark','x':5,'from':'" + Bukkit.getPlayerExact("Ann").getUniqueId() + "','from_name':'Ann'}"), out.get(0));
        // World relay keeps Dan out, who is in world_nether.
        assertEquals(List.of("Bob"), sentTo(run("client Ann {\"type\":\"wave\"}")));
        List<String> all = new ArrayList<>(sentTo(run("client Ann {\"type\":\"shout\"}")));
        // Sorted because the order of the players reached by an all relay is not fixed.
        Collections.sort(all);
        assertEquals(List.of("Bob", "Dan"), all);
        assertEquals(List.of("Bob"), sentTo(run("client Ann {\"type\":\"near\"}")));
        // Moved to x 40, Bob is well past 16 blocks, so nearby reaches nobody.
        assertEquals(List.of(), sentTo(run("tp Bob world 40 64 0", "client Ann {\"type\":\"near\"}")));
        // Eight messages, eight events: the refused first ask counts as much as the second.
        assertEquals(List.of("Ann ask", "Ann ask", "Ann ping", "Ann mark", "Ann wave", "Ann shout", "Ann near", "Ann near"), seen);
    }

    // Job 8: the gate that stops a looping client from running commands over and over
    @Test
    void aLoopingClientRunsItsCommandsTwentyTimesInTenSecondsAndIsWarnedOnce() throws IOException {
        start("nova-messages: {commands: {ask: ['nova status {player}']}}");
        nova("Loop");
        String ask = "client Loop {\"type\":\"ask\"}";
        // All 21 lines run inside one second of ticks.
        List<String> out = run(Collections.nCopies(21, ask).toArray(String[]::new));
        // Twenty asks still run (each refused for lack of permission); the twenty-first is held
        // back.
        assertEquals(20, out.stream().filter(l -> l.startsWith("[chat Loop] I'm sorry")).count(), out::toString);
        assertTrue(out.contains("[WARNING] [TallaDex] Loop sends Nova messages that run commands too fast;"
                + " not running them for a few seconds"));
        // The next run, a second later, is still inside the pause, so the ask prints nothing.
        assertEquals(List.of(), run(ask));
    }

    @Test
    void onlySafeWordsAreFilledIntoCommandsAndPassedOnToOtherPlayers() {
        JsonObject m = JsonParser.parseString("{\"player\":\"Op\",\"item\":\"stone\",\"n\":2.0,\"sp\":\"a b\","
                + "\"semi\":\"a;op\",\"o\":{},\"d\":\"$1\"}").getAsJsonObject();
        // A whole number such as 2.0 is filled in as 2.
        assertEquals("give Ann stone 2", TallaDexPlugin.fillFields("give {player} {item} {n}", "Ann", m));
        // Spaces, semicolons, objects, a dollar sign and an absent field each make the whole
        // command null, so it is not run.
        for (String f : List.of("sp", "semi", "o", "d", "none"))
            assertNull(TallaDexPlugin.fillFields("say {" + f + "}", "Ann", m), f);
        // A one-element array lets relayFields report back that it dropped a field.
        boolean[] dropped = {false};
        JsonObject r = TallaDexPlugin.relayFields(JsonParser.parseString("{\"type\":\"mark\",\"request\":\"q\","
                + "\"from\":\"x\",\"from_name\":\"Op\",\"w\":\"red\",\"n\":1.5,\"b\":true,\"a\":[\"x\",2],"
                + "\"t\":\"two words\",\"bad\":[\"a b\"],\"o\":{\"k\":1}}").getAsJsonObject(), dropped);
        // type, request, from and from_name go, as do the spaced string, the array holding one and
        // the object; plain words, numbers, booleans and simple arrays stay.
        assertEquals(JsonParser.parseString("{\"w\":\"red\",\"n\":1.5,\"b\":true,\"a\":[\"x\",2]}"), r);
        assertTrue(dropped[0]);
        dropped[0] = false;
        TallaDexPlugin.relayFields(JsonParser.parseString("{\"w\":\"red\",\"from\":\"x\"}").getAsJsonObject(), dropped);
        // Removing from alone does not count as dropping: only refused fields set the flag.
        assertFalse(dropped[0]);
        // The target is trimmed, lower-cased and its spaces taken out.
        assertEquals("nearby:16", Rules.relayTo(" Nearby: 16"));
        // A radius of 513 is refused.
        assertNull(Rules.relayTo("nearby:513"));
        assertNull(Rules.relayTo("moon"));
        // A request id with a space gives null.
        assertNull(TallaDexPlugin.requestId(JsonParser.parseString("{\"request\":\"a b\"}").getAsJsonObject()));
    }
}
