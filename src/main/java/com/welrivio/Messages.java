/*
 * Supplies every player-facing text from an editable messages.yml, with the bundled resource
 * behind it. load copies the resource out when the file is absent and parses the file. It warns
 * about each bundled text entry that the file lacks or holds as non-text, and falls back to
 * defaults entirely if reading or parsing fails. component resolves one key with its placeholder
 * values into an Adventure component, which send, broadcast and showTitle deliver.
 */
package com.welrivio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every text that players see, as MiniMessage entries of messages.yml. An entry that is missing or
 * not text falls back to the bundled one.
 */
final class Messages {
    /**
     * The admin's file, or the bundled texts themselves when built by defaults; it is read first
     * for each key.
     */
    private final YamlConfiguration texts;
    /**
     * Consulted key by key whenever texts has no string at that key.
     */
    private final YamlConfiguration bundled;

    private Messages(YamlConfiguration texts, YamlConfiguration bundled) {
        this.texts = texts;
        this.bundled = bundled;
    }

    static Messages defaults() {
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream in = Messages.class.getResourceAsStream("/messages.yml")) {
            bundled.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException error) {
            throw new IllegalStateException("Bundled messages.yml is unreadable", error);
        }
        // Passing the bundled texts as both means every lookup reads the bundled entry.
        return new Messages(bundled, bundled);
    }

    // A missing file gets the bundled one, for admins to edit.
    static Messages load(Path file, Consumer<String> warning) {
        Messages defaults = defaults();
        YamlConfiguration texts = new YamlConfiguration();
        try {
            // Copying only when the file is absent leaves an admin's edits untouched on every
            // later load.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (InputStream in = Messages.class.getResourceAsStream("/messages.yml")) {
                    Files.copy(in, file);
                }
            }
            texts.loadFromString(Files.readString(file));
        } catch (IOException | InvalidConfigurationException error) {
            warning.accept("Cannot read " + file + "; using the bundled messages. " + error.getMessage());
            // Nothing is written here, so the unreadable file stays on disk as it was, while every
            // key uses the bundled text until the next load.
            return defaults;
        }
        // getKeys(true) also lists nested paths, but sections are not strings, so only leaf texts
        // are checked. A header turned into a list such as [one, two] triggers the warning, and
        // component then falls back for that key.
        for (String key : defaults.bundled.getKeys(true)) {
            if (defaults.bundled.get(key) instanceof String && !(texts.get(key) instanceof String)) {
                warning.accept("messages.yml entry " + key + " is missing or not text; its default is used.");
            }
        }
        return new Messages(texts, defaults.bundled);
    }

    // A TextColor value becomes a styling tag; any other value is inserted as plain text.
    Component component(String key, Map<String, ?> values) {
        TagResolver.Builder tags = TagResolver.builder();
        // A TextColor becomes a styling tag, so <name>...</name> takes that colour. Anything else
        // is inserted unparsed, so tags inside a player name show literally, and String.valueOf
        // turns 3 into "3" and null into "null".
        values.forEach((name, value) -> tags.resolver(value instanceof TextColor color
                ? Placeholder.styling(name, color)
                : Placeholder.unparsed(name, String.valueOf(value))));
        // The lookup order is the file's string, then the bundled string, then the key itself, so
        // a key found in neither shows as its own path, such as "commands.run-set".
        String text = texts.get(key) instanceof String entry ? entry : bundled.getString(key, key);
        return MiniMessage.miniMessage().deserialize(text, tags.build());
    }

    void send(CommandSender sender, String key, Map<String, ?> values) {
        sender.sendMessage(component(key, values));
    }

    // To every online player and the console.
    void broadcast(String key, Map<String, ?> values) {
        Bukkit.broadcast(component(key, values));
    }

    /**
     * Title and subtitle are read from titles.<name>.title and titles.<name>.subtitle with the
     * same values, and are shown with Adventure's default fade times.
     */
    void showTitle(Player player, String name, Map<String, ?> values) {
        player.showTitle(Title.title(component("titles." + name + ".title", values),
                component("titles." + name + ".subtitle", values)));
    }
}
