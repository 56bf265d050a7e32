// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.boss;

public class DragonBattle {
    private boolean previouslyKilled;

    public boolean hasBeenPreviouslyKilled() { return previouslyKilled; }

    public void setPreviouslyKilled(boolean previouslyKilled) { this.previouslyKilled = previouslyKilled; }
}
