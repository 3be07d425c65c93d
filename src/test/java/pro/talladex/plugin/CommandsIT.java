// Server jobs 12, 13, 14, 17, 20 and 21: /nova notify, event, waypoint, cooldown and send typed at
// the console, tab completion of /nova, and the refusals these commands rest on.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test calls players() first, so every command below meets the same three players.
 */
class CommandsIT extends OnPaper {

    /** Ann in world draws cooldowns and title; Bob in world_nether draws holograms; Eve has no Nova. */
    void players() throws IOException {
        start();
        // drawing() swaps holograms in the hello for these types, so Ann no longer accepts
        // holograms.
        drawing("Ann", "cooldowns", "title");
        // Bob keeps the default hello; Eve joins without registering, so she never counts as a
        // Nova player.
        run("join Bob world_nether", "register Bob talladex:api", "client Bob " + HELLO, "join Eve");
    }

    // Job 12
    @Test
    void notifySendsAShortenedCardToTheNovaPlayersOfTheTarget() throws IOException {
        players();
        String card = "{'type':'notify','source':'server','title':'Restart soon','text':'in five minutes please','kind':'warning','seconds':8}";
        // Both Nova players get the card whatever they accept; the text after | is cut to its
        // first words, and the console shows what was kept.
        assertEquals(List.of(to("Ann", card), to("Bob", card), "[Nova] Island cards show a few words. Shown as: Restart soon · in five minutes please",
                "[Nova] Sent to 2 Nova players."), run("nova notify all warning 8 Restart soon | in five minutes please be ready")
                .stream().filter(l -> !l.startsWith("[INFO]")).toList()); // logged once a run
        // With no | there is no text, and the world target reaches only Bob.
        assertEquals(List.of(to("Bob", "{'type':'notify','source':'server','title':'Hi','text':'','kind':'info','seconds':5}"),
                "[Nova] Sent to 1 Nova player."), run("nova notify world:world_nether info 5 Hi"));
    }

    // Job 13
    @Test
    void eventsGoToAPlayerEveryoneOrOneWorldWithAMarkerAreListedAndEnd() throws IOException {
        players();
        String koth = "{'type':'event','source':'server','name':'Koth','state':'live','seconds':630}";
        // The three numbers after the seconds are a marker place, here in the world Ann stands in.
        List<String> out = run("nova event all Koth live 630 5 70 -5");
        assertTrue(out.containsAll(List.of(to("Ann", koth), to("Bob", koth), "[Nova] Event \"Koth\" (live) for every Nova player,"
                + " marker in world (the console says if the place is refused).")), out::toString);
        // The marker id is ev: and the lowered name.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(to("Ann", "{'type':'waypoint','id':'ev:koth','name':'Koth','x':5,'y':70,'z':-5,"))));
        // Two cards, one marker for Ann and one answer: Bob in world_nether gets no marker.
        assertEquals(4, out.size(), out::toString);
        // With no place there is no marker, and the world target reaches only Bob.
        assertEquals(List.of(to("Bob", "{'type':'event','source':'server','name':'Raid','state':'soon','seconds':330}"),
                "[Nova] Event \"Raid\" (soon) for every Nova player in world_nether."), run("nova event world:world_nether Raid soon 330"));
        assertEquals(List.of(to("Ann", "{'type':'event','source':'server','name':'Duel','state':'live','seconds':60}"),
                "[Nova] Sent to 1 Nova player."), run("nova event Ann Duel live 60"));
        // 630 seconds a second ago lists as 10 min left; the Duel sent to one player is not
        // listed.
        assertEquals(List.of("[Nova] koth: \"Koth\" live, world 5 70 -5, 10 min left, from command",
                "[Nova] raid: \"Raid\" soon, no marker, 15 min left, from command, only world_nether"), run("nova event list"));
        // An ended card carries no seconds, and ending takes down the marker Ann was sent.
        out = run("nova event all Koth ended");
        assertTrue(out.containsAll(List.of(to("Ann", "{'type':'event','source':'server','name':'Koth','state':'ended'}"),
                to("Bob", "{'type':'event','source':'server','name':'Koth','state':'ended'}"),
                to("Ann", "{'type':'waypoint_remove','id':'ev:koth'}"), "[Nova] Event \"Koth\" (ended) for every Nova player.")), out::toString);
        // After Koth ends, the list prints a single line.
        assertEquals(1, run("nova event list").size());
    }

