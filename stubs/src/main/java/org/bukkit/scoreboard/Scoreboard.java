// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    final List<Objective> objectives = new ArrayList<>();

    /**
     * Ignores name and criteria; Bukkit throws when the name is taken.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        Objective objective = new Objective(this, displayName);
        objectives.add(objective);
        return objective;
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives) if (objective.slot == slot) return objective;
        return null;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives) objective.scores.remove(entry);
    }
}
