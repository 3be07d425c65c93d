/*
 * Verifies a signed proof that a player runs the client mod and turns it into a Pass value. keys
 * builds the Ed25519 public keys. check takes those keys with the raw payload, its base64
 * signature, the connecting player's uuid and name, the nonce this server sent in its hello, and
 * the current time in seconds. It refuses in a fixed order (size, missing nonce, signature, JSON
 * shape, version, identity, session nonce, then time), so the Result error names the first step
 * that failed. The str, num and bool helpers read payload fields without ever throwing, falling
 * back to an empty string, a default or false.
 */
package pro.talladex.plugin.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The TallaDex proof pass: a signed note that a stated identity runs the Nova
 * client, and the check that reads one.
 */
public final class Pass {

    /** The built-in Ed25519 verification keys, X.509 encoded. */
    public static final List<String> NOVA_KEYS = List.of(
        "MCowBQYDK2VwAyEA+8onVnWAbpvdgIfQRuOZMVTj1ghQzA5ZZdEi6LY1HIk=",
        "MCowBQYDK2VwAyEAmnbRDZJOS5zzVYdMezztf/zwtItlBcnUk9CPgSOpEQE="
    );

    /**
     * Prepended to the payload before verifying, so a signature counts only if it was made over
     * this prefix and the payload together.
     */
    public static final String PREFIX = "nova-proof|1|";
    /** Clock skew allowed around issue and expiry times, in seconds. */
    public static final long SKEW_SECONDS = 300;

