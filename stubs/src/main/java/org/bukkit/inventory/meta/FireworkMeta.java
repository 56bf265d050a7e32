// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

// The stand-in draws nothing, so effects and power are not kept.
public class FireworkMeta {
    public void addEffect(FireworkEffect effect) {}
    public void setPower(int power) {}
}
