// The proxy jobs on BungeeCord: NovaBungee as the stand-in proxy loads it from the packaged jar.
package pro.talladex.plugin.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bungee.StandinProxy;

/** Tagged: the build runs these without the plug-in's classes on the class path (see plugin/pom.xml). */
@Tag("bungee")
class BungeeProxyIT {
    static final Path JAR = Path.of(System.getProperty("talladex.jar"));
    @TempDir Path dir;
    StandinProxy proxy;

    @BeforeEach
    void setUp() throws IOException {
        Files.copy(JAR, Files.createDirectories(dir.resolve("plugins")).resolve("TallaDex.jar"));
        proxy = new StandinProxy(dir.toFile(), null);
    }

    @AfterEach
    void stop() {
        proxy.stop();
    }

    /** What the console lines print, without the API's notes on slow listeners (timing, not jobs). */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(proxy.line(l));
        out.removeIf(l -> l.matches("\\[WARNING] (Plugin listener|Event) .* took \\d+ms .*"));
        return out;
    }

    Path data(String file) {
        return dir.resolve("plugins/TallaDex").resolve(file);
    }

    long statsLines() throws IOException {
        return Files.readAllLines(data("stats.txt")).stream().filter(l -> !l.startsWith("#")).count();
    }

    /** A message to Ann as the console prints it; the JSON is written with ' for ". */
    static String toAnn(String json) {
        return "[to Ann] " + json.replace('\'', '"');
    }

    // Job 28
    @Test
    void startWritesTheConfigAndStatsAreSavedEachMinuteAndAtStop() throws IOException {
        assertTrue(proxy.start().contains(
                "[INFO] [TallaDex] Ready. Nothing is switched off for Nova players (config.yml → disable)."));
        try (FileSystem jar = FileSystems.newFileSystem(JAR)) {
            assertEquals(Files.readString(jar.getPath("proxy-config.yml")), Files.readString(data("config.yml")));
        }
        run("join Ann lobby", "register Ann talladex:api");
        proxy.advance(59, TimeUnit.SECONDS);
        assertFalse(Files.exists(data("stats.txt")));
        proxy.advance(1, TimeUnit.SECONDS);
        assertEquals(1, statsLines());
        run("join Ben lobby", "register Ben talladex:api", "stop");
        assertEquals(2, statsLines());
    }

    // Job 29
    @Test
    void aRegisteringPlayerGetsHelloAndTheRulesOfTheirServerUntilQuit() throws IOException {
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "disable: {groups: [minimap]}\n"
                + "servers: {survival: {disable: {modules: [zoom]}}}\n");
        proxy.start();
        assertEquals(List.of("Ann joined lobby"), run("join Ann lobby", "register Ann minecraft:brand"));
        List<String> greeting = run("register Ann minecraft:brand talladex:api");
        assertEquals(toAnn("{'type':'hello','protocol':2,'plugin':'V','source':'proxy'}"),
                greeting.get(0).replaceFirst("\"plugin\":\"\\d[^\"]*\"", "\"plugin\":\"V\""));
        assertEquals(toAnn("{'type':'rules','source':'proxy','off':{'groups':['minimap']}}"), greeting.get(1));
        assertEquals(toAnn("{'type':'rules','source':'proxy','off':{'groups':['minimap'],'module':['zoom']}}"),
                run("switch Ann survival").get(2));
        assertEquals(List.of("Ann left", "Ann joined lobby", "Ann switched to survival"),
                run("quit Ann", "join Ann lobby", "switch Ann survival"));
    }

    // Job 30
    @Test
    void novaproxyCommandsAnswerAndComplete() throws IOException {
        proxy.start();
        run("join Ann lobby", "register Ann talladex:api", "join Ben lobby");
        assertEquals("[Nova] 1 of 2 players online use Nova: Ann (lobby)", run("novaproxy status").get(1));
        assertEquals(List.of("[Nova] Players with Nova on the network — today: 1, last 7 days: 1,"
                + " last 30 days: 1, online now: 1"), run("nvp stats"));
        assertEquals(List.of(toAnn("{'type':'notify','source':'proxy','title':'Restart','text':'soon',"
                + "'kind':'info','seconds':5}"), "[Nova] Sent to 1 Nova player."),
                run("nvp notify all info 5 Restart | soon"));
        assertEquals(List.of(toAnn("{'type':'event','source':'proxy','name':'Raid','state':'live','seconds':60}"),
                "[Nova] Sent to 1 Nova player."), run("nvp event server:LOBBY Raid live 60"));
        assertEquals(List.of("[Nova] Not a number: \"soon\""), run("nvp event all Raid live soon"));
        assertEquals("[Nova] /novaproxy status · /novaproxy stats · /novaproxy reload", run("nvp what").get(0));
        Files.writeString(data("config.yml"), "disable: [");
        assertTrue(run("nvp reload").get(1).endsWith("— the rules in force stay"));
        Files.writeString(data("config.yml"), "disable: {groups: [zoom]}");
        assertEquals(List.of(toAnn("{'type':'rules','source':'proxy','off':{'groups':['zoom']}}"),
                "[Nova] Reloaded. Switched off on the network: groups [zoom]"), run("nvp reload"));
        assertEquals(List.of("Suggestions: status, stats"), run("tab nvp st"));
        assertEquals(List.of("Suggestions: all, Ann"), run("tab novaproxy event "));
    }
}
