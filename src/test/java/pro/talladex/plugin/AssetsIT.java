// Job 22: the files of plugins/TallaDex/assets, listed to the clients that draw assets and sent in slices.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Checks the assets folder: files put in the data folder before start are listed, after the hello,
 * to a client that draws assets, and an asset_get answers with the file as base64 slices. The
 * second test covers a badly named file, an unknown id, the limit of three sends of one file a
 * visit, and a reload after a file is deleted.
 */
class AssetsIT extends OnPaper {

    /**
     * The asset_get line Ann's client sends; %s takes the asset id.
     */
    static final String GET = "client Ann {\"type\":\"asset_get\",\"id\":\"%s\"}";

    /** The asset_part messages to Ann in the output, as JSON. */
    static List<JsonObject> parts(List<String> out) {
        // substring(9) drops the nine characters of "[to Ann] " so that only the JSON is parsed.
        return out.stream().filter(l -> l.startsWith("[to Ann] {\"type\":\"asset_part\""))
                .map(l -> JsonParser.parseString(l.substring(9)).getAsJsonObject()).toList();
    }

    // Job 22
    @Test
    void theFilesAreListedAfterTheHelloAndAnAskedOneComesInSlicesThatJoinBackToIt() throws Exception {
        // A fixed seed makes the 25,000 bytes and their digest the same every run; this size comes
        // back as three slices.
        byte[] logo = new byte[25_000];
        new Random(7).nextBytes(logo);
        Files.createDirectories(data("assets"));
        Files.write(data("assets/logo.png"), logo);
        start();
        List<String> out = drawing("Ann", "assets");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann] {\"type\":\"hello\"") && l.endsWith(",\"listens\":[\"asset_get\"]}")), out::toString);
        // The digest as lower-case hex is what both the listing and each part carry.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(logo));
        assertTrue(out.contains(to("Ann", "{'type':'assets','clear':true,'set':[{'id':'logo.png','sha256':'" + sha + "','size':25000}]}")), out::toString);
        List<JsonObject> parts = parts(run(GET.formatted("logo.png")));
        assertEquals(3, parts.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            JsonObject p = parts.get(i);
            // Each part gives its index from 0, the slice count and the file's digest.
            assertEquals(List.of(i, 3, sha), List.of(p.get("part").getAsInt(), p.get("parts").getAsInt(), p.get("sha256").getAsString()));
            joined.writeBytes(Base64.getDecoder().decode(p.get("data").getAsString()));
        }
        // Decoding the parts in index order rebuilds the file byte for byte.
        assertArrayEquals(logo, joined.toByteArray());
    }

    @Test
    void badNamesAreSkippedAFileGoesThreeTimesAVisitAndReloadSendsTheChangedList() throws IOException {
        write("assets/a.txt", "hello");
        // The upper-case letters in Bad.PNG break the naming rule, so start skips it with the
        // warning checked below.
        write("assets/Bad.PNG", "no");
        start();
        assertTrue(server.output().contains("[WARNING] [TallaDex] assets/Bad.PNG skipped: names are lower-case letters,"
                + " digits, _ . - (up to 64)"), server.output()::toString);
        drawing("Ann", "assets");
        String get = GET.formatted("a.txt");
        // An id with no file gets no parts.
        assertEquals(0, parts(run(GET.formatted("nope"))).size());
        // The small file fits one slice; the first three asks each get it, the fourth gets nothing
        // and a warning.
        for (int i = 0; i < 3; i++) assertEquals(1, parts(run(get)).size());
        List<String> out = run(get);
        assertEquals(0, parts(out).size());
        assertTrue(out.contains("[WARNING] [TallaDex] Ann's Nova asks for a.txt again and again: it went 3 times, no more this visit"));
        Files.delete(data("assets/a.txt"));
        // With the folder now empty, the reload sends a clear with no set.
        assertTrue(run("nova reload").contains(to("Ann", "{'type':'assets','clear':true}")));
    }
}
