// Stand-in of the Velocity proxy: the console program. Started in the proxy's folder with the
// plug-in jar, it keeps the plug-in's files in plugins/<id>/ there and reads console lines.
package standin.velocity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !Files.isRegularFile(Path.of(args[0]))) {
            System.err.println("Usage: java -jar velocity-standin-all.jar <plug-in jar>");
            System.exit(2);
        }
        // The log shares standard output with the rest, one line each, without thread names.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Velocity tasks");
            t.setDaemon(true);
            return t;
        });
        VelocityProxy proxy = VelocityProxy.console(Path.of(""), Path.of(args[0]),
                line -> { synchronized (System.out) { System.out.println(line); } }, timer);
        System.out.println("Console: any proxy command (novaproxy status), tab <command line>,"
                + " join <name> <server>, register <name> <channel>, switch <name> <server>,"
                + " quit <name>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!proxy.stopped() && (line = in.readLine()) != null) {
            try {
                proxy.line(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        proxy.stop();
    }
}
