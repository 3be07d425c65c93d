// Stand-in of Bukkit's configuration API: a configuration kept as a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** The header as "# " lines and a blank line, then the contents in block style. */
    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        Map<String, Object> values = toMap();
        if (values.isEmpty()) return out.toString();
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setAllowUnicode(true);
        d.setSplitLines(false);
        return out.append(new Yaml(d).dump(values)).toString();
    }

    /**
     * Parses YAML text and replaces the contents with it. Broken YAML throws with snakeyaml's
     * message (first line the problem, later lines naming the line); the contents stay as they were.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        fill(top == null ? Map.of() : (Map<?, ?>) top);
    }

    /** The file's configuration; a missing file gives an empty one, a broken one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException ignored) {
            // no file yet: nothing saved
        } catch (Exception e) {
            Logger.getLogger(YamlConfiguration.class.getName()).severe("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }
}
