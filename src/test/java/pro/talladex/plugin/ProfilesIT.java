// Job 7: permission and when-condition profiles, rechecked every profiles-refresh seconds, with the
// plug-in as the Paper stand-in loads it.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProfilesIT extends OnPaper {

    // Job 7
    @Test
    void permissionAndConditionProfilesChangeAPlayersRulesAtTheNextRecheck() throws IOException {
        // vip applies by permission and crowd by a condition that turns true at two online. The
        // never profile has a condition that cannot hold, so zoom must not appear anywhere.
        start("profiles: {vip: {permission: talladex.vip, disable: {groups: [minimap]}},",
                "  crowd: {when: '%talladex_online% >= 2', set: {hud: busy}}, never: {when: '1 > 2', disable: {groups: [zoom]}}}",
                "profiles-refresh: 4");
        nova("Ann");
        String vip = "{'type':'rules','source':'server','off':{'groups':['minimap']}}";
        server.clearOutput();
        // The permission is granted at once, but the rules follow only at the next recheck. 80
        // ticks are 4 seconds, the profiles-refresh set above.
        server.line("perm Ann talladex.vip");
        server.tick(80);
        // Only the permission echo and the vip rules appear, because crowd is not met while Ann is
        // alone.
        assertEquals(List.of("Ann: talladex.vip = true", to("Ann", vip)), server.output());
        nova("Bob");
        server.tick(80);
        // With Bob online, crowd holds, and Ann's rules merge vip's off groups with crowd's set.
        assertTrue(server.output().contains(to("Ann", "{'type':'rules','source':'server','off':{'groups':['minimap']},'set':{'hud':'busy'}}")));
        assertTrue(run("nova status Ann").contains("[Nova] In profiles: vip, crowd"));
        // Bob leaving drops the count below 2, so the next recheck sends vip alone again.
        run("quit Bob");
        server.tick(80);
        assertTrue(server.output().contains(to("Ann", vip)));
    }
}
