// Job 23: the plug-in's placeholders through the PlaceholderAPI stand-in, and placeholders filled in
// nametag lines, profile conditions, answers and placeholder teams.
package pro.talladex.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test in this class starts the plug-in itself through the OnPaper base, and the class holds
 * no state of its own.
 */
class PlaceholdersIT extends OnPaper {

    @Test
    void thePlaceholdersAnswerBeforeAndAfterHelloAndFillTagsProfilesAnswersAndTeams() throws Exception {
        // Each of the four config parts uses the plug-in's placeholders: a nametag line of five
        // fields split by |, a profile condition, an answer text and the key for placeholder
        // teams.
        start("nametags: {lines: ['%talladex_has_nova%|%talladex_version%|%talladex_verified%|%talladex_badge%|%talladex_online%']}",
                "profiles: {proven: {when: '%talladex_verified% == true', disable: {groups: [zoom]}}}",
                "nova-messages: {answers: {ask: {text: '%talladex_has_nova% of %talladex_online%'}}}",
                "teams: {placeholder: '%talladex_has_nova%'}");
        // The start log names four placeholders and leaves out %talladex_badge%. The fourth field
        // of every expected tag below is empty.
        assertTrue(server.output().contains("[INFO] [TallaDex] PlaceholderAPI found: %talladex_verified%,"
                + " %talladex_has_nova%, %talladex_version%, %talladex_online%"), server.output()::toString);
        drawing("Ann", "nametags", "ask");
        List<String> out = run("join Bob", "register Bob talladex:api", "nova team list");
        // Before Bob's hello, his tag reads false, an empty version, false, an empty badge and 1.
        // The online count is 1 here and 2 after Bob's hello, so it follows Nova sessions rather
        // than joins.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann]") && l.contains("{\"text\":\"false||false||1\"}")), out::toString);
        // No placeholder team forms while Bob's placeholder still answers false.
        assertTrue(out.contains("[Nova] By %talladex_has_nova% (config.yml teams.placeholder): 0 teams of 2 to 32 players online"));
        // The proof is built from the lines just printed, with a pass that lasts 3600 seconds.
        String proof = proof("Bob", out, 3600, "");
        // Bob's hello claims version 1.3.9 and listens for nametags and ask instead of holograms.
        // His tag then shows his own version, and the ask answer can reach him.
        out = new ArrayList<>(run("client Bob " + HELLO.replace("1.4.0", "1.3.9").replace("holograms", "nametags\",\"ask")));
        out.addAll(run(proof, "client Bob {\"type\":\"ask\",\"request\":\"q1\"}"));
        // 60 ticks are 3 seconds at 20 ticks a second, which covers one 2-second read plus the
        // late grouping.
        server.tick(60);   // placeholder teams are read every 2 seconds, and grouped one read late
        out.addAll(run("nova team list"));
        // Bob's tag says verified because his proof ran. Ann sent no proof, so hers stays false.
        // Both tags count 2 online.
        for (String tag : List.of("true|1.4.0|false||2", "true|1.3.9|true||2")) {   // Ann's own, Bob's with his pass
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Ann]") && l.contains("{\"text\":\"" + tag + "\"}")), out::toString);
        }
        // Bob now meets the profile condition, so zoom is switched off for him.
        assertTrue(out.contains(to("Bob", "{'type':'rules','source':'server','off':{'groups':['zoom']}}")), out::toString);
        // The answer fills both placeholders for Bob and carries his request id q1 back as
        // reply_to.
        assertTrue(out.contains(to("Bob", "{'type':'ask','text':'true of 2','reply_to':'q1'}")), out::toString);
        assertTrue(out.contains("[Nova] By %talladex_has_nova% (config.yml teams.placeholder): 1 team of 2 to 32 players online"), out::toString);
    }
}
