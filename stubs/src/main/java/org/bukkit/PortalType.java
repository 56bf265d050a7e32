// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public enum PortalType { NETHER, ENDER, END_GATEWAY, CUSTOM }
