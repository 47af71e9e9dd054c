/*
 * Turns siege state changes reported to the client into short explosion effects. A client tick
 * handler compares each tracked siege's state with the one stored on the previous tick. When a
 * siege changes to breached or core-destroyed, it queues a Blast, then emits particles for every
 * queued blast according to its age. Three more handlers read the same BLASTS queue: one draws
 * glow geometry in the world, one tints the screen and one shakes the camera. All ages are
 * SiegeSceneClock ticks since the blast's start, so every handler agrees on timing. The queue and
 * the state memory are cleared whenever the client world changes or disappears.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.CoreClientState;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.network.StatePackets;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Choreographed siege expressions rendered from authoritative state changes.
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeExplosion {

    /**
     * Squared so it can be compared with a squared distance: blasts centered more than 160 blocks
     * from the player are never queued.
     */
    private static final double SEE_SQR = 160D * 160D;
    /**
     * Cap on blasts alive at once; start evicts the oldest to stay under it.
     */
    private static final int MAX_BLASTS = 6;
    /**
     * Lifetime in clock ticks: tick removes a blast at age 64 and render skips it. Every timeline
     * in this class (the longest ends at 42) finishes before then.
     */
    private static final int LIFE = 64;
    private static final float TAU = (float) (Math.PI * 2D);

    /**
     * DEVICE and CORE both come from a change to BREACHED, and CORE_DESTROYED from a change to
     * CORE_DESTROYED. Only CORE takes different branches: no detonation, no camera shake and a
     * pink screen flash.
     */
    private enum Kind { DEVICE, CORE, CORE_DESTROYED }

    /**
     * ground is the block y of the source position and is the floor for the column, the waves and
     * the terrain debris. size scales every radius (1.0 or 1.5). start is the clock time when the
     * blast was queued.
     */
    private record Blast(Kind kind, Vec3 center, double ground, float size, long start) {}

    /**
     * Kept oldest first, so start can evict from the front; tick, render, screen and camera all
     * iterate it.
     */
    private static final ArrayDeque<Blast> BLASTS = new ArrayDeque<>();
    // Previous-state memory: an explosion is only ever triggered by an observed change.
    private static final Map<UUID, SiegeState> STATES = new HashMap<>();
    /**
     * Held only to compare by reference with the current client world; a different instance
     * triggers reset.
     */
    private static Object world;

    private SiegeExplosion() {}

    /**
     * Runs at END phase once per client tick. Observed transitions are turned into blasts before
     * expiry and particle emission, so a blast queued on this tick gets its age-0 burst
     * immediately.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Also nulls world, so the next tick that has a world takes the reassignment branch
            // below.
            reset();
            return;
        }
        // States remembered in another world must not be compared with this one, or a stale value
        // could look like a fresh transition.
        if (world != mc.f_91073_) {
            reset();
            world = mc.f_91073_;
        }
        // While paused nothing is compared or spawned, but STATES is kept, so a change made during
        // the pause still fires on resume.
        if (mc.m_91104_()) return;
        // Event age follows authoritative simulation, not wall-clock menu duration.
        long now = SiegeSceneClock.now(mc.f_91073_);

        // Drop memory for sieges that left tracking so an out-of-range return is
        // never mistaken for an observed hit.
        STATES.keySet().retainAll(CoreClientState.sieges().keySet());
        for (StatePackets.SiegeSnapshotS2C siege : CoreClientState.sieges().values()) {
            // An ordinal outside the enum becomes null; null is stored and compared like any other
            // state, so a change from null to BREACHED still triggers.
            SiegeState state = state(siege.state());
            // known must be read before put. A siege seen for the first time only records its
            // baseline, so one that enters tracking already breached plays nothing.
            boolean known = STATES.containsKey(siege.id());
            SiegeState before = STATES.put(siege.id(), state);
            // An unchanged state is skipped, so each transition fires at most once.
            if (!known || state == before) continue;
            BlockPos device = siege.position();
            BlockPos core = siege.corePosition();
            if (state == SiegeState.BREACHED) {
                // Each breach blast needs the matching block still at its position; blockAt
                // rejects a null position, so a breach yields zero, one or two blasts.
                if (blockAt(mc, device, CoreBlocks.FUTURISTIC_ENERGY_CORE.get().m_49966_())) {
                    // Centered on the block's middle and raised 0.92; ground keeps the block's own
                    // y for the floor effects.
                    start(mc, Kind.DEVICE, new Vec3(device.m_123341_() + 0.5, device.m_123342_() + 0.92, device.m_123343_() + 0.5), device.m_123342_(), 1.0F, now);
                }
                if (blockAt(mc, core, CoreBlocks.BASE_CORE.get().m_49966_())) {
                    start(mc, Kind.CORE, new Vec3(core.m_123341_() + 0.5, core.m_123342_() + 1.6, core.m_123343_() + 0.5), core.m_123342_(), 1.0F, now);
                }
            } else if (state == SiegeState.CORE_DESTROYED && core != null && mc.f_91073_.m_46749_(core)) {
                // Core destruction gets a single, larger blast at the core.
                start(mc, Kind.CORE_DESTROYED, new Vec3(core.m_123341_() + 0.5, core.m_123342_() + 1.5, core.m_123343_() + 0.5), core.m_123342_(), 1.5F, now);
            }
        }

        // Drops blasts at age 64 or more, and also any whose start lies in the future because the
        // clock now reads lower. Example: start 100, now 164 gives age 64 and removal.
        BLASTS.removeIf(b -> now - b.start() >= LIFE || now < b.start());
        // Ages are whole ticks, so bursts keyed to an exact age fire only on a tick whose age
        // equals that value.
        for (Blast blast : BLASTS) particles(mc, blast, (int) (now - blast.start()));
    }

    private static void start(Minecraft mc, Kind kind, Vec3 center, double ground, float size, long now) {
        // Distance is checked once, when the blast is queued; a queued blast stays even if the
        // player later moves away.
        if (mc.f_91074_.m_20238_(center) > SEE_SQR) return;
        while (BLASTS.size() >= MAX_BLASTS) BLASTS.removeFirst();
        BLASTS.addLast(new Blast(kind, center, ground, size, now));
    }

    /**
     * Compares the block type only, not the full state, and requires a non-null position that
     * passes the level's check before the block is read.
     */
    private static boolean blockAt(Minecraft mc, BlockPos pos, BlockState expected) {
        return pos != null && mc.f_91073_.m_46749_(pos)
                && mc.f_91073_.m_8055_(pos).m_60713_(expected.m_60734_());
    }

    private static void reset() {
        BLASTS.clear();
        STATES.clear();
        world = null;
    }

    /**
     * Maps the ordinal from the packet back to the enum, returning null instead of throwing when
     * it is negative or too large.
     */
    private static SiegeState state(int ordinal) {
        SiegeState[] values = SiegeState.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Emits one tick's particles for a blast: one-shot bursts at ages 0 and 10, sparse smoke every
     * fourth tick, and terrain debris along the ground front on even ages. Every count is scaled
     * by the particle setting through n.
     */
    private static void particles(Minecraft mc, Blast b, int age) {
        RandomSource r = mc.f_91073_.f_46441_;
        // The multiplier is 1, 0.5 or 0.25 depending on the particle setting; n keeps every set at
        // least one, e.g. n(7, 0.25) = round(1.75) = 2.
        float m = mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL ? 1.0F
                : mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 0.5F : 0.25F;
        float s = b.size();
        Vec3 c = b.center();

        // Device and core-destroyed blasts detonate; a core lock (CORE) only
        // bursts into shards and sparks.
        boolean blast = b.kind() != Kind.CORE;
        if (blast) {
            if (age == 0) {
                for (int i = 0; i < n(7, m); i++) {
                    Vec3 o = inSphere(r, 1.3D * s);
                    // Created through the particle engine directly, so the velocity is not
                    // reapplied. The first motion argument is 0.5 to 1.0, and abs keeps the offset
                    // at or above the center, scaled by 0.8.
                    Particle p = mc.f_91061_.m_107370_(ParticleTypes.f_123813_,
                            c.f_82479_ + o.f_82479_, c.f_82480_ + Math.abs(o.f_82480_) * 0.8D, c.f_82481_ + o.f_82481_,
                            0.5D + r.m_188500_() * 0.5D, 0.0D, 0.0D);
                    if (p != null) p.m_107253_(1.0F, 0.7F + 0.15F * r.m_188501_(), 0.4F);
                }
                for (int i = 0; i < n(18, m); i++) {
                    // Outward speed scales with blast size, the upward share of the direction is
                    // 0.15 to 0.65, and the lifetime is 14 to 27 ticks.
                    Particle p = throwOut(mc, r, ParticleTypes.f_123744_, c, (0.3D + 0.35D * r.m_188500_()) * s, 0.15D, 0.65D, 14 + r.m_188503_(14));
                    if (p != null) p.m_6569_(1.0F + 0.4F * r.m_188501_());
                }
                for (int i = 0; i < n(14, m); i++) {
                    // Faster and shorter-lived than the previous set: speed 0.6 to 1.1 times size,
                    // lifetime 6 to 10 ticks.
                    Particle p = throwOut(mc, r, ParticleTypes.f_175830_, c, (0.6D + 0.5D * r.m_188500_()) * s, 0.1D, 0.7D, 6 + r.m_188503_(5));
                    if (p != null) p.m_107253_(1.0F, 0.82F, 0.55F);
                }
                for (int i = 0; i < n(8, m); i++) {
                    // A random horizontal angle with speed 0.12 to 0.28 times size, plus an upward
                    // speed of 0.32 to 0.57.
                    double a = r.m_188500_() * TAU;
                    double v = (0.12D + 0.16D * r.m_188500_()) * s;
                    spawn(mc, ParticleTypes.f_123756_, c.f_82479_, c.f_82480_, c.f_82481_, Math.cos(a) * v, 0.32D + 0.25D * r.m_188500_(), Math.sin(a) * v);
                }
            }
            // Second burst, placed 0.8 to 2.2 times size above the center.
            if (age == 10) {
                for (int i = 0; i < n(4, m); i++) {
                    Vec3 o = inSphere(r, 1.0D * s);
                    Particle p = mc.f_91061_.m_107370_(ParticleTypes.f_123813_,
                            c.f_82479_ + o.f_82479_, c.f_82480_ + (0.8D + 1.4D * r.m_188500_()) * s, c.f_82481_ + o.f_82481_,
                            0.8D + r.m_188500_() * 0.4D, 0.0D, 0.0D);
                    if (p != null) p.m_107253_(1.0F, 0.55F, 0.32F);
                }
                for (int i = 0; i < n(6, m); i++) {
                    Vec3 o = inSphere(r, 1.2D * s);
                    // Drift velocity follows the offset direction, so these spread away from the
                    // center as they rise.
                    spawn(mc, ParticleTypes.f_123755_, c.f_82479_ + o.f_82479_, c.f_82480_ + 0.5D, c.f_82481_ + o.f_82481_,
                            o.f_82479_ * 0.04D, 0.06D + 0.06D * r.m_188500_(), o.f_82481_ * 0.04D);
                }
            }
            // Slow drifting smoke, spread across the first part of the life and
            // sparse so it reads as debris in the air rather than a fog wall.
            if (age >= 6 && age <= 42 && age % 4 == 2 && r.m_188501_() < Math.max(0.5F, m)) {
                // Fires at ages 6, 10, ..., 42, so at most ten smoke puffs. Chance per step is
                // max(0.5, m), which is certain at the full setting and one half otherwise.
                Vec3 o = inSphere(r, 0.7D * s);
                Particle p = spawn(mc, ParticleTypes.f_123777_, c.f_82479_ + o.f_82479_, c.f_82480_ + 0.3D, c.f_82481_ + o.f_82481_,
                        o.f_82479_ * 0.02D, 0.05D + 0.04D * r.m_188500_(), o.f_82481_ * 0.02D);
                if (p != null) {
                    p.m_107253_(0.42F, 0.39F, 0.37F);
                    // Lifetime 50 to 79 ticks.
                    p.m_107257_(50 + r.m_188503_(30));
                }
            }
        } else if (age == 0) {
            // A core lock fires no center flash; glass shards fly outward with
            // pale and pink sparks.
            BlockState[] glass = {Blocks.f_50203_.m_49966_(), Blocks.f_50203_.m_49966_(),
                    Blocks.f_50209_.m_49966_(), Blocks.f_50147_.m_49966_(),
                    Blocks.f_50214_.m_49966_()};
            // The shard block is picked uniformly by index; the first state appears twice in the
            // array, so it is chosen two times in five.
            for (int i = 0; i < n(30, m); i++) {
                Particle p = throwOut(mc, r, new BlockParticleOption(ParticleTypes.f_123794_, glass[r.m_188503_(glass.length)]),
                        c, 0.18D + 0.25D * r.m_188500_(), 0.2D, 0.55D, 40 + r.m_188503_(30));
                if (p != null) p.m_6569_(1.5F + r.m_188501_());
            }
            for (int i = 0; i < n(14, m); i++) {
                Particle p = throwOut(mc, r, ParticleTypes.f_123810_, c, 0.06D + 0.1D * r.m_188500_(), 0.0D, 0.4D, 30 + r.m_188503_(20));
                if (p != null) p.m_107253_(0.75F, 0.95F, 1.0F);
            }
            for (int i = 0; i < n(10, m); i++) {
                Particle p = throwOut(mc, r, ParticleTypes.f_175830_, c, 0.5D + 0.4D * r.m_188500_(), 0.1D, 0.6D, 6 + r.m_188503_(5));
                if (p != null) p.m_107253_(1.0F, 0.35F, 0.5F);
            }
        }

        // Debris from the actual terrain, thrown up along the ground wave front.
        double front = ringRadius(b, age);
        // front is 0 once the ring's life ends (age 18, or 20 for CORE), so debris stops there;
        // even ages only.
        if (front > 0 && age % 2 == 0) {
            for (int i = 0; i < n(blast ? 8 : 5, m); i++) {
                double a = r.m_188500_() * TAU;
                double x = c.f_82479_ + Math.cos(a) * front;
                double z = c.f_82481_ + Math.sin(a) * front;
                // No qualifying block under that point means the particle is skipped, so fewer
                // than n may spawn.
                BlockState ground = groundAt(mc, x, b.ground(), z);
                if (ground == null) continue;
                // Placed 0.1 above the ground y and thrown outward along the same angle that
                // located it on the ring.
                Particle p = spawn(mc, new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        x, b.ground() + 0.1D, z,
                        Math.cos(a) * 0.12D, 0.22D + 0.18D * r.m_188500_(), Math.sin(a) * 0.12D);
                if (p != null) p.m_6569_(1.3F);
            }
        }
    }

    // Shared front for the terrain debris and the drawn ground wave.
    private static double ringRadius(Blast b, double age) {
        // Ring life is 18 ticks for detonations and 20 for CORE. Both the debris and the drawn
        // wave treat the 0 returned at the end as no ring.
        double life = b.kind() == Kind.CORE ? 20.0D : 18.0D;
        double reach = b.kind() == Kind.CORE ? 10.0D : 10.0D;
        if (age >= life) return 0.0D;
        // Grows from 0.8·size toward 10·size. Example: size 1, age 9, life 18 gives easeOut(0.5) =
        // 0.875, so 0.8 + 9.2 × 0.875 = 8.85. age is a double so render can pass fractional ages.
        return b.size() * (0.8D + (reach - 0.8D) * easeOut(age / life));
    }

    // Nearest solid model block at or up to three blocks below the spawn height.
    private static BlockState groundAt(Minecraft mc, double x, double ground, double z) {
        // Starts in the block at the ground y and checks at most four blocks: y down to y-3.
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(x, ground + 0.5D, z).m_122032_();
        for (int y = 0; y < 4; y++) {
            // An unloaded position ends the search with null instead of reading the block.
            if (!mc.f_91073_.m_46749_(pos)) return null;
            BlockState state = mc.f_91073_.m_8055_(pos);
            // Needs a non-air state drawn as a model that also passes the state's check at this
            // position; only such a state is usable for block particles.
            if (!state.m_60795_() && state.m_60799_() == RenderShape.MODEL
                    && state.m_60804_(mc.f_91073_, pos)) {
                return state;
            }
            pos.m_122184_(0, -1, 0);
        }
        return null;
    }

    // Spawns one particle flung outward on a random lateral direction and speed.
    private static Particle throwOut(Minecraft mc, RandomSource r, ParticleOptions type, Vec3 c,
                                     double speed, double upMin, double upMax, int life) {
        // up is the vertical part of a unit direction and h its horizontal part, so the total
        // speed equals speed. Example: up 0.6 gives h 0.8. max guards against up above 1.
        double a = r.m_188500_() * TAU;
        double up = Mth.m_14139_(r.m_188500_(), upMin, upMax);
        double h = Math.sqrt(Math.max(0.0D, 1.0D - up * up));
        Particle p = spawn(mc, type, c.f_82479_, c.f_82480_, c.f_82481_, Math.cos(a) * h * speed, up * speed, Math.sin(a) * h * speed);
        // Overrides the particle's default lifetime; callers pass ages in ticks.
        if (p != null) p.m_107257_(life);
        return p;
    }

    // Sets the velocity again after creation so the particle keeps exactly the given motion.
    private static Particle spawn(Minecraft mc, ParticleOptions type, double x, double y, double z,
                                  double vx, double vy, double vz) {
        // Callers check for null, since no particle may be returned.
        Particle p = mc.f_91061_.m_107370_(type, x, y, z, vx, vy, vz);
        if (p != null) p.m_172260_(vx, vy, vz);
        return p;
    }

    /**
     * A uniform y in [-1, 1] and a uniform angle give a uniform direction; the cube root of the
     * radius sample spreads points evenly through the volume instead of bunching them at the
     * center.
     */
    private static Vec3 inSphere(RandomSource r, double radius) {
        double a = r.m_188500_() * TAU;
        double y = r.m_188500_() * 2.0D - 1.0D;
        double k = Math.cbrt(r.m_188500_()) * radius;
        double h = Math.sqrt(1.0D - y * y);
        return new Vec3(Math.cos(a) * h * k, y * k, Math.sin(a) * h * k);
    }

    /**
     * Rounds the scaled count but never returns less than one.
     */
    private static int n(int count, float multiplier) {
        return Math.max(1, Math.round(count * multiplier));
    }

    /**
     * Draws all glow geometry after translucent blocks, with positions relative to the camera.
     * Everything goes into one Glow buffer that is flushed once at the end.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || BLASTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        // These two camera axes span the screen plane, so discs and rings built from them always
        // face the viewer.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer v = buffers.m_6299_(Glow.TYPE);
        PoseStack pose = event.getPoseStack();
        Matrix4f m = pose.m_85850_().m_252922_();
        long now = SiegeSceneClock.now(mc.f_91073_);

        for (Blast b : BLASTS) {
            // Adds the partial tick so the shapes grow smoothly between clock ticks.
            double a = (now - b.start()) + event.getPartialTick();
            if (a < 0 || a >= LIFE) continue;
            float x = (float) (b.center().f_82479_ - cam.f_82479_);
            float y = (float) (b.center().f_82480_ - cam.f_82480_);
            float z = (float) (b.center().f_82481_ - cam.f_82481_);
            // The floor plane for waves and the column, set 0.06 above the block's base y.
            float g = (float) (b.ground() + 0.06D - cam.f_82480_);
            float s = b.size();

            // Core locks get a charge flash, a crown ring and a ground wave, but
            // no fireball or column.
            if (b.kind() == Kind.CORE) {
                // Sustained white charge.
                if (a < 8) {
                    // Intensity falls off as a square over 8 ticks, while the radius reaches its
                    // full 5.5·size after 5 ticks.
                    float i = sq(1F - (float) a / 8F);
                    float rad = s * (1F + 4.5F * easeOut(a / 5D));
                    glowDisc(v, m, x, y, z, left, up, rad, 1F, 0.92F, 0.95F, i, 1F, 0.25F, 0.45F, 0.6F * i);
                }
                // Expanding lock crown.
                if (a < 10) {
                    float k = (float) a / 10F;
                    float rad = s * (2.1F + 2.6F * easeOut(k));
                    // The band's inner edge sits 0.5·size inside rad, and its alpha falls as the
                    // square of the remaining time.
                    faceRing(v, m, x, y, z, left, up, rad - 0.5F * s, rad, 0.45F, 0.9F, 1F, 0.8F * sq(1F - k));
                }
                // Ground wave along the shared front.
                groundWave(v, m, x, g, z, ringRadius(b, a), s * (0.35F + 0.9F * (float) (a / 20D)), 1F, 0.3F, 0.5F, 0.85F * fade(a, 20D));
                continue;
            }

            // White-hot ignition.
            if (a < 7) {
                // Starts at full intensity and grows to 4.8·size within 5 ticks, then fades out by
                // tick 7.
                float i = sq(1F - (float) a / 7F);
                float rad = s * (0.6F + 4.2F * easeOut(a / 5D));
                glowDisc(v, m, x, y, z, left, up, rad, 1F, 0.97F, 0.9F, i, 1F, 0.75F, 0.35F, 0.6F * i);
            }
            // Fireball: orange to red and dissipating, with a late swell after tick 10.
            if (a < 30) {
                float k = (float) a / 30F;
                // swell is 0 until tick 10, then starts at 0.5 and fades to 0 at tick 22. Example:
                // at a = 16, 1 - 6/12 = 0.5, squared 0.25, swell 0.125.
                float swell = a > 10D ? 0.5F * sq(Math.max(0F, 1F - (float) (a - 10D) / 12F)) : 0F;
                // 0.85 at a = 0, falling with a 1.5 power; swell adds up to 0.3 more.
                float i = (float) Math.pow(1F - k, 1.5D) * 0.85F + swell * 0.6F;
                float rad = s * (1.2F + 2F * easeOut(a / 12D) + 0.6F * swell);
                float cg = Mth.m_14179_(k, 0.62F, 0.12F);
                float cb = Mth.m_14179_(k, 0.22F, 0.16F);
                // The inner core stays white-hot while the envelope cools around it.
                float cr = Mth.m_14179_(k, 1F, 0.85F);
                // Drawn 0.3·size above the center; the inner color adds 0.3 to green (capped at 1)
                // and 0.2 to blue.
                glowDisc(v, m, x, y + 0.3F * s, z, left, up, rad, 1F, Math.min(1F, cg + 0.3F), cb + 0.2F,
                        i, cr, cg, cb, 0.55F * i);
            }
            // Column: a pillar from the ground that shoots up above the blast, then fades.
            if (a < 18) {
                float k = (float) a / 18F;
                // Reaches 26·size within 6 ticks. The height is measured from the floor g, so
                // adding (y - g) puts the top 26·size above the blast center.
                float top = 26F * s * easeOut(a / 6D);
                // Base radius shrinks from 0.52·size to 0.1·size over the column's 18 ticks.
                float rad = s * (0.1F + 0.42F * (1F - k));
                column(v, m, x, g, z, top + (y - g), rad, 1F, Mth.m_14179_(k, 0.75F, 0.2F),
                        Mth.m_14179_(k, 0.4F, 0.15F), 0.5F * sq(1F - k));
            }
            // Ground shockwave, then a slower glowing band behind it.
            groundWave(v, m, x, g, z, ringRadius(b, a), s * (0.35F + 0.9F * (float) (a / 18D)), 1F, 0.82F, 0.5F, 0.9F * fade(a, 18D));
            // A slower band from tick 10 to 32 whose radius eases from 0.8·size out to 7·size.
            if (a >= 10 && a < 32) {
                double k = (a - 10D) / 22D;
                groundWave(v, m, x, g, z, s * (0.8F + 6.2F * easeOut(k)), s * (0.25F + 0.6F * (float) k), 0.95F, 0.18F, 0.12F, 0.7F * sq(1F - (float) k));
            }
        }
        // The single draw of everything queued above.
        buffers.m_109912_(Glow.TYPE);
    }

    /**
     * Reaches 0 exactly at life. Example: fade(9, 18) = 0.5^1.3 ≈ 0.41.
     */
    private static float fade(double age, double life) {
        return age >= life ? 0F : (float) Math.pow(1D - age / life, 1.3D);
    }

    /**
     * Cubic ease-out with input clamped to [0, 1], so inputs past 1 hold at 1. Example:
     * easeOut(0.5) = 0.875.
     */
    private static float easeOut(double k) {
        double x = Mth.m_14008_(k, 0.0D, 1.0D);
        return (float) (1.0D - (1.0D - x) * (1.0D - x) * (1.0D - x));
    }

    private static float sq(float x) {
        return x * x;
    }

    private static void vertex(VertexConsumer v, Matrix4f m, float x, float y, float z,
                               float r, float g, float b, float a) {
        // Only alpha is clamped to [0, 1]; callers keep the colors in range themselves.
        v.m_252986_(m, x, y, z).m_85950_(r, g, b, Mth.m_14036_(a, 0F, 1F)).m_5752_();
    }

    // A camera-facing disc with a bright core fading to a transparent rim.
    private static void glowDisc(VertexConsumer v, Matrix4f m, float x, float y, float z,
                                 Vector3f left, Vector3f up, float radius,
                                 float r0, float g0, float b0, float a0,
                                 float r1, float g1, float b1, float a1) {
        // 24 sectors, each drawn as two quads: a core wedge out to 35% of the radius and a rim
        // fading to alpha 0.
        int sides = 24;
        float inner = radius * 0.35F;
        for (int i = 0; i < sides; i++) {
            float c0 = Mth.m_14089_(TAU * i / sides);
            float s0 = Mth.m_14031_(TAU * i / sides);
            float c1 = Mth.m_14089_(TAU * (i + 1) / sides);
            float s1 = Mth.m_14031_(TAU * (i + 1) / sides);
            // Unit directions in the camera plane along the two edges of the sector.
            float ax = left.x() * c0 + up.x() * s0, ay = left.y() * c0 + up.y() * s0, az = left.z() * c0 + up.z() * s0;
            float bx = left.x() * c1 + up.x() * s1, by = left.y() * c1 + up.y() * s1, bz = left.z() * c1 + up.z() * s1;
            // Opaque core patch.
            vertex(v, m, x, y, z, r0, g0, b0, a0);
            // The repeated center vertex collapses this quad into a triangle, since QUADS mode
            // takes four vertices per shape.
            vertex(v, m, x, y, z, r0, g0, b0, a0);
            vertex(v, m, x + ax * inner, y + ay * inner, z + az * inner, r1, g1, b1, a1);
            vertex(v, m, x + bx * inner, y + by * inner, z + bz * inner, r1, g1, b1, a1);
            // Feathered rim.
            vertex(v, m, x + ax * inner, y + ay * inner, z + az * inner, r1, g1, b1, a1);
            // Alpha 0 at the outer edge feathers the rim.
            vertex(v, m, x + ax * radius, y + ay * radius, z + az * radius, r1, g1, b1, 0F);
            vertex(v, m, x + bx * radius, y + by * radius, z + bz * radius, r1, g1, b1, 0F);
            vertex(v, m, x + bx * inner, y + by * inner, z + bz * inner, r1, g1, b1, a1);
        }
    }

    // A camera-facing ring, brightest in the middle and fading toward both edges.
    private static void faceRing(VertexConsumer v, Matrix4f m, float x, float y, float z,
                                 Vector3f left, Vector3f up, float r0, float r1,
                                 float r, float g, float b, float a) {
        // Each of the 32 sectors holds two sub-bands: r0 to mid with alpha rising from 0 to a, and
        // mid to r1 with alpha falling back to 0.
        int sides = 32;
        float mid = (r0 + r1) * 0.5F;
        for (int i = 0; i < sides; i++) {
            float c0 = Mth.m_14089_(TAU * i / sides);
            float s0 = Mth.m_14031_(TAU * i / sides);
            float c1 = Mth.m_14089_(TAU * (i + 1) / sides);
            float s1 = Mth.m_14031_(TAU * (i + 1) / sides);
            float ax = left.x() * c0 + up.x() * s0, ay = left.y() * c0 + up.y() * s0, az = left.z() * c0 + up.z() * s0;
            float bx = left.x() * c1 + up.x() * s1, by = left.y() * c1 + up.y() * s1, bz = left.z() * c1 + up.z() * s1;
            for (int k = 0; k < 2; k++) {
                float ra = k == 0 ? r0 : mid, rb = k == 0 ? mid : r1;
                float aa = k == 0 ? 0F : a, ab = k == 0 ? a : 0F;
                vertex(v, m, x + ax * ra, y + ay * ra, z + az * ra, r, g, b, aa);
                vertex(v, m, x + ax * rb, y + ay * rb, z + az * rb, r, g, b, ab);
                vertex(v, m, x + bx * rb, y + by * rb, z + bz * rb, r, g, b, ab);
                vertex(v, m, x + bx * ra, y + by * ra, z + bz * ra, r, g, b, aa);
            }
        }
    }

    // A flat ground band with a bright, feathered crest: the shockwave and its
    // lingering glow ring.
    private static void groundWave(VertexConsumer v, Matrix4f m, float x, float y, float z,
                                   double radius, float width, float r, float g, float b, float a) {
        // A ring with no radius, or one almost fully faded, draws nothing.
        if (radius <= 0 || a <= 0.003F) return;
        int sides = 48;
        float outer = (float) radius;
        // The crest sits 22% of the width inside the outer edge; inner clamps at 0, so an early
        // small ring fills in as a disc.
        float peak = Math.max(0F, outer - 0.22F * width);
        float inner = Math.max(0F, outer - width);
        for (int i = 0; i < sides; i++) {
            float c0 = Mth.m_14089_(TAU * i / sides), s0 = Mth.m_14031_(TAU * i / sides);
            float c1 = Mth.m_14089_(TAU * (i + 1) / sides), s1 = Mth.m_14031_(TAU * (i + 1) / sides);
            // Diffuse falloff on both sides, brightest just behind the crest.
            vertex(v, m, x + c0 * inner, y, z + s0 * inner, r, g, b, 0F);
            vertex(v, m, x + c0 * peak, y, z + s0 * peak, r, g, b, a);
            vertex(v, m, x + c1 * peak, y, z + s1 * peak, r, g, b, a);
            vertex(v, m, x + c1 * inner, y, z + s1 * inner, r, g, b, 0F);
            // Tight bright crest.
            vertex(v, m, x + c0 * peak, y, z + s0 * peak, 1F, Math.min(1F, g + 0.15F), Math.min(1F, b + 0.15F), a);
            vertex(v, m, x + c0 * outer, y, z + s0 * outer, r, g, b, 0F);
            vertex(v, m, x + c1 * outer, y, z + s1 * outer, r, g, b, 0F);
            vertex(v, m, x + c1 * peak, y, z + s1 * peak, 1F, Math.min(1F, g + 0.15F), Math.min(1F, b + 0.15F), a);
        }
    }

    // An open tapered pillar: opaque at its base, transparent at the top.
    private static void column(VertexConsumer v, Matrix4f m, float x, float y, float z,
                               float height, float radius, float r, float g, float b, float a) {
        // 16 open sides with no caps. The top radius is 30% of the base, and alpha runs from a at
        // the base to 0 at the top.
        int sides = 16;
        for (int i = 0; i < sides; i++) {
            float c0 = Mth.m_14089_(TAU * i / sides) * radius, s0 = Mth.m_14031_(TAU * i / sides) * radius;
            float c1 = Mth.m_14089_(TAU * (i + 1) / sides) * radius, s1 = Mth.m_14031_(TAU * (i + 1) / sides) * radius;
            vertex(v, m, x + c0, y, z + s0, r, g, b, a);
            vertex(v, m, x + c0 * 0.3F, y + height, z + s0 * 0.3F, r, g, b, 0F);
            vertex(v, m, x + c1 * 0.3F, y + height, z + s1 * 0.3F, r, g, b, 0F);
            vertex(v, m, x + c1, y, z + s1, r, g, b, a);
        }
    }

    // A brief screen flash for nearby blasts. Color follows what happened
    // (warm for a blast, pale pink for a core lock) and the strongest flash wins,
    // weighted toward where the player actually looks.
    @SubscribeEvent
    public static void screen(RenderGuiEvent.Pre event) {
        // Only blasts younger than 6 ticks count; the single strongest sets both the alpha and the
        // color.
        Minecraft mc = Minecraft.m_91087_();
        if (BLASTS.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Returns early when the boolean option read here is set.
        if (mc.f_91066_.m_231935_().m_231551_()) return;
        Vec3 eye = mc.f_91074_.m_20299_(event.getPartialTick());
        Vec3 look = mc.f_91074_.m_20252_(event.getPartialTick());
        float best = 0F;
        int rgb = 0xFFEBC8;
        for (Blast b : BLASTS) {
            double a = (SiegeSceneClock.now(mc.f_91073_) - b.start()) + event.getPartialTick();
            if (a < 0 || a >= 6) continue;
            // Attenuate by distance, then by view angle, with a floor so a nearby
            // blast out of view still registers.
            Vec3 to = b.center().m_82546_(eye);
            double dist = to.m_82553_();
            // Falls linearly to 0 at 64·size blocks. Example: size 1 at 32 blocks gives 0.5.
            float near = (float) Mth.m_14008_(1.0D - dist / (64D * b.size()), 0D, 1D);
            float facing = dist < 0.001D ? 1F
                    : (float) Math.max(0D, look.m_82526_(to.m_82490_(1D / dist)));
            // At most 0.45 for a detonation and 0.30 for CORE, e.g. age 0, near 1, facing 1 gives
            // 0.45. A blast out of view keeps 35% of that.
            float i = sq(1F - (float) a / 6F) * near * (0.35F + 0.65F * facing)
                    * (b.kind() == Kind.CORE ? 0.30F : 0.45F);
            if (i > best) {
                best = i;
                // Core lock stays pale pink; device/destruction warm.
                rgb = b.kind() == Kind.CORE ? 0xFFC8D7 : 0xFFEBC8;
            }
        }
        if (best <= 0.004F) return;
        // Capped at half opacity; with the weights above the top is 0.45 × 255 ≈ 114.
        int alpha = (int) (Math.min(0.5F, best) * 255F);
        Window w = event.getWindow();
        // Packs alpha into the top byte of the RGB color and fills the whole window.
        event.getGuiGraphics().m_280509_(0, 0, w.m_85445_(), w.m_85446_(), (alpha << 24) | rgb);
    }

    // Brief camera shake from nearby blasts, scaled by the player's effect scale option.
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Only detonations younger than 30 ticks shake the camera. The strongest one sets the
        // amount, and the offsets come from the clock so each frame's shake follows time.
        Minecraft mc = Minecraft.m_91087_();
        if (BLASTS.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) return;
        double strength = 0;
        for (Blast b : BLASTS) {
            // Core locks do not shake the camera.
            if (b.kind() == Kind.CORE) continue;
            double a = (SiegeSceneClock.now(mc.f_91073_) - b.start()) + event.getPartialTick();
            if (a < 0 || a >= 30) continue;
            // A square fade over 16 ticks plus a second swell after tick 10 that ends at tick 28.
            // Example: at a = 12, 0.0625 + 0.45 × 0.79 ≈ 0.42.
            double env = Math.pow(Math.max(0.0D, 1.0D - a / 16.0D), 2.0D)
                    + (a > 10.0D ? 0.45D * Math.pow(Math.max(0.0D, 1.0D - (a - 10.0D) / 18.0D), 2.0D) : 0.0D);
            // Falls linearly to 0 at 48·size blocks from the player.
            double near = Mth.m_14008_(1.0D - mc.f_91074_.m_20182_().m_82554_(b.center()) / (48D * b.size()), 0D, 1D);
            // The strongest blast wins instead of summing, and size multiplies in again, so a 1.5
            // blast shakes harder as well as farther.
            strength = Math.max(strength, env * near * b.size());
        }
        // Scaled by the option value read here times 1.4, so an option value of 0 turns the shake
        // off.
        strength *= mc.f_91066_.m_231924_().m_231551_() * 1.4D;
        if (strength <= 0.001D) return;
        // Mixing several unrelated frequencies per axis keeps the motion from looking like a
        // regular oscillation.
        double time = (SiegeSceneClock.now(mc.f_91073_) + event.getPartialTick()) * 1.7D;
        event.setYaw(event.getYaw() + (float) ((Math.sin(time * 2.1D) + 0.5D * Math.sin(time * 3.7D)) * strength * 0.7D));
        event.setPitch(event.getPitch() + (float) ((Math.cos(time * 2.6D) + 0.4D * Math.sin(time * 4.3D)) * strength * 0.5D));
        event.setRoll(event.getRoll() + (float) (Math.sin(time * 1.3D) * strength * 0.6D));
    }

    // Translucent colored quads for the glow geometry.
    private static final class Glow extends RenderType {
        /**
         * Position-and-color vertices drawn as quads, with a 4096 buffer and no crumbling or
         * sorting. The composite state is built from inherited state constants.
         */
        static final RenderType TYPE = m_173215_(
                "championscore_siege_explosion",
                DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Glow.f_173091_)
                        .m_110685_(Glow.f_110136_)
                        .m_110687_(Glow.f_110115_)
                        .m_110661_(Glow.f_110110_)
                        .m_110691_(false));

        private Glow(String name, VertexFormat format, VertexFormat.Mode mode,
                     int bufferSize, boolean crumbling, boolean sort,
                     Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
        }
    }
}
