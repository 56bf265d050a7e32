// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends Entity implements CommandSender {
    private final String name;
    // An offline-mode server's id: the same name always gets the same id.
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory();
    private final Set<NamespacedKey> recipes = new HashSet<>();
    public boolean online;
    private boolean op;
    private double health = 20;
    private int level;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location respawnLocation;
    private Scoreboard scoreboard;
    private Component header = Component.empty();
    private Component footer = Component.empty();

    public Player(String name) {
        super(Bukkit.getWorlds().getFirst().getSpawnLocation());
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public class Spigot {
        public void respawn() {
            if (isDead()) Player.this.respawn(PlayerRespawnEvent.RespawnReason.DEATH);
        }
    }

    public Spigot spigot() { return new Spigot(); }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public void setOp(boolean op) { this.op = op; }

    // An op has every permission, other players none.
    @Override
    public boolean hasPermission(String permission) { return op; }

    public boolean isDead() { return health <= 0; }
    public double getHealth() { return health; }
    /**
     * No range check; Paper rejects health below 0 or above the maximum with an
     * IllegalArgumentException.
     */
    public void setHealth(double health) { this.health = health; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /**
     * Gives 20 for any attribute; Paper returns the player's own attribute instance, or null where
     * the attribute does not apply.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(20); }
    /**
     * The point is kept whether or not force is set; in Paper, force decides whether it is kept
     * without a valid bed or anchor.
     */
    public void setRespawnLocation(Location location, boolean force) { respawnLocation = location; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    /**
     * A new, empty progress on each call, so nothing is ever awarded and revoking changes nothing
     * that lasts; Paper reports the player's real progress.
     */
    public AdvancementProgress getAdvancementProgress(Advancement advancement) { return new AdvancementProgress(); }
    public Collection<NamespacedKey> getDiscoveredRecipes() { return Set.copyOf(recipes); }
    public int undiscoverRecipes(Collection<NamespacedKey> keys) {
        int before = recipes.size();
        recipes.removeAll(keys);
        return before - recipes.size();
    }
    // No potion effects are modelled.
    public Collection<PotionEffect> getActivePotionEffects() { return List.of(); }
    public void removePotionEffect(PotionEffectType type) {}

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    public Component playerListHeader() { return header; }
    public Component playerListFooter() { return footer; }

    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to, cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        return true;
    }

    // To the respawn point, else the first world's spawn, wherever the event sends the player.
    public void respawn(PlayerRespawnEvent.RespawnReason reason) {
        Location point = respawnLocation != null ? respawnLocation : Bukkit.getWorlds().getFirst().getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, point, reason);
        Bukkit.getPluginManager().callEvent(event);
        health = 20;
        System.out.println("[" + name + "] respawned at " + event.getRespawnLocation());
        moveTo(event.getRespawnLocation());
    }

    private void moveTo(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
    }

    // Not simulated: the stand-in has no screens, movement, hunger, air or damage.
    public void closeInventory() {}
    public void setFlying(boolean flying) {}
    public void setAllowFlight(boolean allow) {}
    public void setFallDistance(float distance) {}
    public void setItemOnCursor(ItemStack item) {}
    public void setExp(float exp) {}
    public void setTotalExperience(int exp) {}
    public void setFoodLevel(int food) {}
    public void setSaturation(float saturation) {}
    public void setExhaustion(float exhaustion) {}
    public void setFireTicks(int ticks) {}
    public int getMaximumAir() { return 300; }
    public void setRemainingAir(int air) {}
    public void setFreezeTicks(int ticks) {}
    public void setNoDamageTicks(int ticks) {}
    public void setAbsorptionAmount(double amount) {}
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
}
