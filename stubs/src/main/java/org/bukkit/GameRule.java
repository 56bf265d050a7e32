// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>(false);

    final T defaultValue;

    private GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
