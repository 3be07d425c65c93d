/*
 * Limits how often each key may act within a fixed window. The key is either a player UUID or a
 * string made of the UUID and a category. A new window starts the first time a key is seen, or
 * once more than windowMs has passed since its start, and the counter then starts over. Each key's
 * counter sits in a two-slot array that is locked while it is updated.
 */
package pro.talladex.plugin.common;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rate limiting as a per-key fixed window.
 *
 * <p>Thread-safe: {@link #check} may be called concurrently.
 *
 * <p>A check returns 0 when the frame is within budget, 1 for the first frame over budget in
 * the window, and 2 for every later frame over budget in the window.
 */
public final class RateGate {

    private final int max;
    private final long windowMs;
    /**
     * Maps each key to an array holding the window start in milliseconds and the frame count.
     */
    private final ConcurrentHashMap<Object, long[]> windows = new ConcurrentHashMap<>();

    /**
     * @param max      maximum frames allowed per window
     * @param windowMs window length in milliseconds
     */
    public RateGate(int max, long windowMs) {
        this.max = max;
        this.windowMs = windowMs;
    }

    /**
     * Records one frame from {@code player} and returns its verdict.
     *
     * @param player the uuid of the sending player
     * @param nowMs  the current time in milliseconds
     */
    public int check(UUID player, long nowMs) {
        return checkKey(player, nowMs);
    }

    /**
     * Records one frame of a category from {@code player} and returns its verdict. Each
     * category keeps its own window.
     */
    public int check(UUID player, String category, long nowMs) {
        return checkKey(player + "|" + category, nowMs);
    }

    private int checkKey(Object key, long nowMs) {
        // Prune expired windows once the map grows large.
        if (windows.size() > 4096) {
            // Above 4096 keys, every window that has already expired is removed on the next check.
            windows.values().removeIf(w -> nowMs - w[0] > windowMs);
        }
        long[] w = windows.computeIfAbsent(key, k -> new long[]{nowMs, 0});
        synchronized (w) {
            // A window resets only when strictly more than windowMs has passed since it started.
            if (nowMs - w[0] > windowMs) {
                w[0] = nowMs;
                w[1] = 0;
            }
            w[1]++;
            // With max 3, the first three frames give 0, the fourth gives 1 and every later frame
            // gives 2 until the window resets.
            return w[1] <= max ? 0 : w[1] == max + 1 ? 1 : 2;
        }
    }

    /** Drops the window of a player who has left. */
    public void forget(UUID player) {
        windows.remove(player);
    }
}
