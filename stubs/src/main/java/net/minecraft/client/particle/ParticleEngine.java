// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** Particles are not simulated: creating one gives none. */
public class ParticleEngine {
    /** createParticle: null (no particle made) */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        return null;
    }
}
