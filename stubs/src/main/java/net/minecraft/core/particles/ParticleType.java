// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    ParticleType() {}
}
