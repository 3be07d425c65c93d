// The proxy jobs on BungeeCord: NovaBungee as the stand-in proxy loads it from the packaged jar.
package pro.talladex.plugin.bungee;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;

import pro.talladex.plugin.common.ProxyJobs;
import standin.bungee.StandinProxy;

/** Tagged: the build runs these without the plug-in's classes on the class path (see plugin/pom.xml). */
@Tag("bungee")
class BungeeProxyIT extends ProxyJobs {
    StandinProxy proxy;

    @Override
    protected List<String> start() throws IOException {
        Files.copy(JAR, Files.createDirectories(dir.resolve("plugins")).resolve("TallaDex.jar"));
        proxy = new StandinProxy(dir.toFile(), null);
        return proxy.start();
    }

    /** What the console lines print, without the API's notes on slow listeners (timing, not jobs). */
    @Override
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(proxy.line(l));
        out.removeIf(l -> l.matches("\\[WARNING] (Plugin listener|Event) .* took \\d+ms .*"));
        return out;
    }

    @Override
    protected void advance(long seconds) {
        proxy.advance(seconds, TimeUnit.SECONDS);
    }

    @Override
    protected void stop() {
        if (proxy != null) proxy.stop();
    }

    @Override
    protected Path data(String file) {
        return dir.resolve("plugins/TallaDex").resolve(file);
    }
}
