// Stand-in for the Paper server that loads the plug-in (see README): it enables the plug-in that
// plugin.yml names, then plays one console action a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent.RespawnReason;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private static JavaPlugin plugin;

    private Server() {}

    public static void main(String[] args) throws Exception {
        run(new File(args.length > 0 ? args[0] : "run"), new BufferedReader(new InputStreamReader(System.in)));
    }

    // Runs the server in folder until `stop` or the end of input; the same folder again is a restart.
    public static void run(File folder, BufferedReader input) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] " + record.getMessage());
                for (Throwable error = record.getThrown(); error != null; error = error.getCause()) line.append("\n    ").append(error);
                System.out.println(line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        folder.mkdirs();
        Bukkit.start(folder, CONSOLE);
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        // The plug-in is built straight from the main class named in plugin.yml on the class path,
        // whereas Paper loads each plug-in jar through its own class loader.
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Bukkit.getPluginManager().enablePlugin(plugin);
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                act(line);
            } catch (RuntimeException error) {
                root.log(Level.SEVERE, "Action failed: " + line, error);
            }
        }
        Bukkit.getPluginManager().disablePlugin(plugin);
        Bukkit.getScheduler().joinAsyncTasks();
        for (World world : Bukkit.getWorlds()) world.save();
        System.out.println("Server stopped.");
    }

    private static void act(String line) {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "join" -> {
                Player player = Bukkit.players().computeIfAbsent(words[1], Player::new);
                player.setOp(words.length > 2 && words[2].equals("op"));
                player.online = true;
                Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> player(words[1]).online = false;
            case "give" -> player(words[1]).getInventory().items.add(new ItemStack(words[2]));
            case "tp" -> player(words[1]).teleport(new Location(Bukkit.getWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "die" -> die(player(words[1]));
            case "respawn" -> player(words[1]).respawn(words.length > 2 && words[2].equals("end") ? RespawnReason.END_PORTAL : RespawnReason.DEATH);
            case "portal" -> portal(player(words[1]), words[2].equals("nether"));
            case "mob" -> {
                // A mob enters a portal; the stand-in builds no portals, so its own destination is where it stands.
                Location from = new Location(Bukkit.getWorld(words[1]),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                EntityPortalEvent event = new EntityPortalEvent(from, from, PortalType.valueOf(words[5]));
                Bukkit.getPluginManager().callEvent(event);
                System.out.println("[mob] " + (event.isCancelled() ? "portal closed" : "portal to " + event.getTo()));
            }
            case "dragon" -> {
                World end = Bukkit.getWorld(words[1]);
                Bukkit.getPluginManager().callEvent(new EntityDeathEvent(new EnderDragon(end.getSpawnLocation()), new ArrayList<>()));
                end.getEnderDragonBattle().setPreviouslyKilled(true);
            }
            case "firework" -> player(words[1]).getWorld().spawn(player(words[1]).getLocation(), Firework.class, firework -> {});
            case "hit" -> {
                Player player = player(words[1]);
                for (Entity entity : player.getWorld().entities) {
                    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(entity);
                    Bukkit.getPluginManager().callEvent(event);
                    System.out.println("[" + player.getName() + "] hit by a firework: " + (event.isCancelled() ? "cancelled" : "damaged"));
                }
            }
            case "cmd", "tab" -> command(line.stripLeading().split(" ", 4));
            case "tick" -> {
                // Paced like a real server, 20 ticks a second, so that clocks see the time pass.
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    Bukkit.getScheduler().tick();
                    LockSupport.parkNanos(50_000_000L);
                }
            }
            case "status" -> status();
            default -> System.out.println("Unknown action: " + words[0]);
        }
    }

    private static Player player(String name) {
        Player player = Bukkit.players().get(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    // Drops are the player's items; the inventory is emptied and the player stays dead until respawned.
    private static void die(Player player) {
        player.setHealth(0);
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(player.getInventory().items),
                Component.text(player.getName() + " fell out of the world"));
        Bukkit.getPluginManager().callEvent(event);
        // The inventory is always emptied here; Paper keeps it when a handler sets keep-inventory
        // on the death event.
        player.getInventory().clear();
        // Drops are only printed; Paper spawns them as items where the player died.
        if (!event.getDrops().isEmpty()) System.out.println("[server] " + player.getName() + " dropped " + event.getDrops());
        if (event.deathMessage() != null) Bukkit.broadcast(event.deathMessage());
    }

    private static void portal(Player player, boolean nether) {
        Bukkit.getPluginManager().callEvent(new EntityPortalEnterEvent(player, player.getLocation(), nether ? PortalType.NETHER : PortalType.ENDER));
        // Both portal kinds offer the first world's spawn as destination, where Paper offers a
        // spot in the linked dimension.
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), Bukkit.getWorlds().getFirst().getSpawnLocation(),
                nether ? TeleportCause.NETHER_PORTAL : TeleportCause.END_PORTAL);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) System.out.println("[" + player.getName() + "] portal closed");
        else player.teleport(event.getTo(), event.getCause());
    }

    // words: cmd|tab, sender, command, the rest; a trailing space asks tab for the next argument.
    private static void command(String[] words) {
        CommandSender sender = words[1].equals("console") ? CONSOLE : player(words[1]);
        PluginCommand command = plugin.getCommand(words[2]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[2]));
        } else if (words[0].equals("tab")) {
            String[] args = words.length > 3 ? words[3].split(" ", -1) : new String[0];
            System.out.println("[" + sender.getName() + "] tab: " + command.tabComplete(sender, words[2], args));
        } else {
            command.execute(sender, words[2], words.length > 3 && !words[3].isBlank() ? words[3].strip().split(" +") : new String[0]);
        }
    }

    private static void status() {
        // Off-thread work such as deleting retired worlds is finished first, so the folders shown are settled.
        Bukkit.getScheduler().joinAsyncTasks();
        for (World world : Bukkit.getWorlds()) {
            System.out.println("world " + world.getName() + " " + world.getEnvironment() + " seed " + world.getSeed());
        }
        System.out.println("folders: " + String.join(" ", new TreeSet<>(List.of(Bukkit.getWorldContainer().list()))));
        for (Player player : Bukkit.players().values()) {
            System.out.println("player " + player.getName() + (player.isOnline() ? "" : " (offline)") + " at " + player.getLocation()
                    + " " + player.getGameMode() + " health " + player.getHealth() + " level " + player.getLevel()
                    + " items " + player.getInventory().items.size() + (player.isDead() ? " dead" : ""));
        }
        Objective sidebar = null;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getScoreboard() != null) sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
            System.out.println("[" + player.getName() + "] tab: " + CommandSender.plain(player.playerListHeader())
                    + " | " + CommandSender.plain(player.playerListFooter()));
        }
        if (sidebar == null) return;
        System.out.println("sidebar: " + CommandSender.plain(sidebar.displayName()));
        sidebar.scores.forEach((entry, score) -> System.out.println("  " + entry.replaceAll("§.", "") + ": " + score));
    }
}
