// Stand-in of the Velocity proxy: a plug-in's slf4j logger for a proxy run inside a test. Each line
// goes to slf4j-simple as usual and, as "[LEVEL] text", into the proxy's captured output.
package standin.velocity;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

final class CapturingLogger extends LegacyAbstractLogger {
    private final Logger real;
    private final Consumer<String> out;

    CapturingLogger(Logger real, Consumer<String> out) {
        this.real = real;
        this.out = out;
        this.name = real.getName();
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String message,
                                               Object[] args, Throwable thrown) {
        String text = MessageFormatter.basicArrayFormat(message, args);
        real.atLevel(level).setCause(thrown).log(text);
        out.accept("[" + level + "] " + text + (thrown == null ? "" : " (" + thrown + ")"));
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override public boolean isTraceEnabled() { return real.isTraceEnabled(); }
    @Override public boolean isDebugEnabled() { return real.isDebugEnabled(); }
    @Override public boolean isInfoEnabled() { return real.isInfoEnabled(); }
    @Override public boolean isWarnEnabled() { return real.isWarnEnabled(); }
    @Override public boolean isErrorEnabled() { return real.isErrorEnabled(); }
}
