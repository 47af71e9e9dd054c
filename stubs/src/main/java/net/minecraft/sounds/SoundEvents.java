// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the project plays (sound is a no-op here; the names are kept for reading). */
public class SoundEvents {
    private SoundEvents() {}

    /** UI_BUTTON_CLICK. */
    public static final Holder<SoundEvent> f_12490_ = Holder.m_205709_(sound("ui.button.click"));
    /** NOTE_BLOCK_BASS. */
    public static final Holder<SoundEvent> f_12209_ = Holder.m_205709_(sound("block.note_block.bass"));
    /** AMETHYST_BLOCK_CHIME. */
    public static final SoundEvent f_11871_ = sound("block.amethyst_block.chime");
    /** AMETHYST_CLUSTER_HIT. */
    public static final SoundEvent f_144243_ = sound("block.amethyst_cluster.hit");
    /** A block-break sound. */
    public static final SoundEvent f_12019_ = sound("block.stone.break");
    /** EXPERIENCE_ORB_PICKUP. */
    public static final SoundEvent f_12275_ = sound("entity.experience_orb.pickup");
    /** A menu chime added in 1.20. */
    public static final SoundEvent f_276532_ = sound("block.note_block.chime");

    private static SoundEvent sound(String name) { return SoundEvent.m_262824_(new ResourceLocation(name)); }
}
