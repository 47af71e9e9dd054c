// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.flag;

/** The set of enabled experimental features; the stand-in has none. */
public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
