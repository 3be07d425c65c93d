// The proxy jobs on Velocity: NovaVelocity as the Velocity stand-in loads it from the packaged jar.
package pro.talladex.plugin.velocity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pro.talladex.plugin.common.ProxyJobs;
import standin.velocity.VelocityProxy;

class VelocityProxyIT extends ProxyJobs {
    VelocityProxy proxy;

    @Override
    protected List<String> start() throws IOException {
        proxy = VelocityProxy.start(dir, JAR);
        return List.copyOf(proxy.output());
    }

    /** What the console lines print, after what came before is dropped. */
    @Override
    protected List<String> run(String... lines) {
        proxy.output().clear();
        for (String l : lines) proxy.line(l);
        return List.copyOf(proxy.output());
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
        return dir.resolve("plugins/talladex").resolve(file);
    }
}
