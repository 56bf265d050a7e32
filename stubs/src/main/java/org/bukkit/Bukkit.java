// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    static final List<World> worlds = new ArrayList<>();
    // Every player seen since the start, online or not, by name.
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static File container;
    private static CommandSender console;
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;
    private static ScoreboardManager scoreboardManager;

    private Bukkit() {}

    // Called by the stand-in server: a fresh server state in folder, with its three default worlds.
    public static void start(File folder, CommandSender consoleSender) {
        container = folder;
        console = consoleSender;
        worlds.clear();
        players.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        scoreboardManager = new ScoreboardManager();
        new WorldCreator("world").createWorld();
        new WorldCreator("world_nether").environment(World.Environment.NETHER).createWorld();
        new WorldCreator("world_the_end").environment(World.Environment.THE_END).createWorld();
    }

    public static Map<String, Player> players() { return players; }
    public static List<World> getWorlds() { return List.copyOf(worlds); }
    public static File getWorldContainer() { return container; }
    public static PluginManager getPluginManager() { return pluginManager; }
    public static BukkitScheduler getScheduler() { return scheduler; }
    public static ScoreboardManager getScoreboardManager() { return scoreboardManager; }

    public static World getWorld(String name) {
        for (World world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    // The first world, and any world with players in it, stays loaded.
    public static boolean unloadWorld(World world, boolean save) {
        if (world == worlds.getFirst() || !world.getPlayers().isEmpty()) return false;
        if (save) world.save();
        return worlds.remove(world);
    }

    // The stand-in loads no advancements.
    public static Iterator<Advancement> advancementIterator() {
        // Unlike Paper, whose advancementIterator walks every loaded advancement, vanilla ones
        // included, this stub yields none, so code looping over it here runs zero times.
        return Collections.emptyIterator();
    }

    public static int broadcast(Component message) {
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }
}
