// Job 24: a KoTH started and ended through the KoTH stand-in becomes an event card and a marker.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Relies on the KoTH plug-in jar that start() adds to the server when the file exists; without it
 * the koth commands below do nothing.
 */
class AutoEventsIT extends OnPaper {

    @Test
    void aKothStartAndEndBecomeCardsAndAMarkerUntilTheIntegrationIsSwitchedOff() throws IOException {
        // With no config lines written, koth is still picked up, as the log line checked next
        // shows.
        start();
        assertTrue(server.output().contains(
                "[INFO] [TallaDex] Events picked up by themselves for Nova players: koth (auto-events in config.yml)"));
        // nova() joins all three steps' output, so index 2 is the third printed line; its kinds
        // list must name koth while the integration is on.
        assertTrue(nova("Ann").get(2).contains("\"kinds\":[\"koth\"]"));
        // Bob speaks Nova but stands in world_nether; Cid joins with no Nova client, so he must
        // never be sent anything.
        run("join Bob world_nether", "register Bob talladex:api", "client Bob " + HELLO, "join Cid");
        List<String> out = run("koth start Desert world 100 70 -50 20", "nova event list", "nova status");
        for (String p : List.of("Ann", "Bob")) {
            // The last number, 20, is minutes, so the card carries 20 × 60 = 1200 seconds.
            assertTrue(out.contains(to(p, "{'type':'event','source':'server','name':'Desert','state':'live','seconds':1200,'kind':'koth'}")));
        }
        // The marker id is the kind and the lowered name: Desert becomes ev:koth:desert.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(to("Ann", "{'type':'waypoint','id':'ev:koth:desert','name':'Desert','x':100,'y':70,'z':-50,"))));
        // Bob gets the card but no marker, since the event stands in another world; Cid gets
        // nothing at all.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[to Cid]") || l.startsWith("[to Bob] {\"type\":\"waypoint\"")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Nova] koth:desert: \"Desert\" live, world 100 70 -50, ")), out::toString);
        assertTrue(out.contains("[Nova] Events picked up by themselves: koth"));

        out = run("koth end Desert", "nova event list");
        for (String p : List.of("Ann", "Bob")) {
            assertTrue(out.contains(to(p, "{'type':'event','source':'server','name':'Desert','state':'ended','kind':'koth'}")));
        }
        assertTrue(out.contains(to("Ann", "{'type':'waypoint_remove','id':'ev:koth:desert'}")));
        assertTrue(out.contains("[Nova] No events on now."), out::toString);

        // A live KoTH is started again so the reload below has something to take down.
        run("koth start Desert world 100 70 -50 20");
        write("config.yml", "auto-events: {koth: false}\n");
        out = run("nova reload", "nova event list", "nova status", "koth start Oasis world 0 70 0");
        assertTrue(out.contains(to("Ann", "{'type':'waypoint_remove','id':'ev:koth:desert'}")));
        assertTrue(out.contains("[Nova] No events on now."), out::toString);
        // && binds tighter than ||, so this refuses any "picked up" line, or a message to a player
        // that names Oasis.
        assertFalse(out.stream().anyMatch(l -> l.contains("picked up") || l.contains("Oasis") && l.startsWith("[to ")), out::toString);
        // A player saying hello after the switch-off is offered no kinds.
        assertFalse(nova("Dan").get(2).contains("kinds"));
    }
}
