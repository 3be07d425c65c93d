// Stand-in of Bukkit's configuration API: a section of keys in file order, read and written by
// dotted paths ("a.b.c"), where a nested map of the file is a nested section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    /** The keys in insertion order; deep adds the dotted paths of every nested section's keys. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s)
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
        }
        return out;
    }

    public Object get(String path) {
        return get(path, null);
    }

    /** The value at path, or def when some part of the path is missing or not a section. */
    public Object get(String path, Object def) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** Sets the value at path, making the sections on the way; null removes it. A map is kept as a map. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                s.map.put(parts[i], next);
            }
            s = (ConfigurationSection) next;
        }
        if (value == null) s.map.remove(parts[parts.length - 1]);
        else s.map.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** A new section at path holding values, whose nested maps become nested sections. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection sec = new ConfigurationSection();
        sec.fill(values);
        set(path, sec);
        return sec;
    }

    /** The section at path, or null when there is none or the value is something else. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** The value's text (a number or boolean gives its text too), or def when missing or a section. */
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    /** The list's strings, numbers and booleans as text; other entries are left out. Never null. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    out.add(String.valueOf(o));
        }
        return out;
    }

    /** The maps in the list at path; other entries are left out. Never null. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    /** Replaces the contents with values: keys become text, nested maps nested sections, null drops a key. */
    protected void fill(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) createSection(key, m);
            else set(key, e.getValue());
        }
    }

    /** The contents as plain nested maps and lists, sections turned into maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) return s.toMap();
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (v instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object x : c) out.add(plain(x));
            return out;
        }
        return v;
    }
}