    // Job 14
    @Test
    void waypointsGoToTheTargetsInTheirWorldOnACheckedPlaceAndAreRemoved() throws IOException {
        players();
        // y given as ground becomes 64 here; seconds, colour and icon go into the message as
        // given, and with all only Ann is reached.
        assertEquals(List.of(to("Ann", "{'type':'waypoint','id':'home','name':'Home','x':10,'y':64,'z':10,'seconds':120,'color':'#ff8800','icon':'★'}"),
                "[Nova] Sent to 1 Nova player."), run("nova waypoint all home 10 ground 10 Home 120 #ff8800 ★"));
        // Given no seconds, the marker carries 600.
        assertEquals(List.of(to("Bob", "{'type':'waypoint','id':'gate','name':'Gate','x':3,'y':70,'z':4,'seconds':600}"),
                "[Nova] Sent to 1 Nova player."), run("nova waypoint Bob gate 3 70 4 Gate"));
        // A place outside the world border is refused and nothing is sent.
        assertEquals(List.of("[Nova] No marker \"Far\": outside the world border"), run("nova waypoint Ann far 30000 70 0 Far"));
        // Removal reaches both Nova players.
        assertEquals(List.of(to("Ann", "{'type':'waypoint_remove','id':'home'}"), to("Bob", "{'type':'waypoint_remove','id':'home'}"),
                "[Nova] Sent to 2 Nova players."), run("nova waypoint-remove all home"));
    }

    // Job 17
    @Test
    void cooldownsGoToWhoDrawsThemWithAnIconAndAreRemoved() throws IOException {
        players();
        // The id, 12 seconds and the item name; feather is sent as minecraft:feather.
        List<String> out = run("nova cooldown all dash 12 feather Dash");
        // total is 12 × 1000 = 12000; ms is matched as 10000 to 19999 since time passes before
        // sending.
        assertTrue(out.get(0).matches("\\[to Ann] \\{\"type\":\"cooldowns\",\"set\":\\[\\{\"id\":\"dash\",\"ms\":1\\d{4},"
                + "\"total\":12000,\"name\":\"Dash\",\"icon\":\"minecraft:feather\"}]}"), out::toString);
        // Both count as targets, but only Ann, who accepts cooldowns, is sent anything.
        assertEquals(List.of("[Nova] Cooldown dash for 2 Nova players, 1 of them draws cooldowns."), out.subList(1, out.size()));
        assertEquals(List.of(to("Ann", "{'type':'cooldowns','remove':['dash']}"), "[Nova] Sent to 1 Nova player."),
                run("nova cooldown-remove Ann dash"));
        // * clears every cooldown, sent to both Nova players.
        assertEquals(List.of(to("Ann", "{'type':'cooldowns','clear':true}"), "[Nova] Sent to 2 Nova players."),
                run("nova cooldown-remove all *"));
    }

    // Job 20
    @Test
    void sendPassesAnyTypeOnToTheNovaPlayersWhoReadIt() throws IOException {
        players();
        // The JSON's fields are sent under the given type, only to Ann, who reads title.
        assertEquals(List.of(to("Ann", "{'type':'title','text':'&6KOTH','seconds':3}"), "[Nova] Sent to 1 Nova player."),
                run("nova send all title {\"text\":\"&6KOTH\",\"seconds\":3}"));
        // A type nobody online accepts sends nothing.
        assertEquals(List.of("[Nova] No Nova player here reads nope yet."), run("nova send all nope {\"a\":1}"));
    }

    // Job 21
    @Test
    void tabCompletionOffersSubcommandsTargetsKindsStatesAndTheTypesNovaReads() throws IOException {
        players();
        assertEquals(List.of("[tab] waypoint waypoint-remove"), run("tab nova wa"));
        // Targets offered: list, all, each world, then online Nova players; Eve is left out.
        assertEquals(List.of("[tab] list all world:world world:world_nether Ann Bob"), run("tab nova event "));
        assertEquals(List.of("[tab] info live soon done warning"), run("tab nova notify all "));
        assertEquals(List.of("[tab] live"), run("tab nova event all Koth l"));
        // Only title is offered for Ann; cooldowns, which she also accepts, is not.
        assertEquals(List.of("[tab] title"), run("tab nova send Ann "));
    }

    @Test
    void badWordsAreRefusedWithTheirReasonAndSendNothing() throws IOException {
        players();
        String[][] cases = {
            {"nova notify all info five Hi", "Not a number: \"five\""},
            {"nova event all Koth bogus", "The state is announced, soon, live or ended, not bogus"},
            {"nova event all Koth live 60 1 2", "A place is x y z (y may be ground)"},
            {"nova event world:nope X live", "No world nope"},
            {"nova event Cid X live", "Cid is not online"},
            {"nova waypoint all w 1 NaN 1 W", "Not a number: NaN"},
            {"nova cooldown all dash 0.01", "Seconds: 0.1 to 86400"},
            {"nova cooldown all \"bad id\" 3", "An id is letters, digits and _ . : - (up to 32)"},
            {"nova send all notify {}", "notify is the plugin's own: use its own command"},
            {"nova send all Title", "A type is lower-case letters, digits and _ (up to 32)"},
            {"nova send all title {bad", "Not JSON: {bad"},
            {"nova waypoint-remove all", "/nova waypoint-remove <target> <id|*>"}};
        // Each bad line prints one refusal and nothing else, so no message reaches a player.
        for (String[] c : cases) assertEquals(List.of("[Nova] " + c[1]), run(c[0]), c[0]);
    }
}
