// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// Values by dotted path; a nested map is a section of its own.
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected Object getDefault(String path) { return null; }

    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = dot < 0 ? map.get(path)
                : map.get(path.substring(0, dot)) instanceof ConfigurationSection section
                        ? section.get(path.substring(dot + 1), null) : null;
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (map.get(head) instanceof ConfigurationSection section) {
            section.set(path.substring(dot + 1), value);
        } else if (value != null) {
            ConfigurationSection section = new ConfigurationSection();
            map.put(head, section);
            section.set(path.substring(dot + 1), value);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) { return get(path, def) instanceof Number number ? number.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) { return get(path, def) instanceof Number number ? number.longValue() : def; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection();
        section.fill(values);
        set(path, section);
        return section;
    }

    protected void fill(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) createSection(key.toString(), nested);
            else set(key.toString(), value);
        });
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) keys.add(key + "." + child);
            }
        });
        return keys;
    }

    /**
     * The deep flag is ignored, and nested sections come back as section objects; Bukkit, given
     * true, also lists every nested path.
     */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }
}
