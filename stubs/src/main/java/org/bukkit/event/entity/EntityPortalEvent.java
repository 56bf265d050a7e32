// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

// Fired for entities other than players; the stand-in's only such entity is the console's nameless mob.
public class EntityPortalEvent extends Event implements Cancellable {
    private Location from;
    private Location to;
    private PortalType portalType;

    public EntityPortalEvent(Location from, Location to, PortalType portalType) {
        this.from = from;
        this.to = to;
        this.portalType = portalType;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
    public PortalType getPortalType() { return portalType; }
}
