/*
 * Spawns ambient particles for the energy core and for the siege block. Each emitter looks up the
 * block's MeshAnimationState and reads the current eased param values, so the particles fade in
 * and out along with the animation. When a block has no state, fixed fallback values are used
 * instead. The dust colour comes from a priority chain of params above 0.5. Spawn thresholds grow
 * linearly with the params. A low-power core or a disarmed siege block returns early after at most
 * one sparse particle.
 */
package com.melvora.core.client.mesh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Ambient particles for mesh blocks, driven by the block's current animation params.
 */
public final class MeshBlockEffects {
    /**
     * Dust options take an RGB colour and a size. The core uses CYAN, AMBER, RED and CRIMSON, and
     * the siege block uses AMBER, ORANGE, RED and CRIMSON.
     */
    private static final DustParticleOptions CYAN = new DustParticleOptions(new Vector3f(0.30f, 0.82f, 1.00f), 0.75f);
    private static final DustParticleOptions AMBER = new DustParticleOptions(new Vector3f(1.00f, 0.62f, 0.14f), 0.70f);
    private static final DustParticleOptions ORANGE = new DustParticleOptions(new Vector3f(1.00f, 0.42f, 0.10f), 0.80f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.00f, 0.12f, 0.08f), 0.90f);
    private static final DustParticleOptions CRIMSON = new DustParticleOptions(new Vector3f(0.86f, 0.04f, 0.34f), 1.00f);

    private MeshBlockEffects() {
    }

    /** Particle emitter for the futuristic energy core. */
    public static void core(Level level, BlockPos pos, RandomSource random) {
        // The particles follow the block's own params; without a state, defaults apply.
        MeshAnimationState s = MeshBlockStates.at(level, pos);
        // With no state, power falls back to 1, so a stateless core takes the full emission path
        // and not the low-power branch.
        float power = s == null ? 1f : s.param("potencia");
        float danger = s == null ? 0f : s.param("perigo");
        float breach = s == null ? 0f : s.param("rompido");
        float amber = s == null ? 0f : s.param("ambar");
        float recovering = s == null ? 0f : s.param("recuperando");
        // x and z are centred on the block, and y is the block's base, so each height below is
        // measured from the floor.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_();
        double z = pos.m_123343_() + 0.5;
        if (power < 0.2f) { // low power: only occasional particles above the block
            if (random.m_188503_(18) == 0) {
                level.m_7106_(ParticleTypes.f_123762_, x + (random.m_188500_() - 0.5) * 1.2, y + 2.85,
                        z + (random.m_188500_() - 0.5) * 1.2, 0.0, 0.02, 0.0);
            }
            return;
        }
        // The first match wins: with breach 0.6 and danger 0.9 the mote is CRIMSON, and it is CYAN
        // only when breach, danger and amber are all at most 0.5.
        ParticleOptions mote = breach > 0.5f ? CRIMSON : danger > 0.5f ? RED : amber > 0.5f ? AMBER : CYAN;
        // The threshold scales with power: 0.45 at power 1 and 0.225 at power 0.5.
        if (random.m_188501_() < 0.45F * power) {
            double a = random.m_188500_() * Math.PI * 2.0;
            double r = 0.10 + random.m_188500_() * 0.35;
            // The spawn offset is along (cos a, sin a) * r, so a horizontal velocity along the
            // same direction times -0.02 points back toward the centre.
            double inward = recovering > 0.5f ? -0.02 : 0.0; // motes drift inward while recovering
            level.m_7106_(mote, x + Math.cos(a) * r, y + 0.75 + random.m_188500_() * 0.25, z + Math.sin(a) * r,
                    Math.cos(a) * inward, 0.02 + random.m_188500_() * 0.02 + danger * 0.02, Math.sin(a) * inward);
        }
        // This runs only in danger, and the threshold rises with breach: 0.25 at breach 0 and 0.75
        // at breach 1. The particle spawns on a ring of radius 0.7 and moves outward at 0.05.
        if (danger > 0.5f && random.m_188501_() < 0.25F + 0.5F * breach) {
            double a = random.m_188500_() * Math.PI * 2.0;
            level.m_7106_(ParticleTypes.f_175830_, x + Math.cos(a) * 0.7, y + 0.80 + random.m_188500_() * 1.2,
                    z + Math.sin(a) * 0.7, Math.cos(a) * 0.05, 0.05, Math.sin(a) * 0.05);
        }
        // Only during a breach, a third particle kind is spawned well above the core at y + 2.2.
        if (breach > 0.5f && random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123755_, x + (random.m_188500_() - 0.5), y + 2.2,
                    z + (random.m_188500_() - 0.5), 0.0, 0.04, 0.0);
        }
    }

    /** Particle emitter driven by the siege params. */
    public static void siege(Level level, BlockPos pos, RandomSource random) {
        // The colour steps amber, orange, red, crimson with the params; once disarmed only a
        // little rising dust remains.
        MeshAnimationState s = MeshBlockStates.at(level, pos);
        // The fallback of 0.3 keeps a stateless block emitting, with a dust threshold of 0.15 +
        // 0.6 * 0.3 = 0.33.
        float energy = s == null ? 0.3f : s.param("energizado");
        float spin = s == null ? 0f : s.param("giro");
        float breach = s == null ? 0f : s.param("rompido");
        float done = s == null ? 0f : s.param("desarmado");
        float orange = s == null ? 0f : s.param("laranja");
        float red = s == null ? 0f : s.param("vermelho");
        float crimson = s == null ? 0f : s.param("carmesim");
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_();
        double z = pos.m_123343_() + 0.5;
        // Once desarmado passes 0.5, the block spawns at most one particle at the centre and skips
        // all colour, spark and breach emission.
        if (done > 0.5f) {
            if (random.m_188503_(8) == 0) {
                level.m_7106_(ParticleTypes.f_123762_, x, y + 0.95, z, 0.0, 0.02, 0.0);
            }
            return;
        }
        // The priority runs crimson, then red, then orange, with amber as the fallback when none
        // passes 0.5.
        ParticleOptions mote = crimson > 0.5f ? CRIMSON : red > 0.5f ? RED : orange > 0.5f ? ORANGE : AMBER;
        // The threshold runs from 0.15 at energy 0 to 0.75 at energy 1, and higher energy also
        // adds up to 0.03 of upward speed.
        if (random.m_188501_() < 0.15F + 0.6F * energy) { // dust rising from the centre
            level.m_7106_(mote, x + (random.m_188500_() - 0.5) * 0.08, y + 0.93,
                    z + (random.m_188500_() - 0.5) * 0.08, 0.0, 0.025 + random.m_188500_() * 0.02 + 0.03 * energy, 0.0);
        }
        // spin is capped at 1, so the spark threshold never goes above 0.04 + 0.10 = 0.14.
        if (random.m_188501_() < 0.04F + 0.10F * Math.min(1f, spin)) { // sparks at one of the four diagonal corners
            // The angle is k * 90° + 45° for k from the roll, which picks one of the four diagonal
            // corners at radius 0.15.
            double a = random.m_188503_(4) * Math.PI / 2.0 + Math.PI / 4.0;
            level.m_7106_(ParticleTypes.f_175830_, x + Math.cos(a) * 0.15, y + 0.98, z + Math.sin(a) * 0.15, 0.0, 0.02, 0.0);
        }
        if (random.m_188501_() < 0.07F + 0.4F * breach) {
            double a = random.m_188503_(4) * Math.PI / 2.0 + Math.PI / 4.0;
            // The particle type switches once breach passes 0.5, and the upward speed grows from
            // 0.01 to 0.04 as breach goes from 0 to 1.
            level.m_7106_(breach > 0.5f ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                    x + Math.cos(a) * 0.38, y + 0.35, z + Math.sin(a) * 0.38, 0.0, 0.01 + 0.03 * breach, 0.0);
        }
    }
}
