// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
