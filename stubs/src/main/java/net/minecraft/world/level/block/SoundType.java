// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_154655_ = new SoundType("amethyst");

    /**
     * Only a place sound is kept; Minecraft's SoundType also holds break, step, hit and fall
     * sounds.
     */
    private final SoundEvent placeSound;

    private SoundType(String name) {
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + ".place"));
    }

    public SoundEvent m_56777_() {
        return placeSound;
    }
}
