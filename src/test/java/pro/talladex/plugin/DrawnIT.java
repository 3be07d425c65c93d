// Jobs 15, 18 and 19: lines above names, teams and objects, drawn by the players whose client accepts them.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Tests for name lines, teams and objects; each checks the JSON that players whose hello accepts
 * the type are sent.
 */
class DrawnIT extends OnPaper {

    /**
     * The offline-mode UUID the server gives a player, built from "OfflinePlayer:" and the name.
     */
    static String id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(); }

    /**
     * The nametags message Ann is sent for one player's lines.
     */
    static String tag(String name, String lines) { return to("Ann", "{'type':'nametags','set':[{'player':'" + id(name) + "','lines':[" + lines + "]}]}"); }

    /**
     * The config line &6Hi as a component: &6 is gold.
     */
    static final String HI = "{'text':'','extra':[{'text':'Hi','color':'gold'}]}";

    // Job 15
    @Test
    void nametagPutsLinesAboveANameAndResetGivesTheConfigLinesBack() throws IOException {
        start("nametags: {lines: ['&6Hi'], refresh: 1}");
        // Ann's hello brings her own config line back.
        assertTrue(drawing("Ann", "nametags").contains(tag("Ann", HI)));
        // Bob joins without Nova, yet Ann is sent his line.
        assertTrue(run("join Bob").contains(tag("Bob", HI)));
        // | splits the text into two lines, and color=red becomes a field beside them.
        List<String> out = run("nova nametag Bob Boss | Two color=red");
        assertTrue(out.contains("[Nova] Lines above Bob set. Nova players online who draw lines above names: 1."), out::toString);
        assertTrue(out.contains(to("Ann", "{'type':'nametags','set':[{'player':'" + id("Bob") + "','lines':[{'text':'','extra':[{'text':'Boss'}]},"
                + "{'text':'','extra':[{'text':'Two'}]}],'color':'red'}]}")), out::toString);
        // Resetting sends the config line again for Bob.
        out = run("nova nametag-reset Bob");
        assertTrue(out.containsAll(List.of("[Nova] Lines above Bob: config.yml's again.", tag("Bob", HI))), out::toString);
    }

    @Test
    void reloadWithoutNametagLinesTakesDownWhatTheyDrew() throws IOException {
        start("nametags: {lines: ['&6Hi']}");
        assertTrue(drawing("Ann", "nametags").contains(tag("Ann", HI)));
        write("config.yml", "nametags: {lines: []}");
        // With no lines left, the reload sends Ann a removal for her own id.
        assertTrue(run("nova reload").contains(to("Ann", "{'type':'nametags','remove':['" + id("Ann") + "']}")));
    }

    // Job 18
    @Test
    void teamShowsEachMemberTheOthersUntilRemovedAndScoreboardTeamsCountToo() throws IOException {
        start("teams: {scoreboard: true}");
        drawing("Ann", "team");
        run("join Bob", "join Cid world_nether");
        // Ann is sent Bob's place, the spawn at 0.5 64 0.5, and his health; Cid is in no team yet.
        List<String> out = run("nova team red #ff0000 Ann Bob");
        assertTrue(out.contains("[Nova] Team red: Ann, Bob. Each sees the others' markers. Nova players online who draw teammates: 1."));
        assertTrue(out.contains(to("Ann", "{'type':'team','set':[{'player':'" + id("Bob") + "','name':'Bob','color':'#ff0000',"
                + "'x':0.5,'y':64.0,'z':0.5,'health':20.0,'max_health':20.0}]}")), out::toString);
        // The member order is not fixed, so both orders pass.
        assertTrue(run("nova team list").stream().anyMatch(l -> l.matches("\\[Nova] red #ff0000: (Ann, Bob|Bob, Ann)")));
        out = run("nova team-remove red");
        // Removing the team takes Bob off Ann's view.
        assertTrue(out.containsAll(List.of("[Nova] Team red removed.", to("Ann", "{'type':'team','remove':['" + id("Bob") + "']}"))), out::toString);
        // A scoreboard team: its colour, and no place for a teammate in another world
        out = run("team add crew gold", "team join crew Ann Cid");
        // The scoreboard colour gold becomes #ffaa00, and Cid in world_nether comes with no x, y
        // or z.
        assertTrue(out.contains(to("Ann", "{'type':'team','set':[{'player':'" + id("Cid") + "','name':'Cid','color':'#ffaa00',"
                + "'health':20.0,'max_health':20.0}]}")), out::toString);
    }

    @Test
    void aPlayerPutOnAnotherTeamLeavesTheFirstAndAnOfflineNameMakesNoTeam() throws IOException {
        start();
        drawing("Ann", "team");
        run("join Bob", "join Cid", "nova team a Ann Bob");
        // Putting Bob on team b takes him off Ann's view of team a.
        assertTrue(run("nova team b Bob Cid").contains(to("Ann", "{'type':'team','remove':['" + id("Bob") + "']}")));
        // Zed is offline, so team c is refused and not made.
        assertEquals("[Nova] Zed is not online", run("nova team c Ann Zed").get(0));
        List<String> list = run("nova team list");
        // Team a keeps only Ann, and no team c is listed.
        assertTrue(list.contains("[Nova] a: Ann") && list.stream().noneMatch(l -> l.startsWith("[Nova] c")), list::toString);
    }

    // Job 19
    @Test
    void objectsFromConfigAndCommandsReachThosePlayersWhoseClientReadsTheType() throws IOException {
        start("objects: {cfg: {type: flag, text: C}}");
        // The hello clears the type, then sends the config objects.
        assertTrue(drawing("Ann", "flag").contains(to("Ann", "{'type':'flag','clear':true,'set':[{'id':'cfg','text':'C'}]}")));
        // Bob joins without Nova, so only Ann counts; the JSON fields are sent beside the place.
        List<String> out = run("join Bob", "nova object flag f2 world 10 70 -3 {\"text\": \"a b\"}");
        assertTrue(out.containsAll(List.of("[Nova] flag f2 set. Nova players online who read flag: 1.",
                to("Ann", "{'type':'flag','set':[{'id':'f2','text':'a b','x':10,'y':70,'z':-3}]}"))), out::toString);
        // for:Ann sends only to her; entity:Bob becomes his UUID; the world_nether object does not
        // reach Ann in world.
        out = run("nova object for:Ann flag mine entity:Bob", "nova object flag far world:world_nether");
        assertTrue(out.contains(to("Ann", "{'type':'flag','set':[{'id':'mine','entity':'" + id("Bob") + "'}]}")), out::toString);
        // Exactly one message: the object in world_nether is not sent to anyone.
        assertEquals(1, out.stream().filter(l -> l.startsWith("[to ")).count(), out::toString);
        // here takes the standing place of the player running the command, who needs the admin
        // permission.
        assertTrue(run("perm Ann talladex.admin", "as Ann nova object flag h here")
                .contains(to("Ann", "{'type':'flag','set':[{'id':'h','x':0.5,'y':64,'z':0.5}]}")));
        // 1 from config, 3 from commands (f2, far, h) and 1 for one player (mine).
        assertTrue(run("nova object list").containsAll(List.of("[Nova] Objects for newer Nova: 1 in config.yml, 3 from plugins"
                + " and commands, 1 for single players (flag)", "[Nova]   flag far (world_nether)", "[Nova]   flag f2 (world)")));
        assertTrue(run("nova object-remove flag f2").containsAll(List.of("[Nova] flag f2 removed.", to("Ann", "{'type':'flag','remove':['f2']}"))));
        assertTrue(run("nova object-remove for:Ann flag mine").contains(to("Ann", "{'type':'flag','remove':['mine']}")));
    }

    @Test
    void anObjectCommandThatCannotBeKeptAnswersWhyAndSendsNothing() throws IOException {
        start();
        drawing("Ann", "flag");
        run("join Bob");
        // Eight refused commands; the answers below come in the same order.
        List<String> out = run("nova object save for:Ann flag a", "nova object save flag a {\"ttl\": 5}",
                "nova object flag a nowhere 1 2 3", "nova object flag a entity:@a", "nova object holograms a",
                "nova object flag a {bad", "nova object flag a here", "nova object-remove flag cfg");
        // The selector @a finds Ann and Bob; cfg comes from config.yml, so /nova object-remove
        // cannot take it.
        assertEquals(List.of("[Nova] An object for one player is not saved", "[Nova] A saved object stays: no ttl",
                "[Nova] From the console, give the place: <world> <x> <y> <z>", "[Nova] A place is here, world:<name>, <world> <x> <y> <z> or entity:<player, uuid or selector>",
                "[Nova] The selector finds 2 entities: it should find one (add limit=1)",
                "[Nova] holograms is the plugin's own; use its own command (/nova hologram, /nova cooldown, …)",
                "[Nova] Not JSON: {bad", "[Nova] here is where you stand: in the game only",
                "[Nova] No flag cfg from /nova object, objects.yml or plugins (the ones in config.yml go with /nova reload)"), out);
    }
}
