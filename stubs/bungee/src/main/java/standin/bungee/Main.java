// Stand-in of the BungeeCord proxy's start: the console program around StandinProxy.
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Runs the proxy in the working folder: the jars named on the command line are copied into
 * {@code plugins/}, the plug-ins there are loaded and enabled, the scheduler's clock follows
 * the wall clock, and each line read from standard input is handled until {@code stop}.
 */
public final class Main {

    public static void main(String[] args) throws IOException, InterruptedException {
        File folder = new File("").getAbsoluteFile();
        Path plugins = folder.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        for (String jar : args) {
            Path from = Path.of(jar);
            Files.copy(from, plugins.resolve(from.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        StandinProxy proxy = new StandinProxy(folder, System.out);
        proxy.start();
        Thread clock = new Thread(() -> {
            try {
                while (!proxy.stopped()) {
                    Thread.sleep(1000);
                    proxy.advance(1, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The program is ending.
            }
        }, "clock");
        clock.setDaemon(true);
        clock.start();
        System.out.println("Console: any proxy command (novaproxy status), tab <command line>,"
                + " join <name> <server>, register <name> <channel>..., switch <name> <server>,"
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
        clock.interrupt();
    }
}
