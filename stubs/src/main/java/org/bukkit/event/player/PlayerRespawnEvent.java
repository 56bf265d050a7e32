// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public enum RespawnReason { DEATH, END_PORTAL }

    private final RespawnReason reason;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation, RespawnReason reason) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.reason = reason;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Null is accepted here, unlike Bukkit, which throws on a null location.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }
    public RespawnReason getRespawnReason() { return reason; }
}
