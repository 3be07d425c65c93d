// Job 4: a client's proof, signed with the tests' own key (OnPaper.KEY), checked by the plug-in as the Paper stand-in loads it.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import pro.talladex.plugin.api.NovaPlayerVerifiedEvent;

class VerificationIT extends OnPaper {

    // Job 4
    @Test
    void aGoodProofIsRewardedOnceADayAnnouncedShownAndRenewedAndABadOneShowsItsReason() throws Exception {
        start("rewards: {first-join: ['nova notify %player% info 5 First'], daily: ['nova notify %player% info 5 Daily']}");
        List<String> verified = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(NovaPlayerVerifiedEvent e) { verified.add(e.getPlayer().getName() + " " + e.getPerks()); }
        }, Bukkit.getPluginManager().getPlugin("TallaDex"));
        String card = "{'type':'notify','source':'server','title':'%s','text':'','kind':'info','seconds':5}";
        List<String> out = run(proof("Ann", nova("Ann"), 630, ",\"partner\":true,\"perks\":[\"Glow\"]"));
        assertTrue(out.containsAll(List.of(to("Ann", card.formatted("First")), to("Ann", card.formatted("Daily")))), out::toString);
        assertTrue(run("nova status Ann").contains("[Nova] Nova pass: checked (good for 10 min), partner server, perks glow"));
        server.clearOutput();
        server.tick(1200);   // the minute timer asks for a new proof of a pass that ends within 15 minutes
        assertEquals(List.of(to("Ann", "{'type':'want_proof'}")), server.output());
        // A new visit the same day: verified again, rewarded no more
        run("quit Ann");
        out = run(proof("Ann", nova("Ann"), 600, ""));
        assertTrue(out.stream().noneMatch(l -> l.contains("notify")), out::toString);
        assertEquals(List.of("Ann [glow]", "Ann []"), verified);
        run("quit Ann");
        run(proof("Ann", nova("Ann"), -400, ""));
        assertTrue(run("nova status Ann").contains("[Nova] Nova pass: refused (expired)"));
        assertEquals(2, verified.size());
    }
}
