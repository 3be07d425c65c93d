// Starts the Paper stand-in in a temporary folder with the packaged plug-in (and the stand-in plug-ins
// where they are built) and drives it by console lines, as a server owner would.
package pro.talladex.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import pro.talladex.plugin.common.Pass;
import standin.paper.StandinServer;

abstract class OnPaper {
    static final Path ROOT = Path.of(System.getProperty("talladex.root"));
    static final Path JAR = Path.of(System.getProperty("talladex.jar"));
    static final String HELLO = "{\"type\":\"hello\",\"mod\":\"1.4.0\",\"protocol\":2,\"accepts\":[\"holograms\"]}";
    /** The tests' own client key: its public key is the plug-in's talladex.extraKey, set before any
     *  server starts in this JVM, as the plug-in reads its keys once. */
    static final KeyPair KEY;
    static {
        try {
            KEY = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("talladex.extraKey", Base64.getEncoder().encodeToString(KEY.getPublic().getEncoded()));
    }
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

    /** What the calls, made where another plug-in would make them, and a second of ticks printed. */
    List<String> sent(Runnable calls) {
        server.clearOutput();
        calls.run();
        server.tick(20);
        return server.output();
    }

    /** Players who joined and whose client registered talladex:api and said hello. */
    List<String> nova(String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) out.addAll(run("join " + n, "register " + n + " talladex:api", "client " + n + " " + HELLO));
        return out;
    }

    /** A player who joined and whose client said hello accepting these types. */
    List<String> drawing(String name, String... accepts) {
        return run("join " + name, "register " + name + " talladex:api",
                "client " + name + " " + HELLO.replace("holograms", String.join("\",\"", accepts)));
    }

    Path data(String file) { return dir.resolve("plugins/TallaDex").resolve(file); }

    void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    /** Whether one of the lines reads {@code line}, where … stands for any text (the name the plug-in gives the client mod). */
    static boolean has(List<String> out, String line) {
        return out.stream().anyMatch(l -> l.matches(Pattern.quote(line).replace("…", "\\E.+\\Q")));
    }

    /** A message to a player as the console prints it; the JSON is written with ' for ". */
    static String to(String name, String json) { return "[to " + name + "] " + json.replace('\'', '"'); }

    /** The client line of a proof signed with KEY for the player and the nonce of the hello in
     *  {@code greeting}, good for {@code seconds}; {@code more} adds payload fields (",\"partner\":true"). */
    static String proof(String name, List<String> greeting, long seconds, String more) throws GeneralSecurityException {
        Matcher n = Pattern.compile("\"nonce\":\"([^\"]+)\"").matcher(String.join("\n", greeting));
        if (!n.find()) throw new IllegalStateException("no hello with a nonce: " + greeting);
        long now = System.currentTimeMillis() / 1000;
        String t = "{\"v\":1,\"u\":\"" + Bukkit.getPlayerExact(name).getUniqueId() + "\",\"n\":\"" + name + "\",\"nonce\":\"" + n.group(1)
                + "\",\"iat\":" + now + ",\"exp\":" + (now + seconds) + more + "}";
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KEY.getPrivate());
        s.update((Pass.PREFIX + t).getBytes(StandardCharsets.UTF_8));
        JsonObject m = new JsonObject();
        m.addProperty("type", "proof");
        m.addProperty("t", t);
        m.addProperty("s", Base64.getEncoder().encodeToString(s.sign()));
        return "client " + name + " " + m;
    }
}
