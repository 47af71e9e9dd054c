// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.particles;

/** A particle with no options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType() {}
}
