// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final long seed;
    private final File folder;
    private final DragonBattle battle;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private boolean hardcore;
    private Difficulty difficulty = Difficulty.NORMAL;
    public final List<Entity> entities = new ArrayList<>();

    World(String name, Environment environment, long seed, File folder) {
        this.name = name;
        this.environment = environment;
        this.seed = seed;
        this.folder = folder;
        this.battle = environment == Environment.THE_END ? new DragonBattle() : null;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public File getWorldFolder() { return folder; }
    /**
     * Always 0, 64, 0 in any world; Paper returns the world's own spawn point.
     */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    /**
     * The End gets 320 here, though in Minecraft the End, like the Nether, tops out at 256.
     */
    public int getMaxHeight() { return environment == Environment.NETHER ? 256 : 320; }
    public WorldBorder getWorldBorder() { return new WorldBorder(this); }
    public DragonBattle getEnderDragonBattle() { return battle; }
    public boolean isHardcore() { return hardcore; }
    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.getOrDefault(rule, rule.defaultValue);
    }

    /**
     * Takes any value and always answers true; Paper answers false when the rule cannot take the
     * value.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    // The stand-in's own level.dat: the seed and environment that a later load reads back.
    public void save() {
        try {
            Files.writeString(new File(folder, "level.dat").toPath(), "seed=" + seed + "\nenvironment=" + environment + "\n");
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    // Time and weather are not simulated.
    public void setFullTime(long time) {}
    public void setStorm(boolean storm) {}
    public void setThundering(boolean thundering) {}

    // Fireworks are the only entity the plug-in spawns.
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = type.cast(new Firework(location));
        setup.accept(entity);
        entities.add(entity);
        return entity;
    }
}
