// Jobs 9 and 25: TallaDexAPI called as another plug-in calls it (on the main thread), with the
// plug-in as the Paper stand-in loads it.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import pro.talladex.plugin.api.TallaDexAPI;
import pro.talladex.plugin.api.TallaDexAPI.EventState;

/**
 * Drives TallaDexAPI through a test server: each player joins, registers the talladex:api channel
 * and sends a hello as their client, then the tests call the API and check the lines the server
 * writes out to each player. The first test covers requests that wait for a client's reply, the
 * second the drawing calls and their removals, the third what the API reports of one player and
 * the rules it sets for them. Every test calls start() before any run or API call.
 */
class ApiIT extends OnPaper {
    /**
     * The hello each test client sends, written with single quotes and turned into JSON by the
     * replace; its accepts list is the set the third test expects back from TallaDexAPI.accepts.
     */
    static final String ALL = "{'type':'hello','mod':'1.4.0','protocol':2,'accepts':['nametags','holograms','cooldowns','team','glow','quiz']}"
            .replace('\'', '"');

    /**
     * Join, register and hello go in this order, so the returned player already counts as a Nova
     * client that accepts every kind in ALL.
     */
    Player client(String name) {
        run("join " + name, "register " + name + " talladex:api", "client " + name + " " + ALL);
        return Bukkit.getPlayerExact(name);
    }

    // Job 9
    @Test
    void aRequestCompletesWithTheGatheredAnswerOrWithNullOnTimeoutOrQuit() throws Exception {
        start();
        Player ann = client("Ann");
        // Clearing the output makes the quiz message the first line written, which the matcher
        // below reads with get(0).
        server.clearOutput();
        CompletableFuture<JsonObject> asked = TallaDexAPI.request(ann, "quiz", Map.of("q", "2+2"), Duration.ofSeconds(5));
        // The regex captures the request id the plugin adds to the message; each reply must echo
        // it as reply_to to reach this future.
        Matcher id = Pattern.compile("\\[to Ann] \\{\"type\":\"quiz\",\"q\":\"2\\+2\",\"request\":\"(\\w+)\"}").matcher(server.output().get(0));
        assertTrue(id.matches(), server.output()::toString);
        // A reply with more:true is only a part, so the future stays open after it.
        run("client Ann {\"type\":\"quiz\",\"reply_to\":\"" + id.group(1) + "\",\"more\":true,\"a\":\"four\"}");
        assertFalse(asked.isDone());
        run("client Ann {\"type\":\"quiz\",\"reply_to\":\"" + id.group(1) + "\",\"a\":\"4\"}");
        // The final answer carries the last reply's fields at top level, and every part, in order,
        // under parts: "four" first, then "4", two in all.
        JsonObject answer = asked.getNow(null);
        assertEquals("4", answer.get("a").getAsString());
        assertEquals("four", answer.getAsJsonArray("parts").get(0).getAsJsonObject().get("a").getAsString());
        assertEquals(2, answer.getAsJsonArray("parts").size());
        // With twenty ticks a second, 30 ticks is 1.5 s, short of the 2 s timeout, and 50 ticks is
        // 2.5 s, past it; a timeout completes with null.
        CompletableFuture<JsonObject> late = TallaDexAPI.request(ann, "quiz", null, Duration.ofSeconds(2));
        server.tick(30);
        assertFalse(late.isDone());
        server.tick(20);
        assertTrue(late.isDone());
        assertNull(late.getNow(null));
        CompletableFuture<JsonObject> left = TallaDexAPI.request(ann, "quiz", null, Duration.ofSeconds(30));
        // A quit completes the pending request with null at once, well before its 30 s timeout.
        server.line("quit Ann");
        assertTrue(left.isDone());
        assertNull(left.getNow(null));
    }

