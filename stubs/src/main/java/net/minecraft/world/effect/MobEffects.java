// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.effect;

public class MobEffects {
    /** invisibility */
    public static final MobEffect f_19609_ = new MobEffect("effect.minecraft.invisibility");
    /** glowing */
    public static final MobEffect f_19619_ = new MobEffect("effect.minecraft.glowing");
    /** slow_falling */
    public static final MobEffect f_19591_ = new MobEffect("effect.minecraft.slow_falling");
}
