// Stand-in of Bukkit's configuration API: a file that is not valid YAML or not a map of settings.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