    /**
     * A nonce from Messages.newNonce is 22 characters long and fits this range.
     */
    private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{16,64}");
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,64}");

    public final UUID uuid;
    public final String name;
    public final String srv;
    public final long issuedAt;
    public final long expiresAt;
    public final boolean partner;
    /**
     * Always unmodifiable, in payload order, lowercased, and empty unless partner is set.
     */
    public final Set<String> perks;
    /** The signed uuid did not match the connecting player; the pass was accepted
     * because its name matches the player's name and offline uuid. */
    public final boolean byName;

    private Pass(UUID uuid, String name, String srv, long iat, long exp, boolean partner,
                 Set<String> perks, boolean byName) {
        this.byName = byName;
        this.uuid = uuid; this.name = name; this.srv = srv;
        this.issuedAt = iat; this.expiresAt = exp; this.partner = partner;
        this.perks = perks;
    }

    /**
     * Build the verification keys: the built-in ones and, when set, the system property
     * {@code talladex.extraKey}. A key that is not a valid Ed25519 X.509 key is skipped.
     */
    public static List<PublicKey> keys() {
        // The built-in keys come first, so an extra key from the system property is tried last
        // during verification.
        List<String> all = new ArrayList<>(NOVA_KEYS);
        String extra = System.getProperty("talladex.extraKey");
        if (extra != null && !extra.isBlank()) all.add(extra.trim());
        List<PublicKey> out = new ArrayList<>();
        for (String k : all) {
            try {
                out.add(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(k))));
            } catch (Exception ignored) {
                // one unusable key must not cost the working ones
            }
        }
        return out;
    }

    public record Result(Pass pass, String error) {
        /**
         * Exactly one of pass and error is non-null.
         */
        static Result no(String why) { return new Result(null, why); }
    }

    /**
     * Check a pass against the connecting player and the nonce this server sent.
     * Returns the parsed pass, or the reason it was refused.
     */
    public static Result check(String payload, String signature, UUID player, String sentNonce,
                               long now, List<PublicKey> keys) {
        return check(payload, signature, player, null, sentNonce, now, keys);
    }

    /**
     * As {@link #check(String, String, UUID, String, long, List)}, but a pass whose uuid
     * differs is still accepted when its name matches the player's name and the player's
     * uuid is the offline uuid for that name; {@link Pass#byName} is then set.
     */
    public static Result check(String payload, String signature, UUID player, String playerName,
                               String sentNonce, long now, List<PublicKey> keys) {
        // Oversized input is refused before any decoding or signature work is done.
        if (payload == null || signature == null
            || payload.length() > 12_000 || signature.length() > 200) return Result.no("size");
        // Without the nonce from this server's hello, no pass can be tied to the session, so the
        // check stops here.
        if (sentNonce == null) return Result.no("no hello number");

        byte[] sig;
        try { sig = Base64.getDecoder().decode(signature.trim()); }
        catch (IllegalArgumentException e) { return Result.no("signature is not base64"); }

        byte[] data = (PREFIX + payload).getBytes(StandardCharsets.UTF_8);
        boolean good = false;
        // Any one key that verifies is enough, and a key that throws counts as not matching. The
        // signature is checked before the payload is parsed, so unsigned text is never read as
        // JSON.
        for (PublicKey k : keys) try {
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(k);
            v.update(data);
            if (v.verify(sig)) { good = true; break; }
        } catch (Exception ignored) { }
        if (!good) return Result.no("signature does not check");

        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(payload);
            if (!e.isJsonObject()) return Result.no("not an object");
            o = e.getAsJsonObject();
        } catch (Exception e) { return Result.no("not JSON"); }

        // A missing or non-numeric v reads as 0, which is refused like any other unknown version.
        if (num(o, "v", 0) != 1) return Result.no("unknown version");

        UUID u;
        // A missing, non-string or over-40-character u reads as empty, which UUID.fromString
        // rejects.
        try { u = UUID.fromString(str(o, "u", 40)); } catch (Exception e) { return Result.no("no uuid"); }
        String passName = str(o, "n", 16);
        boolean byName = false;
        // A mismatched uuid passes only when the pass name equals the player's name ignoring case
        // and the player's uuid is offlineUuid of that name. A null playerName, as the shorter
        // check passes, always refuses a mismatch.
        if (!u.equals(player)) {
            // Only the player's own name, with the player's offline uuid, can stand in
            // for a uuid that does not match.
            if (playerName == null || passName.isEmpty()
                || !passName.equalsIgnoreCase(playerName) || !player.equals(offlineUuid(playerName))) {
                return Result.no("another player's pass");
            }
            byName = true;
        }
        String n = str(o, "nonce", 80);
        // The nonce must both match the pattern and equal the one this server sent; a value over
        // 80 characters reads as empty and fails the pattern.
        if (!NONCE.matcher(n).matches() || !n.equals(sentNonce)) return Result.no("not for this session");

        long iat = num(o, "iat", 0), exp = num(o, "exp", 0);
        // Both limits allow SKEW_SECONDS of drift: with exp 1000, now 1300 still passes and 1301
        // is expired. A missing or zero exp is refused outright, while a missing iat reads as 0
        // and passes.
        if (exp <= 0 || now > exp + SKEW_SECONDS) return Result.no("expired");
        if (iat > now + SKEW_SECONDS) return Result.no("issued in the future");

        boolean partner = bool(o, "partner");
        Set<String> perks = new LinkedHashSet<>();
        JsonElement pe = o.get("perks");
        // Perks are read only for partner passes. Each is lowercased and kept if it matches ID,
        // duplicates collapse, and reading stops once 32 distinct perks are held.
        if (partner && pe != null && pe.isJsonArray()) for (JsonElement x : pe.getAsJsonArray()) {
            if (perks.size() >= 32) break;
            if (x != null && x.isJsonPrimitive()) { String s = x.getAsString().toLowerCase(Locale.ROOT); if (ID.matcher(s).matches()) perks.add(s); }
        }

        // srv is optional: when absent or over 64 characters, it becomes the empty string.
        return new Result(new Pass(u, passName, str(o, "srv", 64), iat, exp, partner,
            Collections.unmodifiableSet(perks), byName), null);
    }

    /** The offline-mode uuid for a name. */
    public static UUID offlineUuid(String name) {
        // The name-based version 3 uuid of "OfflinePlayer:" plus the name, which is the uuid
        // offline-mode servers assign. It is case sensitive, so the exact player name must be
        // passed.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String k, int max) {
        try {
            JsonElement e = o.get(k);
            if (e == null || !e.isJsonPrimitive()) return "";
            String s = e.getAsString();
            // Over-long values count as absent rather than being truncated.
            return s.length() > max ? "" : s;
        } catch (Exception x) { return ""; }
    }
    private static long num(JsonObject o, String k, long d) {
        try {
            JsonElement e = o.get(k);
            // Non-numeric values, including numbers written as strings, give the default d.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : d;
        } catch (Exception x) { return d; }
    }
    private static boolean bool(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        } catch (Exception x) { return false; }
    }
}
