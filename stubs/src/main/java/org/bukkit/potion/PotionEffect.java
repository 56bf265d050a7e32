// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
