// Part of the Paper stand-in: prints a plug-in's log records as "[LEVEL] [Name] message".
package standin.paper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A JUL handler that writes to the server's output. */
final class LogLines extends Handler {

    private final StandinServer server;
    private final String prefix;
    private final SimpleFormatter format = new SimpleFormatter();

    private LogLines(StandinServer server, String name) {
        this.server = server;
        this.prefix = name == null ? "" : "[" + name + "] ";
    }

    /** A fresh logger whose records go to the server's output under the plug-in's name (none for the server). */
    static Logger logger(StandinServer server, String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new LogLines(server, name));
        return l;
    }

    /** The console program: the records of every other logger (the root's) are printed the same way. */
    static void root(StandinServer server) {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new LogLines(server, null));
    }

    @Override
    public void publish(LogRecord r) {
        String text = "[" + r.getLevel().getName() + "] " + prefix + format.formatMessage(r);
        if (r.getThrown() != null) {
            StringWriter w = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(w));
            text += "\n" + w.toString().stripTrailing();
        }
        server.print(text);
    }

    @Override public void flush() {}

    @Override public void close() {}
}
