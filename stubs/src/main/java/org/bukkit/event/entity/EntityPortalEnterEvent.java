// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityPortalEnterEvent extends Event {
    private final Entity entity;
    private final Location location;
    private final PortalType portalType;

    public EntityPortalEnterEvent(Entity entity, Location location, PortalType portalType) {
        this.entity = entity;
        this.location = location;
        this.portalType = portalType;
    }

    public Entity getEntity() { return entity; }
    public Location getLocation() { return location; }
    public PortalType getPortalType() { return portalType; }
}
