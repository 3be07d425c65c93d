/*
 * Holds one player's connection state: flags and values from the mod's handshake, what has been
 * sent to them, per-stream bookkeeping and four rate limiters. Most single fields are volatile and
 * most collections concurrent, so other threads see updates without locking; the two queues and
 * cooldownsDirty are plain ordered collections. Each take*Token method is a token bucket that
 * refills in proportion to elapsed time, so a caller checks it before sending and holds back when
 * it returns false. livePass and draws are the read-side checks for what this player may receive.
 */
package pro.talladex.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import pro.talladex.plugin.common.Pass;

/** Everything Nova Visuals knows about one player: what their mod said, what we sent, and what they get. */
final class Session {
    volatile boolean channel;
    volatile boolean nova;
    volatile String modVersion = "";
    volatile int protocol;
    volatile long helloAt;
    volatile String lastRules;
    /**
     * Starts as an empty list rather than null, so callers can iterate it before anything assigns
     * it.
     */
    volatile List<String> unknown = List.of();
    /** Local names we sent and have not removed. */
    final Set<String> sentNames = ConcurrentHashMap.newKeySet();
    volatile String world;
    volatile boolean watching;
    final Set<String> configWaypoints = ConcurrentHashMap.newKeySet();
    final Map<String, Set<String>> extraOff = new ConcurrentHashMap<>();
    final Map<String, String> eventMarkers = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered: putting an existing key again replaces its value but keeps its place, so
     * each key holds one entry in first-queued order.
     */
    final LinkedHashMap<String, JsonObject> markerQueue = new LinkedHashMap<>();
    /**
     * Both buckets start full, so a new session can send a first burst at once.
     */
    private double markerTokens = MARKER_BURST, cardTokens = CARD_BURST;
    private long markerAt = System.currentTimeMillis(), cardAt = System.currentTimeMillis();
    static final int MARKER_BURST = 14;
    static final long MARKER_REFILL_MS = 600;
    /** Token bucket for markers: holds MARKER_BURST, one more every MARKER_REFILL_MS. */
    boolean takeMarkerToken() {
        long now = System.currentTimeMillis();
        // Refill is fractional: 900 ms after the last call adds 900 / 600 = 1.5 tokens, so 0.2
        // left becomes 1.7, one is taken and 0.7 carries over; the cap keeps a long idle gap from
        // banking more than MARKER_BURST.
        markerTokens = Math.min(MARKER_BURST, markerTokens + (now - markerAt) / (double) MARKER_REFILL_MS);
        markerAt = now;
        if (markerTokens < 1) return false;
        markerTokens -= 1;
        return true;
    }
    static final int CARD_BURST = 5;
    static final long CARD_REFILL_MS = 1100;
    /** Token bucket for cards: holds CARD_BURST, one more every CARD_REFILL_MS. */
    boolean takeCardToken() {
        long now = System.currentTimeMillis();
        cardTokens = Math.min(CARD_BURST, cardTokens + (now - cardAt) / (double) CARD_REFILL_MS);
        cardAt = now;
        if (cardTokens < 1) return false;
        cardTokens -= 1;
        return true;
    }
    final LinkedHashMap<String, JsonObject> cardQueue = new LinkedHashMap<>();
    volatile String nonce;
    volatile Pass pass;
    volatile long passAskedAt;
    volatile String passError;
    /** Which kinds the mod lets us draw. */
    volatile Set<String> accepts = Set.of();
    final Map<UUID, String> nametags = new ConcurrentHashMap<>();
    final Map<String, String> holograms = new ConcurrentHashMap<>();
    volatile String hologramWorld;
    final Map<String, Cooldowns.Cd> cooldowns = new ConcurrentHashMap<>();
    final Set<String> cooldownsDirty = new LinkedHashSet<>();
    private double cooldownTokens = COOLDOWN_BURST;
    private long cooldownAt = System.currentTimeMillis();
    static final int COOLDOWN_BURST = 8;
    static final long COOLDOWN_REFILL_MS = 300;
    /** Teammates we sent, by UUID -> the entry as sent. */
    final Map<UUID, String> teammates = new ConcurrentHashMap<>();
    final Map<String, Map<String, String>> objects = new ConcurrentHashMap<>();
    final Map<String, JsonElement> extraSet = new ConcurrentHashMap<>();
    final Map<String, Asked> pending = new ConcurrentHashMap<>();
    static final class Asked {
        final CompletableFuture<JsonObject> future = new CompletableFuture<>();
        final JsonArray parts = new JsonArray();
        int bytes;
    }
    /** The mod's {@code hello} as it sent it. */
    volatile JsonObject hello;
    volatile List<String> profiles = List.of();
    volatile String pluginLatest;
    /** Token bucket for raw packets: holds RAW_BURST, one more every RAW_REFILL_MS. */
    private double rawTokens = RAW_BURST;
    private long rawAt = System.currentTimeMillis();
    static final int RAW_BURST = 20;
    static final long RAW_REFILL_MS = 200;
    /**
     * Synchronized so two threads cannot both read the same last token and both spend it.
     */
    synchronized boolean takeRawToken() {
        long now = System.currentTimeMillis();
        rawTokens = Math.min(RAW_BURST, rawTokens + (now - rawAt) / (double) RAW_REFILL_MS);
        rawAt = now;
        if (rawTokens < 1) return false;
        rawTokens -= 1;
        return true;
    }
    /** Whether this stream is ours: kind negotiated and a channel to send it over. */
    boolean draws(String type) {
        // While accepts is still empty, every type is refused even when the channel is up.
        return channel && accepts.contains(type);
    }
    /** token bucket: holds COOLDOWN_BURST, one more every COOLDOWN_REFILL_MS */
    boolean takeCooldownToken() {
        long now = System.currentTimeMillis();
        cooldownTokens = Math.min(COOLDOWN_BURST, cooldownTokens + (now - cooldownAt) / (double) COOLDOWN_REFILL_MS);
        cooldownAt = now;
        if (cooldownTokens < 1) return false;
        cooldownTokens -= 1;
        return true;
    }
    /** The pass while it is no more than 5 minutes past its expiry, else null. */
    Pass livePass() {
        Pass p = pass;
        // expiresAt is compared in seconds: with expiresAt 1000 the pass is returned up to second
        // 1300 and null from 1301.
        return p != null && System.currentTimeMillis() / 1000 <= p.expiresAt + Pass.SKEW_SECONDS ? p : null;
    }
}
