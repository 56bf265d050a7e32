// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {}
