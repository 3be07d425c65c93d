// The proxy jobs 28, 29 and 30, the same on both proxies: each subclass starts its proxy stand-in
// with the packaged jar and drives it by console lines.
package pro.talladex.plugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three proxy jobs are written once here. BungeeProxyIT and VelocityProxyIT supply start, run,
 * advance, stop and data for their own proxy, and JUnit runs every test for each subclass.
 */
public abstract class ProxyJobs {
    /**
     * The packaged jar comes from the talladex.jar system property. Without it, Path.of gets null
     * and the class fails to load.
     */
    protected static final Path JAR = Path.of(System.getProperty("talladex.jar"));
    /**
     * JUnit gives each test a fresh temporary folder, which is the proxy's working folder.
     */
    @TempDir protected Path dir;

    /** Starts the proxy with the plug-in; gives what the start printed. */
    protected abstract List<String> start() throws IOException;

    /** What the console lines print. */
    protected abstract List<String> run(String... lines);

    /** Moves the proxy's clock on by this many seconds. */
    protected abstract void advance(long seconds);

    /** Stops the proxy, if it runs. */
    protected abstract void stop();

    @AfterEach
    void end() {
        // This runs after every test, failed ones too. Each subclass skips the stop when no proxy
        // was started.
        stop();
    }

    /** A file in the plug-in's data folder. */
    protected abstract Path data(String file);

    long statsLines() throws IOException {
        // The count leaves out # comment lines, giving one line per player recorded, as job 28
        // checks. The call throws if stats.txt does not exist yet.
        return Files.readAllLines(data("stats.txt")).stream().filter(l -> !l.startsWith("#")).count();
    }

    /** A message to Ann as the console prints it; the JSON is written with ' for ". */
    static String toAnn(String json) {
        // Only ' is swapped, so the expected JSON cannot hold a real ' inside its strings.
        return "[to Ann] " + json.replace('\'', '"');
    }

    // Job 28
    @Test
    void startWritesTheConfigAndStatsAreSavedEachMinuteAndAtStop() throws IOException {
        // Only the start and the end of the ready line are fixed.
        assertTrue(start().stream().anyMatch(l -> l.startsWith("[INFO]")
                && l.endsWith("Ready. Nothing is switched off for Nova players (config.yml → disable).")));
        try (FileSystem jar = FileSystems.newFileSystem(JAR)) {
            // The proxy's default config is packed in the jar as proxy-config.yml and written out
            // as config.yml.
            assertEquals(Files.readString(jar.getPath("proxy-config.yml")), Files.readString(data("config.yml")));
        }
        run("join Ann lobby", "register Ann talladex:api");
        // Stats are saved each minute. At 59 seconds nothing has been written yet.
        advance(59);
        assertTrue(Files.notExists(data("stats.txt")));
        advance(1);
        // At 60 seconds, Ann's line is there.
        assertEquals(1, statsLines());
        run("join Ben lobby", "register Ben talladex:api");
        // Stopping saves once more, before the next minute, and now includes Ben.
        stop();
        assertEquals(2, statsLines());
    }

    // Job 29
    @Test
    void aRegisteringPlayerGetsHelloAndTheRulesOfTheirServerUntilQuit() throws IOException {
        // The data folder and config are written before start, so these rules are the ones in
        // force.
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "disable: {groups: [minimap]}\n"
                + "servers: {survival: {disable: {modules: [zoom]}}}\n");
        start();
        // Registering minecraft:brand alone does not make Ann a Nova player. Only the join line
        // prints.
        assertEquals(List.of("Ann joined lobby"), run("join Ann lobby", "register Ann minecraft:brand"));
        List<String> greeting = run("register Ann talladex:api");
        // The plug-in version is replaced by # before comparing, so any version of digits and dots
        // passes.
        assertEquals(toAnn("{'type':'hello','protocol':2,'plugin':'#','source':'proxy'}"),
                greeting.get(0).replaceFirst("\"plugin\":\"\\d[.\\d]*\"", "\"plugin\":\"#\""));
        assertEquals(toAnn("{'type':'rules','source':'proxy','off':{'groups':['minimap']}}"), greeting.get(1));
        // On survival, the server's zoom module is added to the network's groups. The rules
        // message is the third line the switch prints.
        assertEquals(toAnn("{'type':'rules','source':'proxy','off':{'groups':['minimap'],'module':['zoom']}}"),
                run("switch Ann survival").get(2));
        // After quit and a rejoin without talladex:api, the switch sends Ann nothing.
        assertEquals(List.of("Ann left", "Ann joined lobby", "Ann switched to survival"),
                run("quit Ann", "join Ann lobby", "switch Ann survival"));
    }

    // Job 30
    @Test
    void novaproxyCommandsAnswerAndComplete() throws IOException {
        start();
        // Ann registers and Ben does not, so 1 of 2 players use Nova.
        run("join Ann lobby", "register Ann talladex:api", "join Ben lobby");
        assertEquals("[Nova] 1 of 2 players online use Nova: Ann (lobby)", run("novaproxy status").get(1));
        assertEquals(List.of("[Nova] Players with Nova on the network — today: 1, last 7 days: 1,"
                + " last 30 days: 1, online now: 1"), run("nvp stats"));
        assertEquals(List.of(toAnn("{'type':'notify','source':'proxy','title':'Restart','text':'soon',"
                + "'kind':'info','seconds':5}"), "[Nova] Sent to 1 Nova player."),
                run("nvp notify all info 5 Restart | soon"));
        // The target server:LOBBY still reaches Ann on lobby.
        assertEquals(List.of(toAnn("{'type':'event','source':'proxy','name':'Raid','state':'live','seconds':60}"),
                "[Nova] Sent to 1 Nova player."), run("nvp event server:LOBBY Raid live 60"));
        // A seconds value that is not a number is refused before anything is sent.
        assertEquals(List.of("[Nova] Not a number: \"soon\""), run("nvp event all Raid live soon"));
        assertEquals("[Nova] /novaproxy status · /novaproxy stats · /novaproxy reload", run("nvp what").get(0));
        // The broken config is refused by the next reload.
        Files.writeString(data("config.yml"), "disable: [");
        assertTrue(run("nvp reload").get(1).endsWith("— the rules in force stay"));
        Files.writeString(data("config.yml"), "disable: {groups: [zoom]}");
        assertEquals(List.of(toAnn("{'type':'rules','source':'proxy','off':{'groups':['zoom']}}"),
                "[Nova] Reloaded. Switched off on the network: groups [zoom]"), run("nvp reload"));
        // st completes to status and stats.
        assertEquals(List.of("Suggestions: status, stats"), run("tab nvp st"));
        // The event target offers all and Ann, but not Ben, who has no Nova session.
        assertEquals(List.of("Suggestions: all, Ann"), run("tab novaproxy event "));
    }
}
