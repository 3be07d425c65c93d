// The server jobs 1, 2, 3, 5, 6, 10, 11 and 27: the plug-in as the Paper stand-in loads it from the jar.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import pro.talladex.plugin.api.NovaPlayerJoinEvent;

class ServerJobsIT extends OnPaper {

    // Job 1
    @Test
    void enableWritesTheDefaultConfigAndIsReadyAndDisableSavesStatsAndRewards() throws IOException {
        start();
        try (FileSystem jar = FileSystems.newFileSystem(JAR)) {
            // With no config lines given, the config.yml written to the data folder must equal, as
            // text, the one packed in the jar.
            assertEquals(Files.readString(jar.getPath("config.yml")), Files.readString(data("config.yml")));
        }
        // The ready line points to config.yml → disable when nothing is switched off.
        assertTrue(server.output().contains(
                "[INFO] [TallaDex] Ready. Nothing is switched off for Nova players (config.yml → disable)."));
        // With no disabled groups, the rules message carries an empty off object.
        assertTrue(nova("Ann").contains(to("Ann", "{'type':'rules','source':'server','off':{}}")));
        // Ann's UUID is read while she is still online, before the stop.
        String ann = Bukkit.getPlayerExact("Ann").getUniqueId() + ": ";
        server.stop();
        // stats.yml is written at stop and holds an entry keyed by Ann's UUID.
        assertTrue(Files.readString(data("stats.yml")).contains(ann));
        assertTrue(Files.isRegularFile(data("rewards.txt")));
    }

    // Job 2
    @Test
    void aPlayerWhoseClientRegistersIsGreetedWithRulesWaypointsAndMarkersAndForgottenOnQuit() throws IOException {
        // The waypoint out lies so far away that the plug-in warns it is outside the world border
        // and does not send it.
        start("disable: {groups: [minimap]}", "nova-messages: {answers: {ping: {text: pong}}}",
                "waypoints: {world: {top: {x: 10, y: 200, z: 10, name: Top}, out: {x: 20000, y: 70, z: 0}}}");
        // A live event at 5 70 -5 exists before Ann joins, so her hello reports events and she
        // gets its waypoint.
        run("nova event all Koth live 600 5 70 -5");
        List<String> out = run("join Ann", "register Ann minecraft:brand", "register Ann talladex:api");
        // The regex lets the plug-in version vary and needs a nonce of at least 16 word characters
        // or dashes. It allows the kinds list to be missing. listens carries ping, the answer name
        // from the config.
        assertTrue(out.get(2).matches("\\[to Ann] \\{\"type\":\"hello\",\"protocol\":2,\"plugin\":\"[^\"]+\",\"source\":\"server\","
                + "\"events\":true,\"nonce\":\"[\\w-]{16,}\",(\"kinds\":\\[\"koth\"],)?\"listens\":\\[\"ping\"]}"), out.get(2));
        assertTrue(out.contains(to("Ann", "{'type':'rules','source':'server','off':{'groups':['minimap']}}")));
        // The expected waypoint has y 64 and 86400 seconds (one day), with the default color and
        // icon, since the config gave none.
        assertTrue(out.contains(to("Ann", "{'type':'waypoint','id':'cfg:top','name':'Top','x':10,'y':64,'z':10,"
                + "'seconds':86400,'color':'#A259FF','icon':'●'}")));
        assertTrue(out.contains("[WARNING] [TallaDex] waypoints.world.out is not shown: outside the world border"));
        // The event waypoint's id is ev: followed by koth. Only the start is matched, because the
        // rest varies.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(to("Ann", "{'type':'waypoint','id':'ev:koth','name':'Koth','x':5,'y':70,'z':-5,"))), out::toString);
        assertTrue(has(run("nova status Ann"), "[Nova] Ann: … (no answer yet), world world"));
        // After quit and a rejoin without talladex:api, Ann no longer has a Nova session.
        assertTrue(has(run("quit Ann", "join Ann", "nova status Ann"), "[Nova] Ann: no …"));
    }

