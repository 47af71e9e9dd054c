// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.damagesource;

import java.util.Set;

/** The damage sources a level hands out. */
public class DamageSources {
    private final DamageSource generic = new DamageSource(new DamageType("generic", Set.of()), null, null);

    /** generic damage */
    public DamageSource m_269264_() {
        return generic;
    }
}
