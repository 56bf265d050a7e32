// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public class WorldBorder {
    private final World world;

    WorldBorder(World world) {
        this.world = world;
    }

    // Minecraft's default border, centred on 0, 0.
    public double getSize() { return 59_999_968; }

    public Location getCenter() { return new Location(world, 0, 0, 0); }
}