    // Job 3
    @Test
    void aClientHelloMakesANovaSessionWelcomedOnceADayAnnouncedCountedAndDrawn() throws IOException {
        start("welcome-card: {enabled: true, title: Welcome, text: Events on your island}", "announce-nova-players: true");
        List<String> joined = new ArrayList<>();
        // This listener records the name and mod version on each Nova join. The two entries at the
        // end show that the second hello of the day fires the event as well.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(NovaPlayerJoinEvent e) { joined.add(e.getPlayer().getName() + " " + e.getModVersion()); }
        }, Bukkit.getPluginManager().getPlugin("TallaDex"));
        // Staff holds talladex.notify and Bob does not, so only Staff should see the announcement.
        run("join Staff", "perm Staff talladex.notify", "join Bob");
        List<String> out = nova("Ann");
        // The config gives only title and text, so the card comes with kind info, 5 seconds and
        // the ★ icon.
        assertTrue(out.contains(to("Ann", "{'type':'notify','source':'server','title':'Welcome',"
                + "'text':'Events on your island','kind':'info','seconds':5,'icon':'★'}")));
        assertTrue(has(out, "[chat Staff] ✦ Ann joined with … 1.4.0"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[chat Bob]")));
        // A holograms message with clear true is sent even when no holograms exist.
        assertTrue(out.contains(to("Ann", "{'type':'holograms','clear':true}")));
        assertTrue(has(run("nova status Ann"), "[Nova] Ann: … 1.4.0, world world"));
        assertTrue(run("nova stats").contains("[Nova] Players with Nova here — today: 1, last 7 days: 1, last 30 days: 1, online now: 1"));
        // This is a second visit the same day, with the same hello sent again.
        out = run("quit Ann", "join Ann", "register Ann talladex:api", "client Ann " + HELLO);
        // The welcome card does not come again on the same day.
        assertFalse(out.stream().anyMatch(l -> l.contains("Welcome")), out::toString);
        assertTrue(out.contains(to("Ann", "{'type':'holograms','clear':true}")));
        assertEquals(List.of("Ann 1.4.0", "Ann 1.4.0"), joined);
    }

    // Job 5
    @Test
    void unknownNamesInRulesAppliedAreWarnedOnceAndShownInStatus() throws IOException {
        // Zoom is among the disabled groups. group:never-sent, reported below, is not.
        start("disable: {groups: [minimap, zoom]}");
        nova("Ann");
        String report = "client Ann {\"type\":\"rules_applied\",\"unknown\":[\"group:zoom\",\"group:never-sent\"]}";
        List<String> out = run(report);
        assertTrue(has(out, "[WARNING] [TallaDex] … does not know group:zoom — check…"), out::toString);
        // The warning is the only line printed, so group:never-sent draws no warning.
        assertEquals(1, out.size(), out::toString);
        // The same report again prints nothing: each unknown name is warned once.
        assertEquals(List.of(), run(report));
        assertTrue(has(run("nova status Ann"), "[Nova] Ann: … 1.4.0, world world, did not know: group:zoom"));
    }

    // Job 6
    @Test
    void aWorldChangeSendsTheRulesWaypointsMarkersAndLayersOfTheNewWorld() throws IOException {
        // The nether turns off fullbright and has its own waypoint, so a move there swaps both the
        // rules and the waypoints.
        start("worlds: {world_nether: {disable: {groups: [fullbright]}}}",
                "waypoints: {world: {home: {x: 1, y: 64, z: 1}}, world_nether: {gate: {x: 3, y: 70, z: 4, name: Gate}}}");
        nova("Ann");
        // The world: target limits this event to world_nether.
        run("nova event world:world_nether Raid live 600 8 64 8 world_nether");
        List<String> out = run("tp Ann world_nether 0 64 0");
        assertTrue(out.contains(to("Ann", "{'type':'rules','source':'server','off':{'groups':['fullbright']}}")));
        // The overworld's home waypoint is removed by id when Ann enters the nether.
        assertTrue(out.contains(to("Ann", "{'type':'waypoint_remove','id':'cfg:home'}")));
        assertTrue(out.contains(to("Ann", "{'type':'waypoint','id':'cfg:gate','name':'Gate','x':3,'y':70,'z':4,"
                + "'seconds':86400,'color':'#A259FF','icon':'●'}")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann] {\"type\":\"waypoint\",\"id\":\"ev:")), out::toString);
        assertTrue(out.contains(to("Ann", "{'type':'holograms','clear':true}")));
        // A second teleport within the same world sends Ann nothing.
        assertTrue(run("tp Ann world_nether 9 64 9").stream().noneMatch(l -> l.startsWith("[to Ann]")));
    }

    // Job 10
    @Test
    void statusStatsAndHelpAnswerTheConsoleAndNotAPlayerWithoutThePermission() throws IOException {
        start();
        // With nobody online, status counts 0 of 0.
        assertTrue(run("nova status").contains("[Nova] 0 of 0 players online use Nova"));
        nova("Ann");
        run("join Bob");
        // Plain nova answers the same as nova status.
        List<String> status = run("nova");
        // Bob is online but not counted as a Nova user.
        assertTrue(status.contains("[Nova] 1 of 2 players online use Nova (0 confirmed by Nova): Ann"), status::toString);
        assertEquals(status, run("nova status"));
        assertTrue(has(run("nova status Ann"), "[Nova] Ann: … 1.4.0, world world"));
        assertTrue(has(run("nova status Bob"), "[Nova] Bob: no …"));
        assertTrue(run("nova status Cid").contains("[Nova] Cid is not online"));
        assertTrue(run("nova stats").get(0).startsWith("[Nova] Players with Nova here — today: 1,"));
        assertTrue(run("nova what").contains("[Nova] /nova status [player] · /nova stats · /nova reload"));
        // A player without the permission gets the server's standard denial.
        assertTrue(run("as Ann nova status").get(0).startsWith("[chat Ann] I'm sorry, but you do not have permission"));
        // talladex.admin lets Ann run status, and the answer goes to her chat.
        assertTrue(has(run("perm Ann talladex.admin", "as Ann nova status Bob"), "[chat Ann] [Nova] Bob: no …"));
    }

    // Job 11
    @Test
    void reloadSendsTheNewRulesToEveryoneAndABrokenConfigKeepsTheRulesInForce() throws IOException {
        start();
        nova("Ann", "Bob");
        // The new config turns zoom off. The reload must send it to both Nova players.
        write("config.yml", "disable: {groups: [zoom]}\n");
        List<String> out = run("nova reload");
        assertTrue(out.contains("[Nova] Reloaded. Switched off for Nova players: groups [zoom]"), out::toString);
        for (String p : List.of("Ann", "Bob")) {
            assertTrue(out.contains(to(p, "{'type':'rules','source':'server','off':{'groups':['zoom']}}")));
        }
        // The unclosed list makes config.yml unreadable.
        write("config.yml", "disable: {groups: [zoom\n");
        out = run("nova reload");
        // The error is logged as SEVERE and also told to the sender, and no player gets a message.
        assertTrue(out.get(0).startsWith("[SEVERE] [TallaDex] config.yml has an error, the rules in force stay: "), out::toString);
        assertTrue(out.get(1).startsWith("[Nova] config.yml has an error, the rules in force stay: "), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[to ")));
        // The zoom rules from the last good reload stay in force.
        assertTrue(run("nova status").contains("[Nova] Switched off for Nova players: groups [zoom]"));
    }

    // Job 27
    @Test
    void theOldBadgeTeamIsRemovedAtEnableAndReload() throws IOException {
        String removed = "[INFO] [TallaDex] Removed the team nova_badge of plugin 2.1: Nova draws its logo"
                + " by the names of Nova players itself now, for Nova players only.";
        start();
        // nova_badge is expected to go at the next start. crew shows that other teams are left
        // alone.
        run("team add nova_badge red", "team add crew");
        server.stop();
        start();
        assertTrue(server.output().contains(removed), server.output()::toString);
        assertEquals(List.of("Unknown team nova_badge"), run("team join nova_badge Ann"));
        assertEquals(List.of("Added 1 entries to team crew"), run("team join crew Ann"));
        // A nova_badge team made after the start is removed again on reload.
        assertTrue(run("team add nova_badge", "nova reload").contains(removed));
        // Once removed, the name can be used for a new team.
        assertEquals(List.of("Created team nova_badge"), run("team add nova_badge"));
    }
}
