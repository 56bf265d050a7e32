// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
