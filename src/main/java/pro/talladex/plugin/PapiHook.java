/*
 * A PlaceholderAPI expansion with the identifier talladex that answers each request from the
 * plugin's player and session state.
 */
package pro.talladex.plugin;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Consumers use
 *   %talladex_verified%         true/false
 *   %talladex_has_nova%         true/false
 *   %talladex_version%          the mod's version, or empty
 *   %talladex_badge%            always empty
 *   %talladex_online%           how many players have the mod
 */
final class PapiHook extends PlaceholderExpansion {

    private final TallaDexPlugin plugin;

    PapiHook(TallaDexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "talladex"; }
    @Override public String getAuthor() { return "Sample Team"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Handled before the player lookup because it needs no player, so it also answers for
        // offline or null players.
        if ("online".equalsIgnoreCase(params)) return String.valueOf(plugin.novaPlayers().size());
        // An offline player has no Player, so verified and has_nova give false and version gives
        // an empty string.
        final Player p = offline == null ? null : offline.getPlayer();
        final boolean nova = p != null && plugin.hasNova(p);
        // Lowercased with Locale.ROOT, so "VERSION" matches under any default locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "verified" -> p != null && plugin.isVerified(p) ? "true" : "false";
            case "has_nova" -> nova ? "true" : "false";
            case "version" -> {
                final Session s = plugin.session(p);
                yield nova && s != null ? s.modVersion : "";
            }
            // kept so %talladex_badge% resolves to nothing instead of staying as it is
            case "badge" -> "";
            // null tells PlaceholderAPI that the placeholder is unknown.
            default -> null;
        };
    }
}
