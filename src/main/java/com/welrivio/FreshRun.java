package com.welrivio;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;

/**
 * A newly generated trio: name, name_nether and name_the_end, sharing one seed.
 */
record FreshRun(String name, long seed, World overworld) {
    private static final String[] SUFFIXES = {"", "_nether", "_the_end"};
    private static final World.Environment[] ENVIRONMENTS = {World.Environment.NORMAL, World.Environment.NETHER, World.Environment.THE_END};

    static FreshRun create(WelriVio plugin, String prefix, int cycle, World reference) {
        // A manual reset keeps the run number while prefix + cycle is still active, so a taken
        // name gets the smallest free suffix from _2.
        String name = prefix + cycle;
        for (int n = 2; taken(plugin, name); n++) name = prefix + cycle + "_" + n;
        long seed;
        do seed = ThreadLocalRandom.current().nextLong(); while (seed == reference.getSeed());

        World overworld = null;
        for (int i = 0; i < SUFFIXES.length; i++) {
            World world = new WorldCreator(name + SUFFIXES[i]).environment(ENVIRONMENTS[i]).seed(seed).hardcore(true).createWorld();
            if (world == null) throw new IllegalStateException("Cannot create world " + name + SUFFIXES[i]);
            plugin.configureHardcoreWorld(world);
            if (overworld == null) overworld = world;
        }
        return new FreshRun(name, seed, overworld);
    }

    private static boolean taken(WelriVio plugin, String name) {
        for (String suffix : SUFFIXES) {
            if (Bukkit.getWorld(name + suffix) != null || plugin.worldStorage().exists(name + suffix)) return true;
        }
        return false;
    }
}
