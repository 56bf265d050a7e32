// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends Entity {
    public EnderDragon(Location location) {
        super(location);
    }
}
