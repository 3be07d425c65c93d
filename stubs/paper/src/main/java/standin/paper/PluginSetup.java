// Part of the Paper stand-in: what the server hands a plug-in's JavaPlugin while it makes it.
package standin.paper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's server, description, data folder, jar and logger. */
public record PluginSetup(StandinServer server, PluginDescriptionFile description, File dataFolder, File jar,
                          Logger logger) {

    private static PluginSetup pending;

    /** Offered by the server just before it makes the plug-in's main class. */
    static synchronized void offer(PluginSetup setup) { pending = setup; }

    /** Taken by the JavaPlugin constructor; only while the server loads that plug-in's main class. */
    public static synchronized PluginSetup take(Class<?> main) {
        PluginSetup s = pending;
        if (s == null || !main.getName().equals(s.description.getMain())) {
            throw new IllegalStateException(main.getName() + " is made only by the server, as the main class of a plug-in jar");
        }
        pending = null;
        return s;
    }

    /** A file of the plug-in's own jar, or null. */
    public InputStream resource(String name) throws IOException {
        try (JarFile j = new JarFile(jar)) {
            ZipEntry e = j.getEntry(name);
            if (e == null) return null;
            try (InputStream in = j.getInputStream(e)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }
}
