// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    Fluid() {
        this.defaultState = new FluidState(this);
    }

    public final FluidState m_76145_() {
        return defaultState;
    }
}
