// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager) {
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
