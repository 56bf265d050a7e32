// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Random;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private Long seed;
    private boolean hardcore;

    public WorldCreator(String name) {
        this.name = name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public WorldCreator hardcore(boolean hardcore) {
        this.hardcore = hardcore;
        return this;
    }

    // Loads a saved folder with its own seed and environment, else makes a new world.
    public World createWorld() {
        World loaded = Bukkit.getWorld(name);
        if (loaded != null) return loaded;
        File folder = new File(Bukkit.getWorldContainer(), name);
        Properties level = new Properties();
        File levelFile = new File(folder, "level.dat");
        if (levelFile.isFile()) {
            try (Reader reader = new FileReader(levelFile)) {
                level.load(reader);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        long worldSeed = level.containsKey("seed") ? Long.parseLong(level.getProperty("seed"))
                : seed != null ? seed : new Random().nextLong();
        World world = new World(name, World.Environment.valueOf(level.getProperty("environment", environment.name())), worldSeed, folder);
        // The creator's flag wins even for a saved world; Minecraft keeps the hardcore flag stored
        // with an existing world.
        world.setHardcore(hardcore);
        folder.mkdirs();
        world.save();
        Bukkit.worlds.add(world);
        return world;
    }
}
