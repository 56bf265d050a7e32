package com.welrivio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class ConfigStore {
    private ConfigStore() {}

    /**
     * The plug-in was once HardcoreReset. Its config.yml is copied in, unconverted, only while
     * WelriVio has none of its own.
     */
    static void migrateLegacy(Path dataFolder) throws IOException {
        Path target = dataFolder.resolve("config.yml");
        Path legacy = dataFolder.resolveSibling("HardcoreReset").resolve("config.yml");
        if (Files.exists(target) || !Files.isRegularFile(legacy)) return;
        Files.createDirectories(dataFolder);
        Files.copy(legacy, target);
    }

    // Never writes the file, so a caller that refuses a broken one keeps it as it was.
    static YamlConfiguration load(Path file, InputStream defaults) throws IOException, InvalidConfigurationException {
        YamlConfiguration configuration = new YamlConfiguration();
        if (Files.exists(file)) configuration.loadFromString(Files.readString(file));
        if (defaults != null) {
            YamlConfiguration bundled = new YamlConfiguration();
            try (defaults) {
                bundled.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
            }
            configuration.setDefaults(bundled);
        }
        return configuration;
    }

    // Written beside the file and moved over it in one step, so a failed save leaves the last
    // committed file whole.
    static void save(Path file, String yaml) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), "config", ".tmp");
        try {
            Files.writeString(temporary, yaml);
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