    // Job 25: the drawing calls, as the commands draw (holograms: HologramsIT)
    @Test
    void theApiDrawsNametagsCooldownsTeamsObjectsMessagesWaypointsAndEventsAndRemovesThem() throws Exception {
        start();
        Player ann = client("Ann"), bob = client("Bob");
        String b = bob.getUniqueId().toString();
        Location at = new Location(ann.getWorld(), 5, 64, 5);
        // sent gathers the lines written while the block runs; object answers null when it
        // succeeds, the other calls true.
        List<String> out = sent(() -> {
            assertTrue(TallaDexAPI.setNametag(bob, List.of("Chief")));
            assertTrue(TallaDexAPI.cooldown(ann, "pearl", "Pearl", Duration.ofSeconds(5), "minecraft:ender_pearl"));
            assertTrue(TallaDexAPI.team("red", List.of(ann, bob), "#FF0000"));
            assertNull(TallaDexAPI.object("glow", "g1", at, Map.of("color", "#00FF00"), 5));
            assertTrue(TallaDexAPI.send(ann, "quiz", Map.of("q", "2+2")));
            assertTrue(TallaDexAPI.waypoint(ann, "home", "Home", at, 60, "#7eeab6"));
            assertTrue(TallaDexAPI.startEvent("boss", "Boss", EventState.SOON, 60, at));
        });
        for (String p : List.of("Ann", "Bob")) {
            // Nametags, glow and the event reach both viewers; the nametag line is a text
            // component whose empty text holds the name under extra.
            assertTrue(out.contains(to(p, "{'type':'nametags','set':[{'player':'" + b + "','lines':[{'text':'','extra':[{'text':'Chief'}]}]}]}")));
            assertTrue(out.contains(to(p, "{'type':'glow','set':[{'id':'g1','color':'#00FF00','x':5,'y':64,'z':5}]}")));
            assertTrue(out.contains(to(p, "{'type':'event','source':'server','name':'Boss','state':'soon','seconds':60}")));
        }
        // ms is the time left and varies with the clock, so it is matched as any number; total is
        // the 5 s duration in milliseconds.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[to Ann] \\{\"type\":\"cooldowns\",\"set\":\\[\\{\"id\":\"pearl\",\"ms\":\\d+,\"total\":5000,"
                + "\"name\":\"Pearl\",\"icon\":\"minecraft:ender_pearl\"}]}")), out::toString);
        // The colour comes back lower-cased and only the start of the entry is fixed, so the line
        // is matched by its prefix.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(to("Ann", "{'type':'team','set':[{'player':'" + b + "','name':'Bob','color':'#ff0000',"))));
        assertTrue(out.contains(to("Ann", "{'type':'quiz','q':'2+2'}")));
        assertTrue(out.contains(to("Ann", "{'type':'waypoint','id':'home','name':'Home','x':5,'y':64,'z':5,'seconds':60,'color':'#7eeab6'}")));
        out = sent(() -> {
            // The single & runs every removal even if one returns false, so each removal line is
            // still written and checked below.
            assertTrue(TallaDexAPI.resetNametag(bob) & TallaDexAPI.removeCooldown(ann, "pearl")
                    & TallaDexAPI.removeTeam("red") & TallaDexAPI.removeObject("glow", "g1") & TallaDexAPI.removeWaypoint(ann, "home"));
            TallaDexAPI.endEvent("boss");
        });
        assertTrue(out.containsAll(List.of(to("Ann", "{'type':'nametags','remove':['" + b + "']}"),
                to("Ann", "{'type':'cooldowns','remove':['pearl']}"), to("Ann", "{'type':'team','remove':['" + b + "']}"),
                to("Ann", "{'type':'glow','remove':['g1']}"), to("Ann", "{'type':'waypoint_remove','id':'home'}"),
                to("Ann", "{'type':'event','source':'server','name':'Boss','state':'ended'}"))));
    }

    // Job 25: what the API tells and sets of one player
    @Test
    void theApiTellsNovaVerificationPerksHelloAndAcceptsAndSetsRulesAndListens() throws Exception {
        start();
        // The output of the join is kept because proof is built from it later.
        List<String> out = run("join Ann", "register Ann talladex:api");
        Player ann = Bukkit.getPlayerExact("Ann");
        // A registered channel alone is not enough: hasNova and accepts stay empty until the
        // client's hello arrives.
        assertFalse(TallaDexAPI.hasNova(ann));
        assertEquals(Set.of(), TallaDexAPI.accepts(ann));
        run("client Ann " + ALL);
        assertTrue(TallaDexAPI.hasNova(ann));
        assertEquals("1.4.0", TallaDexAPI.hello(ann).get("mod").getAsString());
        assertEquals(Set.of("nametags", "holograms", "cooldowns", "team", "glow", "quiz"), TallaDexAPI.accepts(ann));
        assertFalse(TallaDexAPI.isVerified(ann));
        run(proof("Ann", out, 600, ",\"partner\":true,\"perks\":[\"Glow\"]"));
        // hasPerk matches the perk Glow as GLOW, and a perk not in the proof stays false.
        assertTrue(TallaDexAPI.isVerified(ann) && TallaDexAPI.hasPerk(ann, "GLOW") && !TallaDexAPI.hasPerk(ann, "fly"));
        // Rules build on each other: the set after disable still carries the minimap group, and
        // reset sends an empty off.
        assertEquals(List.of(to("Ann", "{'type':'rules','source':'server','off':{'groups':['minimap']}}")),
                sent(() -> assertTrue(TallaDexAPI.disable(ann, "minimap"))));
        assertEquals(List.of(to("Ann", "{'type':'rules','source':'server','off':{'groups':['minimap']},'set':{'hud':'busy'}}")),
                sent(() -> assertTrue(TallaDexAPI.set(ann, "hud", "busy"))));
        assertEquals(List.of(to("Ann", "{'type':'rules','source':'server','off':{}}")), sent(() -> assertTrue(TallaDexAPI.reset(ann))));
        // A type listened to before Bob joins shows up in the listens list of Bob's hello.
        TallaDexAPI.listen("ping");
        List<String> bob = run("join Bob", "register Bob talladex:api");
        assertTrue(bob.stream().anyMatch(l -> l.startsWith("[to Bob] {\"type\":\"hello\"") && l.endsWith(",\"listens\":[\"ping\"]}")), bob::toString);
    }
}
