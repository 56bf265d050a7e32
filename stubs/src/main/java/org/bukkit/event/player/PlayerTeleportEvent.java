// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public enum TeleportCause { PLUGIN, NETHER_PORTAL, END_PORTAL }

    private final Location from;
    private final TeleportCause cause;
    private Location to;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    /**
     * Bukkit rejects a null destination here; this stub keeps it.
     */
    public void setTo(Location to) { this.to = to; }
    public TeleportCause getCause() { return cause; }
}
