// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** Fluid tags as the vanilla data defines them: "water" holds water, "lava" holds lava. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        String path = tag.location().m_135815_();
        return fluid == Fluids.f_76193_ && path.equals("water") || fluid == Fluids.f_76195_ && path.equals("lava");
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }
}
