// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard scoreboard;
    public final Map<String, Integer> scores = new LinkedHashMap<>();
    private Component displayName;
    DisplaySlot slot;

    Objective(Scoreboard scoreboard, Component displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public Score getScore(String entry) { return new Score(this, entry); }
    /**
     * Unlike the library, later calls on an unregistered objective do not throw.
     */
    public void unregister() { scoreboard.objectives.remove(this); }
}
