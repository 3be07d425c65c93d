// Stand-in of Bukkit's configuration API: the options of a configuration file (its header).
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private String header;

    FileConfigurationOptions() {
    }

    /** The text written as comment lines at the top of the file; null for none. */
    public FileConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }
}
