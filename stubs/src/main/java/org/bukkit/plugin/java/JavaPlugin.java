// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

// The plug-in describes itself in the plugin.yml on its class path.
public abstract class JavaPlugin {
    private final Map<String, Object> description;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    protected JavaPlugin() {
        description = new Yaml().load(getResource("plugin.yml"));
    }

    public String getName() { return (String) description.get("name"); }
    /**
     * A plain named logger; the library's prefixes messages with the plug-in's name.
     */
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public File getDataFolder() { return new File(Bukkit.getWorldContainer(), "plugins/" + getName()); }
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    @SuppressWarnings("unchecked")
    public PluginCommand getCommand(String name) {
        Map<String, Object> entry = ((Map<String, Map<String, Object>>) description.get("commands")).get(name);
        return entry == null ? null : commands.computeIfAbsent(name, key -> new PluginCommand(key, String.valueOf(entry.get("usage"))));
    }

    public void onEnable() {}
    public void onDisable() {}

    /**
     * Abstract here; the real JavaPlugin implements these itself over config.yml.
     */
    public abstract FileConfiguration getConfig();
    public abstract void saveConfig();
    public abstract void reloadConfig();
}
