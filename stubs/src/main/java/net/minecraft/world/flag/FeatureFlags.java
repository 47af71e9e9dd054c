// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** DEFAULT_FLAGS */
    public static final FeatureFlagSet f_244377_ = FeatureFlagSet.EMPTY;

    private FeatureFlags() {
    }
}
