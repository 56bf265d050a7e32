// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    protected Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    public Options options() { return new Options(); }

    public final class Options {
        // Copies every default value that is not set yet, so that the next save writes it.
        public Options copyDefaults(boolean copy) {
            if (copy && defaults != null) {
                for (String path : defaults.getKeys(true)) {
                    Object value = defaults.get(path);
                    if (!(value instanceof ConfigurationSection) && get(path, null) == null) set(path, value);
                }
            }
            return this;
        }
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
