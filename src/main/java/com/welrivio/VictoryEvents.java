/*
 * Detects a finished run and celebrates it. The dragon must die in the active End, and then a
 * player must leave through the End exit portal. Three handlers (portal entry, portal teleport,
 * credits respawn) all call complete(). Its completed() check makes every call after the first do
 * nothing. Completion and defeat are stored in config under "state." as world names, so a new
 * active world starts out not completed. Completion freezes the shared timer, writes a
 * "wins.<world>" record, broadcasts, shows titles and launches tagged fireworks, and a damage
 * handler cancels hits from those fireworks.
 */
package com.welrivio;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.PortalType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;

final class VictoryEvents implements Listener {
    // Marks fireworks spawned for the victory celebration so they deal no damage.
    static final NamespacedKey FIREWORK_TAG = new NamespacedKey("welrivio", "victory_firework");

    private final WelriVio plugin;

    VictoryEvents(WelriVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDragonDeath(EntityDeathEvent event) {
        // Only a dragon dying in the current End counts, and deaths during a reset are ignored.
        if (event.getEntity() instanceof EnderDragon
                && !plugin.resetInProgress()
                && event.getEntity().getWorld().getName().equals(plugin.activeEndName())) {
            // The End's name is stored rather than a flag, so a later End with a different name
            // does not read as defeated.
            plugin.getConfig().set("state.dragon-defeated-world", plugin.activeEndName());
            // The config is saved at once, so the defeat survives a restart before anyone exits.
            plugin.saveConfig();
        }
    }

    /**
     * Checks the config record first. Otherwise it asks the loaded End's dragon battle whether the
     * dragon was ever killed, and returns false when that End is not loaded or has no battle.
     */
    private boolean dragonDefeated() {
        if (plugin.activeEndName().equals(plugin.getConfig().getString("state.dragon-defeated-world"))) {
            return true;
        }
        World end = Bukkit.getWorld(plugin.activeEndName());
        return end != null
                && end.getEnderDragonBattle() != null
                && end.getEnderDragonBattle().hasBeenPreviouslyKilled();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExitPortalEnter(EntityPortalEnterEvent event) {
        // In the active End an ENDER portal is the exit portal, so touching it counts as
        // returning.
        if (event.getEntity() instanceof Player player
                && event.getPortalType() == PortalType.ENDER
                && event.getLocation().getWorld().getName().equals(plugin.activeEndName())) {
            complete(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExitPortalTeleport(PlayerTeleportEvent event) {
        // A second route to completion through the teleport itself: an End-portal teleport from
        // the active End into the active overworld.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL
                && event.getFrom().getWorld().getName().equals(plugin.activeEndName())
                && event.getTo() != null
                && event.getTo().getWorld().getName().equals(plugin.activeWorldName())) {
            complete(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEndReturn(PlayerRespawnEvent event) {
        // A third route: after the credits the player comes back through a respawn with reason
        // END_PORTAL while still in the End.
        if (event.getRespawnReason() == PlayerRespawnEvent.RespawnReason.END_PORTAL
                && event.getPlayer().getWorld().getName().equals(plugin.activeEndName())) {
            complete(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onReturnedToOverworld(PlayerChangedWorldEvent event) {
        // This runs only for a run that is already completed, so players who return after the
        // first one still get the victory title.
        if (!event.getFrom().getName().equals(plugin.activeEndName())
                || !event.getPlayer().getWorld().getName().equals(plugin.activeWorldName())
                || !completed()) {
            return;
        }
        final String world = plugin.activeWorldName();
        // The title is shown 20 ticks later. The world name is captured and checked again because
        // a reset or world switch can happen during the delay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()
                    && world.equals(plugin.activeWorldName())
                    && !plugin.resetInProgress()) {
                showVictory(event.getPlayer(), plugin.getConfig().getLong("state.completion-millis"));
            }
        }, 20L);
    }

    private boolean completed() {
        return plugin.activeWorldName().equals(plugin.getConfig().getString("state.completed-world"));
    }

    void complete(Player firstReturner) {
        // The completed() check makes the three entry routes run completion at most once per
        // world. The dragonDefeated() check stops an exit-portal trip from completing a run with
        // no kill.
        if (plugin.resetInProgress() || completed() || !dragonDefeated()) {
            return;
        }

        String world = plugin.activeWorldName();
        // Freezing stops the tab timer. The same value is stored as both completion time and run
        // time, so the display and the saved value agree.
        long elapsed = WelriVioTimerIntegrated.freeze(plugin);
        plugin.getConfig().set("state.completed-world", world);
        plugin.getConfig().set("state.completion-millis", elapsed);
        plugin.getConfig().set("state.run-elapsed-millis", elapsed);
        for (Player player : Bukkit.getOnlinePlayers()) plugin.trackParticipant(player);
        plugin.trackParticipant(firstReturner);

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("run", plugin.currentCycle());
        record.put("world", world);
        record.put("seed", Bukkit.getWorld(world).getSeed());
        record.put("duration-millis", elapsed);
        record.put("completed-at", Instant.now().toString());
        record.put("first-returner", firstReturner.getUniqueId().toString());

        Map<String, Object> team = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("state.run-team");
        if (section != null) team.putAll(section.getValues(false));
        record.put("team", team);
        // Each world gets one win entry under "wins.<world>". The team map is a shallow copy of
        // the values under "state.run-team".
        plugin.getConfig().createSection("wins." + world, record);
        plugin.saveConfig();

        // formatTime takes seconds. For example, 3,725,400 ms becomes 3725 s, which becomes
        // "01:02:05".
        String time = WelriVioTimerIntegrated.formatTime(elapsed / 1000L);
        // Uses the first returner's name when no team is recorded. Otherwise it joins the team
        // values in config order.
        String names = team.isEmpty()
                ? firstReturner.getName()
                : String.join(", ", team.values().stream().map(Object::toString).toList());
        plugin.messages().broadcast("chat.victory", Map.of(
                "run", plugin.currentCycle(), "time", time, "team", names, "seed", record.get("seed")));

        for (Player player : Bukkit.getOnlinePlayers()) {
            showVictory(player, elapsed);
        }

        // Three bursts at delays of 0, 20 and 40 ticks. Each burst checks again that the world has
        // not changed and no reset is under way.
        for (int burst = 0; burst < 3; burst++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!world.equals(plugin.activeWorldName()) || plugin.resetInProgress()) return;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.isDead()) continue;
                    // A failure is logged per player, so one bad launch does not stop the
                    // fireworks for the others.
                    try {
                        // The firework spawns two blocks above the player, on a cloned location so
                        // the player's own location is not moved.
                        launchFirework(player.getLocation().clone().add(0, 2, 0));
                    } catch (RuntimeException error) {
                        plugin.getLogger().log(Level.WARNING, "Could not launch victory firework", error);
                    }
                }
            }, burst * 20L);
        }
    }

    private void showVictory(Player player, long millis) {
        plugin.messages().showTitle(player, "victory", Map.of(
                "run", plugin.currentCycle(),
                "time", WelriVioTimerIntegrated.formatTime(millis / 1000L)));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    }

    private void launchFirework(Location location) {
        // The spawn consumer runs before the entity enters the world, so the tag is present before
        // any damage event can fire.
        location.getWorld().spawn(location, Firework.class, firework -> {
            firework.getPersistentDataContainer().set(FIREWORK_TAG, PersistentDataType.BYTE, (byte) 1);
            FireworkMeta meta = firework.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.LIME, Color.YELLOW)
                    .withFade(Color.WHITE)
                    .trail(true)
                    .flicker(true)
                    .build());
            meta.setPower(1);
            firework.setFireworkMeta(meta);
        });
    }

    /**
     * HIGHEST priority cancels the damage before MONITOR listeners see it. Only tagged fireworks
     * are affected, so other fireworks still deal damage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Firework firework
                && firework.getPersistentDataContainer().has(FIREWORK_TAG, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }
}
