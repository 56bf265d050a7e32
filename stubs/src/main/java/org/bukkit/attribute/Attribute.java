// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
