// Job 26: what the plug-in keeps in its folder is in force again after a stop and a start.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SavedStateIT extends OnPaper {

    // Job 26
    @Test
    void statsRewardsStateHologramsAndObjectsSurviveAStopAndAStart() throws Exception {
        // A daily reward is configured so the second start can show that the reward is not granted
        // twice in one day.
        start("rewards: {daily: ['nova notify %player% info 5 Daily']}");
        List<String> out = run(proof("Ann", drawing("Ann", "holograms", "flag"), 600, ""));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann] {\"type\":\"notify\"") && l.contains("Daily")), out::toString);
        // An event, a hologram and a saved object are made here so each can be looked for after
        // the restart.
        run("nova event all Koth live 600", "nova hologram create spawn world 0 70 0 &6Welcome",
                "nova object save flag home world 5 64 5 {\"text\":\"Home\"}");
        server.stop();
        // This second start is given no config lines.
        start();
        // The saved stats still count Ann for today, while nobody is online yet after the restart.
        assertTrue(run("nova stats").contains("[Nova] Players with Nova here — today: 1, last 7 days: 1, last 30 days: 1, online now: 0"));
        out = drawing("Ann", "holograms", "flag");
        // events true in the new hello shows that the Koth event outlasted the stop.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann] {\"type\":\"hello\"") && l.contains(",\"events\":true,")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith(to("Ann", "{'type':'holograms','clear':true,'set':[{'id':'spawn','x':0.0,'y':70.0,"))));
        assertTrue(out.contains(to("Ann", "{'type':'flag','clear':true,'set':[{'id':'home','text':'Home','x':5,'y':64,'z':5}]}")));
        // A second proof the same day brings no notify, so the daily reward record was kept too.
        out = run(proof("Ann", out, 600, ""));
        assertTrue(out.stream().noneMatch(l -> l.contains("notify")), out::toString);
    }

    @Test
    void objectsYmlSkipsABadEntryAndABrokenFileAtReloadKeepsWhatWasLoaded() throws IOException {
        // The second flag's id contains a space, which the id rule refuses, so only ok loads.
        write("objects.yml", "objects:\n- {type: flag, id: ok, text: kept}\n- {type: flag, id: 'bad id'}\n");
        start();
        assertTrue(server.output().contains("[WARNING] [TallaDex] objects.yml: flag bad id skipped: An id is letters,"
                + " digits and _ . : - (up to 32)"), server.output()::toString);
        assertTrue(drawing("Ann", "flag").contains(to("Ann", "{'type':'flag','clear':true,'set':[{'id':'ok','text':'kept'}]}")));
        // The unclosed flow list makes objects.yml unreadable YAML.
        write("objects.yml", "objects: [{type: flag\n");
        List<String> out = run("nova reload", "nova object list");
        // The reload warns first and keeps the objects it had.
        assertTrue(out.get(0).startsWith("[WARNING] [TallaDex] objects.yml has an error, kept what was shown: "), out::toString);
        assertTrue(out.contains("[Nova]   flag ok (saved)"), out::toString);
        // Ann gets nothing, because what she was shown stays in force.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to Ann]")), out::toString);
    }
}
