// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.inventory;

public record ItemStack(String type) {}
