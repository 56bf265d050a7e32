// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL_LARGE }

    public static Builder builder() {
        return new Builder();
    }

    // The stand-in draws nothing, so the look is not kept.
    public static final class Builder {
        public Builder with(Type type) { return this; }
        public Builder withColor(Color... colors) { return this; }
        public Builder withFade(Color... colors) { return this; }
        public Builder trail(boolean trail) { return this; }
        public Builder flicker(boolean flicker) { return this; }
        public FireworkEffect build() { return new FireworkEffect(); }
    }
}
