/*
 * Stand-in of the PlaceholderAPI plug-in (its main class): it holds nothing itself; the expansions
 * registered while it runs are forgotten when it disables.
 */
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.EXPANSIONS.clear();
    }
}
