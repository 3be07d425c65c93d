// Stand-in of Bukkit's PluginDescriptionFile: a plug-in's name, version and main class from its plugin.yml.
package org.bukkit.plugin;

/** What a plug-in's plugin.yml says of it. */
public final class PluginDescriptionFile {

    private final String name, version, main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }
}
