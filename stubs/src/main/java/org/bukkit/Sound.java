// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public enum Sound { UI_TOAST_CHALLENGE_COMPLETE, BLOCK_NOTE_BLOCK_PLING }
