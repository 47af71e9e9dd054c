// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.core.particles;

/** What to spawn; particles are drawn by nobody here. */
public interface ParticleOptions {
}
