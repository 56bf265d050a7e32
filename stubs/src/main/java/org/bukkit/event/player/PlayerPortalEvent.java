// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to, cause);
    }

    // The stand-in builds no portal blocks, so there is nothing to search or create.
    public void setSearchRadius(int radius) {}
    public void setCanCreatePortal(boolean canCreate) {}
}
