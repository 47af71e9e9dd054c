// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

import java.util.Random;

/** A seedable random source. */
public interface RandomSource {
    /** create(). */
    static RandomSource m_216327_() { return new Plain(new Random()); }

    /** setSeed(long). */
    void m_188584_(long seed);
    /** nextInt(int). */
    int m_188503_(int bound);
    /** nextFloat(). */
    float m_188501_();
    /** nextDouble(). */
    double m_188500_();

    /** The plain java.util.Random behind every source here. */
    final class Plain implements RandomSource {
        private final Random random;
        public Plain(Random random) { this.random = random; }
        public void m_188584_(long seed) { random.setSeed(seed); }
        public int m_188503_(int bound) { return random.nextInt(bound); }
        public float m_188501_() { return random.nextFloat(); }
        public double m_188500_() { return random.nextDouble(); }
    }
}
