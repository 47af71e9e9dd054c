// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    /** createVariableRangeEvent(ResourceLocation). */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    public String toString() { return "SoundEvent[" + location + "]"; }
}
