// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {}
}
