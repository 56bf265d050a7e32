/*
 * Runs a hardcore challenge in which a player death, or an admin request, replaces the whole
 * world: a fresh run is kept on standby, and after a countdown every online player is moved into
 * it and reset to a blank profile. Then the previous overworld, nether and end are unloaded and
 * retired. onEnable loads configuration, restores the active run and its dimensions, and schedules
 * standby preparation. onPlayerDeath or beginManualReset starts the countdown, which ends in
 * executeHotWorldMigration. Run number, world names, death counts and each player's last run world
 * live in the YAML configuration, which is saved after each change so a restart resumes the same
 * run; join, respawn and portal handlers keep players inside the active run's three dimensions.
 */
package com.welrivio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Serves as the plugin entry point, the listener for deaths, joins, respawns and portals, and the
 * executor for all five commands; only resetdeaths is handled in this class, the rest go to
 * AdminCommands.
 */
public class WelriVio extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Set by whichever death or manual reset wins compareAndSet, so only one countdown runs at a
     * time; the only place it is cleared is the end of a committed migration.
     */
    private final AtomicBoolean isResetting = new AtomicBoolean(false);
    /**
     * Guards prepareStandbyWorld against running twice at once; the prepared run itself is kept in
     * standby.
     */
    private final AtomicBoolean isPreparingStandby = new AtomicBoolean(false);

    private String activeWorldName;
    private String standbyWorldName;
    /**
     * Clamped to at least 1 on load, and migration stops incrementing it at Integer.MAX_VALUE.
     */
    private int currentCycle = 1; // Persistent one-based run number.
    /**
     * Number of one-second countdown steps before migration; load clamps it to at least 1.
     */
    private int countdownSeconds = 3;
    /**
     * Delay before the next standby is prepared after a migration, at least 5 seconds, scheduled
     * as 20 ticks per second.
     */
    private int prepCooldownSeconds = 15;
    private String worldPrefix = "welrivio_world_";
    private String standbyPrefix = "welrivio_standby_";
    private String activeNetherName;
    private String activeEndName;
    /**
     * Name of the first loaded world; disposeOldWorldSafely refuses to retire it or its _nether
     * and _the_end companions.
     */
    private String serverDefaultName;
    private WorldStorage storage;
    /**
     * The prepared next run, non-null only between a successful preparation and a committed
     * migration; a standby recorded in config by an earlier session is disposed on start rather
     * than reused.
     */
    private FreshRun standby;
    /**
     * True from the first migration attempt until it commits; while set, respawns go to the
     * standby overworld.
     */
    private boolean migrating;
    /**
     * Marks the current reset as admin-triggered: deaths during it are not counted, titles use the
     * manual text, and the run number is not advanced.
     */
    private boolean manualReset;
    /**
     * Players already moved and wiped during the current migration attempt, so a retry does not
     * wipe them twice; cleared once the migration commits.
     */
    private final Set<UUID> migratedPlayers = new HashSet<>();

    // === Variables de Puntuaciones y Sidebar ===
    private ScoreboardManager scoreboardManager;
    /**
     * A single board given to every joining player, so all players see the same sidebar.
     */
    private Scoreboard sharedScoreboard;
    /**
     * Dummy sidebar objective whose entries are keyed by a yellow colour-coded player name rather
     * than by UUID, so a renamed player's old line must be reset explicitly.
     */
    private Objective deathsObjective;
    private YamlConfiguration configuration;
    private Messages messages;
    /**
     * Set only after initialization succeeds, so onDisable does not overwrite config.yml when
     * startup failed.
     */
    private boolean initialized;

    @Override
    public void onEnable() {
        long startTime = System.currentTimeMillis();
        getLogger().info("=================================================");
        getLogger().info("[WelriVio] Starting fresh-world reset engine / Java 21");
        getLogger().info("=================================================");

        // Read before configuration loads because setupConfigurationSafely defaults the active
        // world to it on a first start.
        serverDefaultName = Bukkit.getWorlds().getFirst().getName();
        try {
            // Refuses to start beside the plugin named here; the exception falls into the catch
            // below, which disables this plugin.
            if (Bukkit.getPluginManager().getPlugin("HardcoreReset") != null) {
                throw new IllegalStateException("Remove the old HardcoreReset JAR before installing WelriVio.");
            }
            // Configuration must be loaded before initializeWorldState, which reads the state keys
            // it holds.
            ConfigStore.migrateLegacy(getDataFolder().toPath());
            messages = Messages.load(getDataFolder().toPath().resolve("messages.yml"), getLogger()::warning);
            setupConfigurationSafely();
            initializeWorldState();
        } catch (Exception error) {
            // Any failure leaves the files on disk untouched and disables the plugin; initialized
            // stays false, so onDisable skips saving.
            getLogger().log(Level.SEVERE, "Cannot initialize WelriVio. Saved configuration and worlds will be retained.", error);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        initialized = true;
        WelriVioTimerIntegrated.bootstrap(this);

        // Built after configuration so saved death counts can be loaded into the sidebar.
        setupScoreboard();

        Bukkit.getPluginManager().registerEvents(this, this);
        // A command missing from the plugin's declared commands is skipped rather than failing
        // startup.
        for (String name : List.of("resetdeaths", "resetruns", "setdeaths", "setrun", "resetworld")) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor(this);
                command.setTabCompleter(this);
                command.permissionMessage(messages().component("commands.no-permission", Map.of()));
            }
        }
        Bukkit.getPluginManager().registerEvents(new VictoryEvents(this), this);
        // Standby preparation is deferred by 100 ticks, about five seconds.
        Bukkit.getScheduler().runTaskLater(this, this::checkAndPrepareStandbyWorld, 100L);
        getLogger().info("[WelriVio] Plugin loaded successfully in " + (System.currentTimeMillis() - startTime) + "ms.");
        updateScoreboardHeader();
    }

    @Override
    public void onDisable() {
        if (!initialized) return;
        // Clearing the flag first makes any second call a no-op.
        initialized = false;
        getLogger().info("[WelriVio] Saving state and shutting down...");
        WelriVioTimerIntegrated.shutdown();
        try {
            // Only UncheckedIOException from saving is caught and logged; other runtime errors
            // still propagate.
            saveConfig();
        } catch (java.io.UncheckedIOException error) {
            getLogger().log(Level.SEVERE, "Could not save shutdown state; last committed configuration retained.", error);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        // Unlike the default implementation this never loads on demand: calls before reloadConfig
        // succeeds throw, so no code runs against empty defaults.
        if (configuration == null) throw new IllegalStateException("Configuration has not loaded successfully");
        return configuration;
    }

    Messages messages() {
        // Falls back to default texts if messages.yml has not been loaded, for instance when
        // onEnable failed before reaching it.
        return messages == null ? Messages.defaults() : messages;
    }

    @Override
    public void reloadConfig() {
        try {
            // Replaces the whole configuration object, passing the bundled config.yml resource to
            // ConfigStore.load; checked errors are rethrown unchecked because the overridden
            // method cannot declare them.
            configuration = ConfigStore.load(getDataFolder().toPath().resolve("config.yml"), getResource("config.yml"));
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException("Cannot read config.yml", error);
        } catch (org.bukkit.configuration.InvalidConfigurationException error) {
            throw new IllegalStateException("Invalid config.yml; original file retained", error);
        }
    }

    @Override
    public void saveConfig() {
        try {
            // Serializes the in-memory configuration and hands the text to ConfigStore.save; the
            // unchecked rethrow is what executeHotWorldMigration catches to roll back its edits.
            ConfigStore.save(getDataFolder().toPath().resolve("config.yml"), getConfig().saveToString());
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException("Cannot commit config.yml", error);
        }
    }

    private void setupConfigurationSafely() {
        // Existence is checked before loading so a first start can be told apart; only then are
        // defaults copied and the active world pointed at the server's default world.
        boolean fresh = !Files.exists(getDataFolder().toPath().resolve("config.yml"));
        reloadConfig();
        if (fresh) {
            getConfig().options().copyDefaults(true);
            getConfig().set("state.active-world", serverDefaultName);
        }

        worldPrefix = getConfig().getString("settings.world-prefix", "welrivio_world_");
        standbyPrefix = getConfig().getString("settings.standby-prefix", "welrivio_standby_");
        // Clamping example: a configured countdown of 0 becomes 1, and a standby cooldown of 2
        // becomes 5.
        countdownSeconds = Math.max(1, getConfig().getInt("settings.countdown-seconds", 3));
        prepCooldownSeconds = Math.max(5, getConfig().getInt("settings.cooldown-before-standby-prep-seconds", 15));
        currentCycle = Math.max(1, getConfig().getInt("state.current-cycle", 1));
        activeWorldName = getConfig().getString("state.active-world", serverDefaultName);
        // The default standby name is the prefix plus the run number, e.g. welrivio_standby_ and
        // run 3 give welrivio_standby_3.
        standbyWorldName = getConfig().getString("state.standby-world", standbyPrefix + currentCycle);

        // Prefixes must be 1–80 letters, digits, underscores or hyphens; a null from getString
        // also fails here, and the ownership check in disposeOldWorldSafely receives them.
        if (standbyPrefix == null || !standbyPrefix.matches("[A-Za-z0-9_-]{1,80}")
                || worldPrefix == null || !worldPrefix.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("World prefixes must contain 1–80 letters, numbers, underscores or hyphens.");
        }
        // The returned path is discarded; any exception it raises aborts startup through
        // onEnable's catch.
        worldStorage().path(activeWorldName);
        // A first-start configuration is written only after validation has passed.
        if (fresh) saveConfig();
    }

    private void initializeWorldState() {
        serverDefaultName = Bukkit.getWorlds().getFirst().getName();

        // Only the server's default world and its two companions get hardcore settings here; run
        // worlds are configured as they are restored below.
        for (World world : Bukkit.getWorlds()) {
            String name = world.getName();
            if (name.equals(serverDefaultName)
                    || name.equals(serverDefaultName + "_nether")
                    || name.equals(serverDefaultName + "_the_end")) {
                configureHardcoreWorld(world);
            }
        }

        // Resolution order: an already loaded world, then a saved folder loaded from disk, else a
        // brand-new run under the standby prefix at the unchanged run number, with completion,
        // team and timer state cleared and saved at once.
        World active = Bukkit.getWorld(activeWorldName);
        if (active == null) {
            if (worldStorage().hasSavedWorld(activeWorldName)) {
                active = new WorldCreator(activeWorldName).environment(World.Environment.NORMAL).hardcore(true).createWorld();
            } else {
                getLogger().warning("Saved active world is unavailable: " + activeWorldName
                        + ". Starting a fresh random run at the same run number.");
                FreshRun replacement = FreshRun.create(this, standbyPrefix, currentCycle, Bukkit.getWorlds().getFirst());
                activeWorldName = replacement.name();
                activeNetherName = activeWorldName + "_nether";
                activeEndName = activeWorldName + "_the_end";
                getConfig().set("state.active-world", activeWorldName);
                getConfig().set("state.active-nether", activeNetherName);
                getConfig().set("state.active-end", activeEndName);
                getConfig().set("state.completed-world", null);
                getConfig().set("state.completion-millis", null);
                getConfig().set("state.dragon-defeated-world", null);
                getConfig().set("state.run-team", null);
                getConfig().set("state.run-elapsed-millis", 0L);
                saveConfig();
                active = replacement.overworld();
            }
        }
        // Catches both a failed createWorld and a configuration that names a nether or end as the
        // active overworld.
        if (active == null || active.getEnvironment() != World.Environment.NORMAL) {
            throw new IllegalStateException("Invalid active Overworld: " + activeWorldName);
        }
        // Read after the replacement branch, which has already stored the new run's names; the
        // defaults are the server default world's companions.
        activeNetherName = getConfig().getString("state.active-nether", serverDefaultName + "_nether");
        activeEndName = getConfig().getString("state.active-end", serverDefaultName + "_the_end");
        // Companions use the overworld's seed, which only takes effect when they have to be
        // created.
        restoreDimension(activeNetherName, World.Environment.NETHER, active.getSeed());
        restoreDimension(activeEndName, World.Environment.THE_END, active.getSeed());
        configureHardcoreWorld(active);

        // A standby left over from a previous session is discarded.
        String abandoned = getConfig().getString("state.standby-world");
        // Cleared before disposing so the abandoned name is no longer shielded by the
        // standbyWorldName check; a new standby comes from the scheduled preparation.
        standbyWorldName = null;
        if (abandoned != null && !abandoned.equals(activeWorldName)) {
            disposeOldWorldSafely(abandoned);
            disposeOldWorldSafely(abandoned + "_nether");
            disposeOldWorldSafely(abandoned + "_the_end");
        }

        // Players already online receive no join event, so they are routed here.
        for (Player player : Bukkit.getOnlinePlayers()) routeJoiningPlayer(player);
        getLogger().info("Restored active run " + currentCycle + ": " + activeWorldName + " (seed " + active.getSeed() + ")");
    }

    private Path worldPath(String name) { return worldStorage().path(name); }
    /**
     * Detected once, lazily, from the world container and the first world, then cached for the
     * plugin's lifetime.
     */
    WorldStorage worldStorage() {
        if (storage == null) storage = WorldStorage.detect(Bukkit.getWorldContainer().toPath(), Bukkit.getWorlds().getFirst());
        return storage;
    }

    private void restoreDimension(String name, World.Environment environment, long seed) {
        // The path is discarded; an exception from it stops the restore before any world is
        // created.
        worldPath(name);
        World world = Bukkit.getWorld(name);
        if (world == null) world = new WorldCreator(name).environment(environment).seed(seed).hardcore(true).createWorld();
        if (world == null || world.getEnvironment() != environment) throw new IllegalStateException("Cannot restore dimension " + name);
        configureHardcoreWorld(world);
    }

    /**
     * Forces hardcore, hard difficulty and disabled immediate respawn, but saves the world to disk
     * only when one of those differed; a gamerule value of null also counts as a difference.
     */
    void configureHardcoreWorld(World world) {
        boolean changed = !world.isHardcore()
                || world.getDifficulty() != Difficulty.HARD
                || !Boolean.FALSE.equals(world.getGameRuleValue(GameRule.DO_IMMEDIATE_RESPAWN));
        if (changed) {
            world.setHardcore(true);
            world.setDifficulty(Difficulty.HARD);
        }
        world.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, false);
        if (changed) world.save();
    }

    private void checkAndPrepareStandbyWorld() {
        // Cheap pre-check for scheduled tasks; prepareStandbyWorld repeats the test atomically.
        if (standby == null && !isPreparingStandby.get()) prepareStandbyWorld();
    }

    private void prepareStandbyWorld() {
        // Returns immediately if a standby already exists or another preparation holds the flag.
        if (standby != null || !isPreparingStandby.compareAndSet(false, true)) return;
        try {
            World active = Bukkit.getWorld(activeWorldName);
            // Uses the current run number, which has not yet been advanced for the run this
            // standby will become.
            FreshRun candidate = FreshRun.create(this, standbyPrefix, currentCycle, active);
            standby = candidate;
            standbyWorldName = candidate.name();
            // The name is persisted so that after a restart initializeWorldState can find and
            // dispose the unused standby.
            getConfig().set("state.standby-world", standbyWorldName);
            saveConfig();
            getLogger().info("Prepared fresh standby " + candidate.name() + " with seed " + candidate.seed());
        } catch (Exception error) {
            // A failure leaves standby null; a pending migration then retries every 100 ticks.
            getLogger().log(Level.SEVERE, "Could not prepare a fresh run. Existing run retained.", error);
        } finally {
            isPreparingStandby.set(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();

        // Drops, experience and the death message are suppressed for every death, including deaths
        // during an ongoing reset.
        event.getDrops().clear();
        event.setDroppedExp(0);
        event.deathMessage(null);

        // Deaths during a manual reset are not counted; deaths during an automatic reset still
        // are.
        if (!manualReset) {
            recordPlayerDeath(victim);
        }

        // Only the first death starts a reset; later deaths during the countdown or migration are
        // counted but start nothing.
        if (!isResetting.compareAndSet(false, true)) return;
        manualReset = false;
        startResetCountdownSequence(victim);
    }

    private void recordPlayerDeath(Player victim) {
        String uuidStr = victim.getUniqueId().toString();
        int previousDeaths = getConfig().getInt("deaths." + uuidStr + ".count", 0);
        // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
        int currentDeaths = previousDeaths == Integer.MAX_VALUE ? previousDeaths : previousDeaths + 1;
        String oldName = getConfig().getString("deaths." + uuidStr + ".name");
        // Scores are keyed by display name, so a renamed player's previous line is removed before
        // the new one is written.
        if (oldName != null && !oldName.equals(victim.getName()) && sharedScoreboard != null)
            sharedScoreboard.resetScores("\u00a7e" + oldName);

        getConfig().set("deaths." + uuidStr + ".count", currentDeaths);
        getConfig().set("deaths." + uuidStr + ".name", victim.getName());
        saveConfig();

        updatePlayerScore(victim.getName(), currentDeaths);
    }

    private void startResetCountdownSequence(Player victim) {
        // A manual reset passes null, so the victim placeholder becomes empty.
        String victimName = victim == null ? "" : victim.getName();
        messages().broadcast(manualReset ? "chat.manual-reset" : "chat.death", Map.of(
                "victim", victimName, "seconds", countdownSeconds, "run", currentCycle));

        new BukkitRunnable() {
            // The task first fires immediately, then every 20 ticks, each time decrementing this
            // counter.
            int remaining = countdownSeconds;
            @Override
            public void run() {
                if (remaining > 0) {
                    // Colour by seconds left: 1 is red, 2 is gold, anything higher yellow.
                    NamedTextColor color = remaining == 1 ? NamedTextColor.RED : remaining == 2 ? NamedTextColor.GOLD : NamedTextColor.YELLOW;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // With manualReset set the victim is not dereferenced, which matters
                        // because it is null in that case.
                        String title = manualReset ? "countdown-manual" : player.getUniqueId().equals(victim.getUniqueId()) ? "countdown-victim" : "countdown-teammate";
                        messages().showTitle(player, title, Map.of("victim", victimName, "seconds", remaining,
                                "run", currentCycle, "countdown_color", color));
                        // Pitch rises 0.3 per elapsed second; with three seconds the pings play at
                        // 0.8, 1.1 and 1.4.
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.8f + (0.3f * (countdownSeconds - remaining)));
                    }
                    remaining--;
                } else {
                    // Runs on the step after the last title, so a three-second countdown migrates
                    // three seconds after it starts.
                    cancel();
                    executeHotWorldMigration();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    private void executeHotWorldMigration() {
        // Retries itself until every online player is in the standby overworld and the new state
        // is saved; only then are fields switched, old worlds retired and isResetting released.
        migrating = true;
        // With no standby ready, one is created synchronously; if that also fails, the migration
        // retries in 100 ticks.
        if (standby == null) prepareStandbyWorld();
        if (standby == null) {
            Bukkit.getScheduler().runTaskLater(this, this::executeHotWorldMigration, 100L);
            return;
        }

        World targetWorld = standby.overworld();
        // Players land on the centre of the spawn block, one block up.
        Location newSpawn = targetWorld.getSpawnLocation().clone().add(0.5, 1.0, 0.5);

        boolean allMoved = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Skips players moved in an earlier attempt who are still in the target world; one who
            // has left it is moved and wiped again.
            if (migratedPlayers.contains(player.getUniqueId()) && player.getWorld().equals(targetWorld)) continue;
            try {
                // Dead players are forced to respawn first; if they are still dead, they count as
                // not moved.
                if (player.isDead()) player.spigot().respawn();
                if (player.isDead()) { allMoved = false; continue; }
                player.closeInventory();
                if (!player.teleport(newSpawn)) { allMoved = false; continue; }
                wipePlayerProfileCompletely(player, targetWorld, newSpawn);
                migratedPlayers.add(player.getUniqueId());
            } catch (Exception error) {
                allMoved = false;
                getLogger().log(Level.WARNING, "Could not move " + player.getName()
                        + "; retrying before retiring old worlds.", error);
            }
        }
        // Any player left behind makes the whole pass retry in 20 ticks without committing, so the
        // old worlds stay loaded meanwhile.
        if (!allMoved) {
            Bukkit.getScheduler().runTaskLater(this, this::executeHotWorldMigration, 20L);
            return;
        }

        String oldOverworld = activeWorldName;
        String oldNether = activeNetherName;
        String oldEnd = activeEndName;
        // Example: run 4 ending in a death becomes run 5, while a manual reset of run 4 stays run
        // 4; the increment stops at Integer.MAX_VALUE.
        int nextCycle = manualReset || currentCycle == Integer.MAX_VALUE ? currentCycle : currentCycle + 1;
        World newWorld = standby.overworld();
        // Time is set to zero and weather cleared before players see the welcome title.
        newWorld.setFullTime(0L);
        newWorld.setStorm(false);
        newWorld.setThundering(false);

        // Snapshot for rollback: the edits below change only the in-memory configuration until the
        // save succeeds.
        String previousConfig = getConfig().saveToString();
        getConfig().set("state.current-cycle", nextCycle);
        getConfig().set("state.active-world", standby.name());
        getConfig().set("state.active-nether", standby.name() + "_nether");
        getConfig().set("state.active-end", standby.name() + "_the_end");
        getConfig().set("state.standby-world", null);
        getConfig().set("state.dragon-defeated-world", null);
        getConfig().set("state.completed-world", null);
        getConfig().set("state.completion-millis", null);
        getConfig().set("state.run-team", null);
        getConfig().set("state.run-elapsed-millis", 0L);
        // Every online player is marked as belonging to the new run and added to its team.
        for (Player player : Bukkit.getOnlinePlayers()) {
            getConfig().set("players." + player.getUniqueId() + ".run-world", standby.name());
            trackParticipant(player);
        }
        try {
            saveConfig();
        } catch (RuntimeException error) {
            // Restoring the snapshot undoes the in-memory edits, so fields and configuration still
            // agree on the old run when the retry starts.
            try { getConfig().loadFromString(previousConfig); }
            catch (org.bukkit.configuration.InvalidConfigurationException impossible) {
                throw new IllegalStateException("Cannot restore serialized configuration", impossible);
            }
            getLogger().log(Level.SEVERE, "Cannot commit the new run. All worlds retained; retrying in 5 seconds.", error);
            Bukkit.getScheduler().runTaskLater(this, this::executeHotWorldMigration, 100L);
            return;
        }

        // Fields change only after the save succeeded, so they match the committed file.
        currentCycle = nextCycle;
        activeWorldName = standby.name();
        activeNetherName = activeWorldName + "_nether";
        activeEndName = activeWorldName + "_the_end";
        standby = null;
        standbyWorldName = null;

        // A manual or automatic wipe starts a fresh challenge clock.
        WelriVioTimerIntegrated.resetForNewWorld(this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            messages().showTitle(player, "welcome", Map.of("run", currentCycle));
            player.playSound(newSpawn, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        }

        updateScoreboardHeader();
        migrating = false;
        migratedPlayers.clear();
        // Disposal runs after the active names point at the new run; before that,
        // disposeOldWorldSafely would refuse the old names as active.
        disposeOldWorldSafely(oldOverworld);
        disposeOldWorldSafely(oldNether);
        disposeOldWorldSafely(oldEnd);
        // Released only after the new run is fully in place, so portal and respawn handlers stop
        // treating the server as resetting.
        isResetting.set(false);
        manualReset = false;

        getLogger().info("Started run " + currentCycle + ": " + activeWorldName + " (seed " + newWorld.getSeed() + ")");

        // At 20 ticks per second, the default 15 seconds schedules preparation 300 ticks later.
        Bukkit.getScheduler().runTaskLater(this, this::checkAndPrepareStandbyWorld, 20L * prepCooldownSeconds);
    }

    private void wipePlayerProfileCompletely(Player player, World newWorld, Location newSpawn) {
        // Resets advancements, recipes, inventory, ender chest, experience, effects and vital
        // stats, then binds the respawn point to the new spawn with force set.
        resetAdvancements(player);
        player.setGameMode(GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setFallDistance(0f);
        player.closeInventory();
        player.setItemOnCursor(null);
        player.getInventory().clear();
        // Four null slots empty the helmet, chestplate, leggings and boots.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        player.getEnderChest().clear();
        player.setExp(0f);
        player.setLevel(0);
        player.setTotalExperience(0);
        for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
        // Heals to the attribute's current value, modifiers included, falling back to 20 when the
        // attribute is absent.
        double maxHealth = maxHealthAttr == null ? 20.0 : maxHealthAttr.getValue();
        player.setHealth(maxHealth);
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setExhaustion(0f);
        player.setFireTicks(0);
        player.setRemainingAir(player.getMaximumAir());
        player.setFreezeTicks(0);
        // 60 ticks of damage immunity, three seconds, after arrival.
        player.setNoDamageTicks(60);
        player.setAbsorptionAmount(0d);
        player.setRespawnLocation(newSpawn, true);
    }

    void disposeOldWorldSafely(String worldName) {
        // Refuses names of the current run, the pending standby, the server default worlds, and
        // any name RunFiles does not report as owned under either prefix.
        if (worldName == null || worldName.equals(activeWorldName) || worldName.equals(activeNetherName)
                || worldName.equals(activeEndName) || worldName.equals(standbyWorldName)
                || !RunFiles.isOwnedName(worldName, standbyPrefix, worldPrefix)
                || worldName.equals(serverDefaultName)
                || worldName.equals(serverDefaultName + "_nether")
                || worldName.equals(serverDefaultName + "_the_end")) return;
        try {
            World old = Bukkit.getWorld(worldName);
            // The folder is captured before unloading, since the loaded World object is what
            // supplies it.
            Path folder = old == null || old.getWorldFolder() == null ? null : old.getWorldFolder().toPath();
            // Unloads without saving; a world that still holds players, or whose unload the server
            // refuses, is kept.
            if (old != null && (!old.getPlayers().isEmpty() || !Bukkit.unloadWorld(old, false))) {
                getLogger().warning("Retained world because unload was refused: " + worldName);
                return;
            }
            // The folder is null when the world was not loaded; deletion of the returned path then
            // runs off the main thread, given its parent directory.
            Path retired = worldStorage().retire(worldName, folder);
            if (retired != null) {
                Path container = retired.getParent();
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    try { RunFiles.deleteRetired(container, retired); }
                    catch (java.io.IOException error) {
                        getLogger().log(Level.WARNING, "Retired-world cleanup failed: " + retired, error);
                    }
                });
            }
        } catch (Exception error) {
            // Errors are logged rather than thrown, so a caller in the middle of a migration
            // finishes normally.
            getLogger().log(Level.WARNING, "Retained old world after cleanup failure: " + worldName, error);
        }
    }

        /* ==========================================
           =        MÉTODOS DE PUNTUACIONES         =
           ========================================== */

    private void setupScoreboard() {
        scoreboardManager = Bukkit.getScoreboardManager();
        // Without a manager, deathsObjective stays null and every score method below does nothing.
        if (scoreboardManager == null) return;

        sharedScoreboard = scoreboardManager.getNewScoreboard();
        deathsObjective = sharedScoreboard.registerNewObjective(
                "hardcore_deaths",
                Criteria.DUMMY,
                messages().component("scoreboard.title", Map.of("run", currentCycle))
        );
        deathsObjective.setDisplaySlot(DisplaySlot.SIDEBAR);

        loadScoresFromConfig();
    }

    private void loadScoresFromConfig() {
        if (deathsObjective == null) return;

        ConfigurationSection deathsSection = getConfig().getConfigurationSection("deaths");
        if (deathsSection != null) {
            for (String uuidStr : deathsSection.getKeys(false)) {
                // Placeholder name used when a stored entry lacks one.
                String name = deathsSection.getString(uuidStr + ".name", "Desconocido");
                int count = deathsSection.getInt(uuidStr + ".count", 0);

                Score score = deathsObjective.getScore("§e" + name);
                score.setScore(count);
            }
        }
    }

    private void updatePlayerScore(String playerName, int deaths) {
        if (deathsObjective != null) {
            Score score = deathsObjective.getScore("§e" + playerName);
            score.setScore(deaths);
        }
    }

    private void updateScoreboardHeader() {
        if (deathsObjective != null) {
            deathsObjective.displayName(messages().component("scoreboard.title", Map.of("run", currentCycle)));
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Routing runs first and may teleport, wipe and save before the sidebar and death entry
        // are set up.
        routeJoiningPlayer(player);
        if (sharedScoreboard != null) player.setScoreboard(sharedScoreboard);

        String uuidStr = player.getUniqueId().toString();
        // Only players with no entry get a zero count; existing counts are kept.
        if (!getConfig().contains("deaths." + uuidStr)) {
            getConfig().set("deaths." + uuidStr + ".count", 0);
            getConfig().set("deaths." + uuidStr + ".name", player.getName());
            saveConfig();
            updatePlayerScore(player.getName(), 0);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Passes the command's registered name, not the alias typed, to AdminCommands.
        if (!command.getName().equalsIgnoreCase("resetdeaths")) {
            return AdminCommands.execute(this, sender, command.getName(), args);
        }
        if (!hasAdminPermission(sender)) {
            messages().send(sender, "commands.no-permission", Map.of());
            return true;
        }

        // Clears counts for all players, offline ones included; only online players are re-added
        // at zero.
        getConfig().set("deaths", null);
        saveConfig();

        if (deathsObjective != null) {
            // Unregistering and recreating the objective drops every sidebar line at once,
            // including offline players' names.
            deathsObjective.unregister();
            deathsObjective = sharedScoreboard.registerNewObjective(
                    "hardcore_deaths",
                    Criteria.DUMMY,
                    messages().component("scoreboard.title", Map.of("run", currentCycle))
            );
            deathsObjective.setDisplaySlot(DisplaySlot.SIDEBAR);

            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                String uuidStr = onlinePlayer.getUniqueId().toString();
                getConfig().set("deaths." + uuidStr + ".count", 0);
                getConfig().set("deaths." + uuidStr + ".name", onlinePlayer.getName());
                updatePlayerScore(onlinePlayer.getName(), 0);
            }
            saveConfig();
        }
        updateScoreboardHeader();
        messages().broadcast("commands.deaths-reset-broadcast", Map.of());
        messages().send(sender, "commands.deaths-reset-success", Map.of());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return AdminCommands.complete(this, sender, command.getName(), args);
    }

    static boolean hasAdminPermission(CommandSender sender) {
        // Either of two permission nodes grants admin access.
        return sender.hasPermission("welrivio.admin") || sender.hasPermission("hardcorereset.admin");
    }

    private boolean isActiveWorld(World world) {
        String name = world.getName();
        // Compares by name against the current run's three dimensions.
        return name.equals(activeWorldName) || name.equals(activeNetherName)
                || name.equals(activeEndName);
    }

    private void routeJoiningPlayer(Player player) {
        String key = "players." + player.getUniqueId() + ".run-world";
        String lastRun = getConfig().getString(key);
        World active = Bukkit.getWorld(activeWorldName);
        // Stale means the stored run world differs from the active one or, with nothing stored,
        // the player stands outside the active dimensions; e.g. stored welrivio_standby_2 while
        // welrivio_standby_3 is active.
        boolean stale = lastRun != null ? !lastRun.equals(activeWorldName) : !isActiveWorld(player.getWorld());

        // Stale players are moved to spawn and wiped; players merely in a non-run world are moved
        // without wiping.
        if (stale || !isActiveWorld(player.getWorld())) {
            Location spawn = active.getSpawnLocation().clone().add(0.5, 1.0, 0.5);
            if (player.isDead()) player.spigot().respawn();
            // A failed respawn or teleport retries every 20 ticks while the player stays online,
            // and nothing is saved until it succeeds.
            if (player.isDead() || !player.teleport(spawn)) {
                Bukkit.getScheduler().runTaskLater(this,
                        () -> { if (player.isOnline()) routeJoiningPlayer(player); }, 20L);
                return;
            }
            if (stale) wipePlayerProfileCompletely(player, active, spawn);
        }

        // Records the run world and team membership on every call, even when nothing was moved.
        getConfig().set(key, activeWorldName);
        trackParticipant(player);
        saveConfig();
    }

    private void resetAdvancements(Player player) {
        Iterator<Advancement> advancements = Bukkit.advancementIterator();
        while (advancements.hasNext()) {
            AdvancementProgress progress = player.getAdvancementProgress(advancements.next());
            // Criteria are copied before revoking because revoking changes the set being read.
            for (String criterion : new ArrayList<>(progress.getAwardedCriteria()))
                progress.revokeCriteria(criterion);
        }
        player.undiscoverRecipes(new ArrayList<>(player.getDiscoveredRecipes()));
    }

    void trackParticipant(Player player) {
        // Spectators are left out; entries map UUID to name under state.run-team.
        if (player.getGameMode() != GameMode.SPECTATOR) {
            getConfig().set("state.run-team." + player.getUniqueId(), player.getName());
        }
    }

    // Accessors used by the other plugin classes.
    String activeWorldName() { return activeWorldName; }
    String activeEndName() { return activeEndName; }
    int currentCycle() { return currentCycle; }
    boolean resetInProgress() { return isResetting.get(); }
    /**
     * Stores the value as given, without the clamping applied on load, then refreshes the sidebar
     * title and saves.
     */
    void setCurrentCycle(int value) { currentCycle = value; getConfig().set("state.current-cycle", value); updateScoreboardHeader(); saveConfig(); }
    boolean beginManualReset() {
        // Fails when a reset is already running; otherwise manualReset is set before the countdown
        // so its titles and the later migration see it.
        if (!isResetting.compareAndSet(false, true)) return false;
        manualReset = true; startResetCountdownSequence(null); return true;
    }
    void setDeathCount(UUID id, String name, int count) {
        // Like recordPlayerDeath but with an explicit count, which is stored unchanged.
        String oldName = getConfig().getString("deaths." + id + ".name");
        if (oldName != null && !oldName.equals(name) && sharedScoreboard != null)
            sharedScoreboard.resetScores("\u00a7e" + oldName);
        getConfig().set("deaths." + id + ".name", name);
        getConfig().set("deaths." + id + ".count", count);
        updatePlayerScore(name, count);
        saveConfig();
    }

    // Sends respawns to the active run, or to the fresh run while a reset is in progress.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        // The standby overworld is chosen only while a migration is underway and a standby exists.
        World target = migrating && standby != null ? standby.overworld()
                : Bukkit.getWorld(activeWorldName);
        // During a reset every respawn is redirected; otherwise only respawns that would land
        // outside the active run's dimensions.
        if (isResetting.get() || !isActiveWorld(event.getRespawnLocation().getWorld()))
            event.setRespawnLocation(target.getSpawnLocation().clone().add(0.5, 1.0, 0.5));
    }

    /**
     * Computes destinations itself because run dimensions are separate worlds with their own
     * names; returns null for any other cause.
     */
    private Location portalTarget(Location from, PlayerTeleportEvent.TeleportCause cause) {
        if (cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            boolean leavingNether = from.getWorld().getEnvironment() == World.Environment.NETHER;
            World to = Bukkit.getWorld(leavingNether ? activeWorldName : activeNetherName);
            // Nether to overworld multiplies coordinates by 8, the reverse divides by 8: overworld
            // x 800 becomes nether x 100.
            double scale = leavingNether ? 8.0 : 0.125;
            // Keeps the target 16 blocks inside the destination border, at most 29,999,800 from
            // its centre; a border of size 1000 centred at 0 gives edge 484, so a scaled x of 800
            // becomes 484.
            double edge = Math.min(29_999_800.0, to.getWorldBorder().getSize() / 2 - 16);
            double x = Math.clamp(from.getX() * scale,
                    to.getWorldBorder().getCenter().getX() - edge,
                    to.getWorldBorder().getCenter().getX() + edge);
            double z = Math.clamp(from.getZ() * scale,
                    to.getWorldBorder().getCenter().getZ() - edge,
                    to.getWorldBorder().getCenter().getZ() + edge);
            // Y is capped two blocks below the destination's maximum height; yaw and pitch carry
            // over.
            return new Location(to, x, Math.min(from.getY(), to.getMaxHeight() - 2), z,
                    from.getYaw(), from.getPitch());
        }
        if (cause == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            // Leaving the End returns to the active overworld's spawn; entering it lands at 100.5,
            // 50, 0.5 facing yaw 90.
            if (from.getWorld().getEnvironment() == World.Environment.THE_END)
                return Bukkit.getWorld(activeWorldName).getSpawnLocation();
            return new Location(Bukkit.getWorld(activeEndName), 100.5, 50, 0.5, 90, 0);
        }
        return null;
    }

    // Nether/End portal redirection de seguridad
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // Portals used outside the active run's dimensions keep the server's own behaviour.
        if (!isActiveWorld(event.getFrom().getWorld()))
            return;
        // All portal travel is blocked while a reset is running.
        if (isResetting.get()) {
            event.setCancelled(true);
            return;
        }
        Location target = portalTarget(event.getFrom(), event.getCause());
        if (target != null) {
            event.setTo(target);
            if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
                // Searches 16 blocks when arriving in the nether and 128 in the overworld, and may
                // build a portal if none is found.
                event.setSearchRadius(target.getWorld().getEnvironment()
                        == World.Environment.NETHER ? 16 : 128);
                event.setCanCreatePortal(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        // Entities face the same active-world and reset checks as players.
        if (!isActiveWorld(event.getFrom().getWorld()))
            return;
        if (isResetting.get()) {
            event.setCancelled(true);
            return;
        }
        // A gateway keeps its own destination; any other type but NETHER is handled as an End portal.
        if (event.getPortalType() == PortalType.END_GATEWAY)
            return;
        Location target = portalTarget(event.getFrom(),
                event.getPortalType() == PortalType.NETHER
                        ? PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                        : PlayerTeleportEvent.TeleportCause.END_PORTAL);
        if (target != null) {
            event.setTo(target);
        }
    }
}
