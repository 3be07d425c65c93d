/*
 * Stand-in of PlaceholderAPI's expansion type: the members an expansion overrides, and register().
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered over a reload of PlaceholderAPI. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code %identifier_params%} for the player, or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
