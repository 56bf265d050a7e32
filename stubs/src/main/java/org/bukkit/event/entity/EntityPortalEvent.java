// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

// Fired for entities other than players, which the stand-in has none of to send through a portal.
public class EntityPortalEvent extends Event implements Cancellable {
    private Location from;
    private Location to;
    private PortalType portalType;

    public Location getFrom() { return from; }
    public void setTo(Location to) { this.to = to; }
    public PortalType getPortalType() { return portalType; }
}
