// Part of the Paper stand-in: the console program (java -jar paper-standin-all.jar <plug-in jars>).
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the server in the current folder with the plug-in jars named on the command line, runs
 * its main thread at 20 ticks a second and hands it each line read from stdin. At the end of the
 * input the server stops two seconds after the last line.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws IOException {
        List<File> jars = new ArrayList<>();
        for (String a : args) {
            File f = new File(a);
            if (!f.isFile()) {
                System.err.println("No plug-in jar " + a);
                System.exit(2);
            }
            jars.add(f);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandinServer s = StandinServer.start(new File("."), jars, out::println, false, true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) s.type(l);
                Thread.sleep(2000);
            } catch (IOException | InterruptedException e) {
                // the input is gone: stop as at its end
            }
            s.type("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!s.stopped()) {
            s.consoleTick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime();   // far behind: do not try to catch up
            }
        }
        s.stop();
        System.exit(0);
    }
}
