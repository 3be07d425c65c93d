/*
 * Immutable options value: every setter returns a new instance with one field changed, so the
 * shared DEFAULTS can be handed out and chained from freely. The defaults are a 5-second refresh,
 * a time to live of 0, no permission, no condition and no saving.
 */
package pro.talladex.plugin.api;

import java.time.Duration;

public final class NovaObjectOptions {
    private static final NovaObjectOptions DEFAULTS = new NovaObjectOptions(5, 0, null, null, false);

    private final int refresh;
    private final long ttlSeconds;
    private final String permission;
    private final String when;
    private final boolean save;

    private NovaObjectOptions(int refresh, long ttlSeconds, String permission, String when, boolean save) {
        this.refresh = refresh;
        this.ttlSeconds = ttlSeconds;
        this.permission = permission;
        this.when = when;
        this.save = save;
    }

    public static NovaObjectOptions defaults() {
        return DEFAULTS;
    }

    /** Refresh period in seconds. */
    public NovaObjectOptions refresh(int seconds) {
        // The period is stored as given, with no range check.
        return new NovaObjectOptions(seconds, ttlSeconds, permission, when, save);
    }

    public NovaObjectOptions ttl(Duration time) {
        // A null or negative duration gives 0, the value the defaults use, and toSeconds drops
        // fractions of a second.
        return new NovaObjectOptions(refresh, time == null ? 0 : Math.max(0, time.toSeconds()), permission, when, save);
    }

    public NovaObjectOptions permission(String permission) {
        return new NovaObjectOptions(refresh, ttlSeconds, permission, when, save);
    }

    /** Condition under which the object is shown. */
    public NovaObjectOptions when(String condition) {
        return new NovaObjectOptions(refresh, ttlSeconds, permission, condition, save);
    }

    public NovaObjectOptions save(boolean save) {
        return new NovaObjectOptions(refresh, ttlSeconds, permission, when, save);
    }

    public int refresh() { return refresh; }
    public long ttlSeconds() { return ttlSeconds; }
    public String permission() { return permission; }
    public String when() { return when; }
    public boolean save() { return save; }
}
