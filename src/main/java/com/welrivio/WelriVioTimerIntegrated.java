/*
 * Keeps one static run timer that is bound to a single plugin instance. bootstrap starts a task
 * that runs every 20 ticks. Each run writes the elapsed milliseconds to config and refreshes every
 * online player's tab header and footer. Elapsed time is the carried milliseconds plus nanoTime
 * since the start, unless freeze() has fixed it. A change of active world restarts the timer from
 * zero. Calls with any other owner read the config value instead.
 */
package com.welrivio;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class WelriVioTimerIntegrated {
    private static BukkitTask task;
    private static WelriVio plugin;
    private static String observedWorld;
    private static long runStartedAt;
    private static long carriedMillis;
    /**
     * A value of -1 means the timer is running. Any value of zero or more is the final frozen
     * time.
     */
    private static long frozenMillis = -1L;

    public static void bootstrap(WelriVio owner) {
        // Shutting down first saves the old elapsed time and cancels any earlier task, so
        // re-bootstrapping never leaves two tasks running.
        shutdown();
        plugin = owner;
        observedWorld = owner.activeWorldName();
        carriedMillis = Math.max(0L, owner.getConfig().getLong("state.run-elapsed-millis", 0L));
        // Restores a finished run after a restart when the config says the current world was
        // completed.
        frozenMillis = observedWorld.equals(owner.getConfig().getString("state.completed-world"))
                ? Math.max(0L, owner.getConfig().getLong("state.completion-millis"))
                : -1L;
        runStartedAt = System.nanoTime();
        task = Bukkit.getScheduler().runTaskTimer(owner, WelriVioTimerIntegrated::tick, 0L, 20L);
    }

    private static void tick() {
        if (!plugin.activeWorldName().equals(observedWorld)) {
            resetForNewWorld(plugin);
        }
        long elapsed = elapsedMillis(plugin);
        // The value is only set here, not saved. It reaches disk whenever the config is saved
        // elsewhere.
        plugin.getConfig().set("state.run-elapsed-millis", elapsed);
        int cycle = plugin.currentCycle();
        Map<String, Object> values = Map.of("run", cycle, "time", formatTime(elapsed / 1000L));
        Component header = plugin.messages().component("tab.header", values);
        Component footer = plugin.messages().component(
                frozenMillis >= 0L ? "tab.footer-complete" : "tab.footer-running", values);
        for (Player player : Bukkit.getOnlinePlayers()) player.sendPlayerListHeaderAndFooter(header, footer);
    }

    static long elapsedMillis(WelriVio owner) {
        // Without a running timer for this owner, fall back to the persisted value.
        if (owner != plugin) return Math.max(0L, owner.getConfig().getLong("state.run-elapsed-millis", 0L));
        return frozenMillis >= 0L
                ? frozenMillis
                : carriedMillis + Math.max(0L, (System.nanoTime() - runStartedAt) / 1_000_000L);
    }

    static long freeze(WelriVio owner) {
        long elapsed = elapsedMillis(owner);
        // Only the bound owner's timer freezes. Any other owner just gets back the persisted
        // value.
        if (owner == plugin) frozenMillis = elapsed;
        return elapsed;
    }

    static void resetForNewWorld(WelriVio owner) {
        if (owner != plugin) return;
        observedWorld = owner.activeWorldName();
        carriedMillis = 0L;
        frozenMillis = -1L;
        runStartedAt = System.nanoTime();
    }

    static String formatTime(long seconds) {
        // Example: 125 s gives "02:05", and 3725 s gives "01:02:05". Hours print without a leading
        // zero only from 100 upward.
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long remainder = seconds % 60;
        return hours > 0
                ? "%02d:%02d:%02d".formatted(hours, minutes, remainder)
                : "%02d:%02d".formatted(minutes, remainder);
    }

    public static void shutdown() {
        // This save must happen before plugin is cleared. Afterwards elapsedMillis would only
        // reread the config.
        if (plugin != null) plugin.getConfig().set("state.run-elapsed-millis", elapsedMillis(plugin));
        if (task != null) task.cancel();
        task = null;
        if (plugin != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
            }
        }
        plugin = null;
    }
}
