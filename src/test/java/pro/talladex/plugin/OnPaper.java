// Starts the Paper stand-in in a temporary folder with the packaged plug-in (and the stand-in plug-ins
// where they are built) and drives it by console lines, as a server owner would.
package pro.talladex.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandinServer;

abstract class OnPaper {
    static final Path ROOT = Path.of(System.getProperty("talladex.root"));
    static final Path JAR = Path.of(System.getProperty("talladex.jar"));
    static final String HELLO = "{\"type\":\"hello\",\"mod\":\"1.4.0\",\"protocol\":2,\"accepts\":[\"holograms\"]}";
    @TempDir Path dir;
    StandinServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Starts the server; config.yml holds these lines first, if any are given. */
    void start(String... config) throws IOException {
        if (config.length > 0) write("config.yml", String.join("\n", config));
        List<File> jars = new ArrayList<>(List.of(JAR.toFile()));
        for (String s : List.of("stubs/placeholderapi/target/PlaceholderAPI.jar", "stubs/koth/target/KoTH.jar")) {
            if (Files.isRegularFile(ROOT.resolve(s))) jars.add(ROOT.resolve(s).toFile());
        }
        server = StandinServer.start(dir.toFile(), jars);
        server.tick(2);
    }

    /** Runs the console lines and a second of ticks; gives what they printed. */
    List<String> run(String... lines) {
        server.clearOutput();
        for (String l : lines) server.line(l);
        server.tick(20);
        return server.output();
    }

    /** Players who joined and whose client registered talladex:api and said hello. */
    List<String> nova(String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) out.addAll(run("join " + n, "register " + n + " talladex:api", "client " + n + " " + HELLO));
        return out;
    }

    Path data(String file) { return dir.resolve("plugins/TallaDex").resolve(file); }

    void write(String file, String text) throws IOException {
        Files.createDirectories(data(""));
        Files.writeString(data(file), text);
    }

    /** A message to a player as the console prints it; the JSON is written with ' for ". */
    static String to(String name, String json) { return "[to " + name + "] " + json.replace('\'', '"'); }
}
