// Job 16: /nova hologram, holograms.yml, and the holograms other plug-ins put through the API.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import pro.talladex.plugin.api.TallaDexAPI;

/**
 * Tests /nova hologram, the saved file and the API, checking the holograms messages sent to
 * players.
 */
class HologramsIT extends OnPaper {

    /** The hologram entry as sent, with its lines' JSON and whatever follows the three options. */
    static String holo(String id, String xyz, String lines, String options) {
        // id, the place fields, the lines, then the options string as given.
        return "{'id':'" + id + "'," + xyz + ",'lines':[" + lines + "]," + options + "}";
    }

    static String line(String text, String color) {
        // A null colour leaves the colour field out.
        return "{'text':'','extra':[{'text':'" + text + "'" + (color == null ? "" : ",'color':'" + color + "'") + "}]}";
    }

    /**
     * The three options every hologram sends when none are changed.
     */
    static final String PLAIN = "'through_walls':false,'shadow':true,'background':false";

    @Test
    void theCommandsEditHologramsThatReachTheClientAndStayInHologramsYml() throws IOException {
        start();
        nova("Ann");
        String at = "'x':0.0,'y':70.0,'z':0.0";
        // &6 makes the first line gold.
        List<String> out = run("nova hologram create spawn world 0 70 0 &6Welcome");
        assertTrue(out.contains("[Nova] Hologram spawn made at world 0 70 0. More lines: /nova hologram addline spawn"
                + " <line>. Nova players online who draw holograms: 1."), out::toString);
        assertTrue(out.contains(to("Ann", "{'type':'holograms','set':[" + holo("spawn", at, line("Welcome", "gold"), PLAIN) + "]}")));
        // setline 2 replaces the line addline made, so the hologram holds Welcome and third.
        out = run("nova hologram addline spawn &7second", "nova hologram setline spawn 2 third");
        assertTrue(out.contains(to("Ann", "{'type':'holograms','set':[" + holo("spawn", at,
                line("Welcome", "gold") + "," + line("third", null), PLAIN) + "]}")), out::toString);
        assertEquals(List.of("[Nova] The lines of spawn are 1 to 2"), run("nova hologram removeline spawn 3"));
        assertEquals(List.of("[Nova] No hologram nope. /nova hologram list"), run("nova hologram delete nope"));
        // Moving the hologram to world_nether takes it down for Ann, who stands in world.
        out = run("nova hologram removeline spawn 1", "nova hologram move spawn world_nether 5 64 5",
                "nova hologram option spawn shadow false", "nova hologram option spawn scale 1.5");
        assertTrue(out.contains(to("Ann", "{'type':'holograms','remove':['spawn']}")), out::toString);
        assertEquals(List.of("[Nova] shadow is true or false"), run("nova hologram option spawn shadow maybe"));
        // world is one of the fields the hologram sets itself, so it cannot be an option.
        assertEquals(List.of("[Nova] A field is letters, digits, _ and - (up to 32), and not one the hologram sets itself"),
                run("nova hologram option spawn world world"));
        // Tab completion offers the names of existing holograms.
        assertEquals(List.of("[tab] spawn"), run("tab nova hologram setline "));
        out = run("tp Ann world_nether 0 64 0");
        // Entering world_nether Ann is sent a clear, then the hologram as it now stands: line
        // third, shadow off and scale after the three options.
        assertTrue(out.contains(to("Ann", "{'type':'holograms','clear':true,'set':[" + holo("spawn", "'x':5.0,'y':64.0,'z':5.0",
                line("third", null), "'through_walls':false,'shadow':false,'background':false,'scale':1.5") + "]}")), out::toString);
        assertTrue(run("nova status").contains("[Nova] Drawn by Nova: lines above names none from config.yml;"
                + " 1 hologram in holograms.yml; 0 teams"));

        // Starting again in the same folder shows the hologram was kept in holograms.yml.
        server.stop();
        start();
        assertEquals(List.of("[Nova] Holograms (1):", "[Nova] spawn · world_nether 5 64 5 · 1 line · 1: third"),
                run("nova hologram list"));
        // Deleting leaves an empty list with its hint.
        assertEquals(List.of("[Nova] Done.", "[Nova] No holograms. /nova hologram create <name> <first line>"),
                run("nova hologram delete spawn", "nova hologram list"));
    }

    @Test
    void hologramsFromTheApiGoToEveryoneOrToOneViewerUntilTheyQuit() throws IOException {
        start();
        nova("Ann", "Bob");
        // Both API holograms stand at this place in world.
        Location at = new Location(Bukkit.getWorld("world"), 1, 70, 1);
        String xyz = "'x':1.0,'y':70.0,'z':1.0";
        // The calls are made as another plug-in would make them.
        List<String> out = sent(() -> {
            // &a makes Top green; the extra scale option follows the three default ones.
            assertTrue(TallaDexAPI.hologram("board", at, List.of("&aTop"), Map.of("scale", 2)));
            // A hologram for one viewer only: Ann.
            assertTrue(TallaDexAPI.hologram(Bukkit.getPlayerExact("Ann"), "mine", at, List.of("Only you")));
        });
        String board = holo("board", xyz, line("Top", "green"), PLAIN + ",'scale':2");
        assertTrue(out.contains(to("Bob", "{'type':'holograms','set':[" + board + "]}")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann]") && l.contains("\"id\":\"mine\"")), out::toString);
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to Bob]") && l.contains("\"id\":\"mine\"")), out::toString);
        // Plugin holograms are counted apart from the ones in holograms.yml.
        assertTrue(run("nova status").stream().anyMatch(l -> l.contains("0 holograms in holograms.yml, 2 from plugins")));

        // Ann's own hologram goes when she quits, leaving only board.
        run("quit Ann");
        assertTrue(run("nova status").stream().anyMatch(l -> l.contains("0 holograms in holograms.yml, 1 from plugins")));
        // Removing through the API returns true and tells Bob.
        assertTrue(sent(() -> assertTrue(TallaDexAPI.removeHologram("board")))
                .contains(to("Bob", "{'type':'holograms','remove':['board']}")));
        // An id with a space and ! is refused: the call returns false.
        assertFalse(TallaDexAPI.hologram("bad id!", at, List.of("x")));
    }
}
