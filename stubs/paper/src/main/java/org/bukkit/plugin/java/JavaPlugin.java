// Stand-in of Bukkit's JavaPlugin: the base of a plug-in's main class, with its data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.paper.PluginSetup;

/**
 * A plug-in's main class. Only the stand-in server makes one, while it loads the plug-in's jar;
 * until the plug-in sets other executors, its commands come to {@link #onCommand}.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor {

    private final PluginSetup setup;
    private FileConfiguration config;

    protected JavaPlugin() {
        setup = PluginSetup.take(getClass());
    }

    @Override public String getName() { return setup.description().getName(); }

    @Override public PluginDescriptionFile getDescription() { return setup.description(); }

    /** plugins/&lt;name&gt;/ */
    public File getDataFolder() { return setup.dataFolder(); }

    @Override public Logger getLogger() { return setup.logger(); }

    public Server getServer() { return setup.server(); }

    @Override public boolean isEnabled() { return setup.server().plugins().isEnabled(this); }

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return setup.server().command(this, name);
    }

    /** config.yml of the data folder, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml of the data folder again. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File f = new File(getDataFolder(), "config.yml");
        if (f.exists()) return;
        try (InputStream in = setup.resource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + setup.jar());
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml to " + f + ": " + e);
        }
    }
}
