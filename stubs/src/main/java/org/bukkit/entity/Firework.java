// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class Firework extends Entity {
    private final PersistentDataContainer data = new PersistentDataContainer();
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        super(location);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * Returns the stored meta itself, where Paper returns a copy.
     */
    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }
}
