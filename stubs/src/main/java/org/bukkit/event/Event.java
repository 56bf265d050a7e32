// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.event;

// Holds the flag that the Cancellable events expose.
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
