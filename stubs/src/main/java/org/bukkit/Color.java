// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public record Color(int rgb) {
    public static final Color LIME = new Color(0x00FF00), YELLOW = new Color(0xFFFF00), WHITE = new Color(0xFFFFFF);
}
