/*
 * Runs the admin commands and completes their player names. Each command first needs admin
 * permission. It is then chosen by its lower-cased name, and a wrong number of arguments returns
 * false. A player is looked up first among online players by exact name, then among the names
 * stored under deaths in the config, ignoring case. Counts must be 0 or more and run numbers 1 or
 * more.
 */
package com.welrivio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * /setdeaths, /setrun, /resetruns and /resetworld. Returning false makes the server show the usage
 * from plugin.yml.
 */
final class AdminCommands {
    private AdminCommands() {}

    static boolean execute(WelriVio plugin, CommandSender sender, String name, String[] args) {
        // Permission is checked before any argument, so a player without it gets the refusal and
        // true, never the usage text, even with the wrong arguments.
        if (!WelriVio.hasAdminPermission(sender)) {
            plugin.messages().send(sender, "commands.no-permission", Map.of());
            return true;
        }
        // Locale.ROOT keeps the lower-casing the same under every server locale, so "SETDEATHS"
        // still reaches the setdeaths case.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "setdeaths" -> {
                if (args.length != 2) return false;
                // Both lookups run before anything is reported, and the player is reported first:
                // "setdeaths Nobody x" answers only that Nobody is unknown.
                Map.Entry<UUID, String> target = findPlayer(plugin, args[0]);
                // A minimum of 0 lets "0" clear a count, while "-1" gives the invalid-number
                // reply.
                Integer count = parse(args[1], 0);
                if (target == null) {
                    plugin.messages().send(sender, "commands.unknown-player", Map.of("player", args[0]));
                } else if (count == null) {
                    plugin.messages().send(sender, "commands.invalid-number", Map.of("value", args[1]));
                } else {
                    // The name comes from the match, so a lower-cased "setdeaths bob 2" for a
                    // stored Bob stores and replies with "Bob".
                    plugin.setDeathCount(target.getKey(), target.getValue(), count);
                    plugin.messages().send(sender, "commands.deaths-set", Map.of("player", target.getValue(), "count", count));
                }
            }
            case "setrun" -> {
                if (args.length != 1) return false;
                // Runs start at 1, so "setrun 0" is refused as an invalid number.
                Integer run = parse(args[0], 1);
                if (run == null) {
                    plugin.messages().send(sender, "commands.invalid-number", Map.of("value", args[0]));
                } else {
                    plugin.setCurrentCycle(run);
                    plugin.messages().send(sender, "commands.run-set", Map.of("run", run));
                }
            }
            case "resetruns" -> {
                if (args.length != 0) return false;
                plugin.setCurrentCycle(1);
                plugin.messages().send(sender, "commands.runs-reset", Map.of());
            }
            case "resetworld" -> {
                if (args.length != 0) return false;
                // Only a refused start sends anything here; a started reset sends no reply from
                // this method.
                if (!plugin.beginManualReset()) plugin.messages().send(sender, "commands.reset-running", Map.of());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // Player names for the first argument of /setdeaths, for admins only.
    static List<String> complete(WelriVio plugin, CommandSender sender, String name, String[] args) {
        // Non-admins, other commands and any argument after the first get an empty list, not null.
        if (!WelriVio.hasAdminPermission(sender) || !name.equalsIgnoreCase("setdeaths") || args.length != 1) return List.of();
        List<String> matches = new ArrayList<>();
        for (String candidate : knownNames(plugin)) {
            // This is a prefix test that ignores case over the typed length: "b" matches "Bob",
            // empty text matches every name, and text longer than a name never matches it.
            if (candidate.regionMatches(true, 0, args[0], 0, args[0].length())) matches.add(candidate);
        }
        return matches;
    }

    private static Set<String> knownNames(WelriVio plugin) {
        // Insertion order puts online names first, and exact duplicates collapse, but a stored
        // name that differs from an online one only in case stays as a second entry.
        Set<String> names = new LinkedHashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        names.addAll(storedNames(plugin).values());
        return names;
    }

    // An online player's exact name, else a name stored under deaths, ignoring case.
    private static Map.Entry<UUID, String> findPlayer(WelriVio plugin, String name) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Unlike the stored pass below, this comparison is case-sensitive.
            if (player.getName().equals(name)) return Map.entry(player.getUniqueId(), player.getName());
        }
        for (Map.Entry<UUID, String> stored : storedNames(plugin).entrySet()) {
            // When two ids hold the same name ignoring case, the first in the section's key order
            // wins.
            if (name.equalsIgnoreCase(stored.getValue())) return stored;
        }
        return null;
    }

    // The names kept under deaths, by player id.
    private static Map<UUID, String> storedNames(WelriVio plugin) {
        Map<UUID, String> names = new LinkedHashMap<>();
        ConfigurationSection deaths = plugin.getConfig().getConfigurationSection("deaths");
        // With no deaths section, only online players can be found or completed.
        if (deaths == null) return names;
        // getKeys(false) yields only the direct children, the player ids, not their name or count
        // paths.
        for (String id : deaths.getKeys(false)) {
            String stored = deaths.getString(id + ".name");
            // Entries without a name are skipped. Each key that has one is read with
            // UUID.fromString, which throws IllegalArgumentException for text that is not a UUID.
            if (stored != null) names.put(UUID.fromString(id), stored);
        }
        return names;
    }

    // A whole number of at least min, else null.
    private static Integer parse(String text, int min) {
        try {
            // parseInt rejects blanks, decimals and numbers beyond int range, for example "x" or
            // "3000000000", and each of these comes back as null.
            int value = Integer.parseInt(text);
            return value >= min ? value : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }
}
