// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    Location location;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() { return location.clone(); }
}
