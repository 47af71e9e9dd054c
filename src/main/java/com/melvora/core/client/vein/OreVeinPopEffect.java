/*
 * Draws a short-lived "pop" animation for an ore vein block, a particle burst and a sound. `start`
 * is called with the vein's state and position, spawns item-shard particles and a sound at once,
 * and queues a `Pop` record that captures the level, state, position, start time and light. On
 * each `AFTER_TRANSLUCENT_BLOCKS` render stage, `render` walks the shared `ACTIVE` list and
 * redraws the block model around a pivot on the vein face. Scale, rise, spin and flash follow the
 * `OreVeinPopCurves` values for the elapsed time. Pops are dropped once their time window ends or
 * the client level changes.
 */
package com.melvora.core.client.vein;

import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.common.block.vein.OreVeinBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class OreVeinPopEffect {

    /**
     * Upper bound on queued pops, so a burst of `start` calls cannot grow `ACTIVE` without limit.
     */
    private static final int MAX_ACTIVE = 64;
    /**
     * Shared between `start` and `render` with no locking, so both are expected to run on the
     * client thread.
     */
    private static final List<Pop> ACTIVE = new ArrayList<>();

    /**
     * The trailing null asks the model for its quads that are not tied to any face, so every quad
     * of the model is drawn.
     */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };

    private OreVeinPopEffect() {}

    /**
     * Does nothing unless the state's block is an `OreVeinBlock`; the pattern variable `vein` then
     * supplies the shard item for the particles.
     */
    public static void start(BlockState state, Level level, BlockPos pos) {
        if (!(state.m_60734_() instanceof OreVeinBlock vein)) {
            return;
        }
        // When 64 pops are already active the animation is skipped, but the particles and sound
        // below still play.
        if (ACTIVE.size() < MAX_ACTIVE) {
            ACTIVE.add(new Pop(level, state, pos.m_7949_(),
                    CorePresentationClock.now(level), LevelRenderer.m_109541_(level, pos)));
        }

        // The particle origin is the block position moved 0.19 along each axis step of the vein's
        // facing, close to the 0.1875 pivot offset that `render` uses.
        Direction face = state.m_61143_(OreVeinBlock.FACING);
        Vec3 center = Vec3.m_82512_(pos).m_82492_(
                face.m_122429_() * 0.19, face.m_122430_() * 0.19, face.m_122431_() * 0.19);
        RandomSource rng = level.f_46441_;

        Item shard = vein.popShard();
        if (shard != null && shard != Items.f_41852_) {
            ItemParticleOption burst = new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(shard));
            // Particle count grows with the vein's `QUANTIDADE` property, e.g. a value of 3 gives
            // 8 + 2·3 = 14 particles.
            int count = 8 + 2 * state.m_61143_(OreVeinBlock.QUANTIDADE);
            for (int i = 0; i < count; i++) {
                // Each particle gets a random speed in [0.10, 0.24) along the facing, ±0.10 of
                // random spread per axis, and 0.06 of extra upward velocity.
                double speed = 0.10 + 0.14 * rng.m_188500_();
                level.m_7106_(burst, center.f_82479_, center.f_82480_, center.f_82481_,
                        face.m_122429_() * speed + (rng.m_188500_() - 0.5) * 0.20,
                        face.m_122430_() * speed + (rng.m_188500_() - 0.5) * 0.20 + 0.06,
                        face.m_122431_() * speed + (rng.m_188500_() - 0.5) * 0.20);
            }
        }
        // Plays at volume 0.6 with a random pitch in [0.7, 1.0).
        level.m_245747_(pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 0.6F,
                0.7F + rng.m_188501_() * 0.3F, false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only once per frame, at the translucent-blocks stage, and skips all setup when
        // nothing is queued.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded, no queued pop can belong to a live level, so the list is
        // emptied.
        if (mc.f_91073_ == null) {
            ACTIVE.clear();
            return;
        }

        // Adds the partial tick so the curves advance smoothly between clock steps.
        float now = CorePresentationClock.now(mc.f_91073_) + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110463_());
        // One random source is reused for every quad lookup; it is reseeded per side below, so its
        // earlier state never matters.
        RandomSource rng = RandomSource.m_216327_();

        try {
            Iterator<Pop> it = ACTIVE.iterator();
            while (it.hasNext()) {
                Pop pop = it.next();
                float t = now - pop.start();
                // A pop is removed when it belongs to another level or when its elapsed time falls
                // outside [-1, 5]; the lower bound also clears entries after the clock jumps
                // backwards.
                if (pop.level() != mc.f_91073_ || t < -1.0F || t > 5.0F) {
                    it.remove();
                    continue;
                }

                Direction face = pop.state().m_61143_(OreVeinBlock.FACING);
                float scale = OreVeinPopCurves.scale(t);
                float rise = OreVeinPopCurves.rise(t);
                // Pivot on the vein's face plane, in block space.
                Vector3f center = new Vector3f(0.5F - 0.1875F * face.m_122429_(),
                        0.5F - 0.1875F * face.m_122430_(), 0.5F - 0.1875F * face.m_122431_());

                // The pose moves to the block's pivot minus the camera, shifts by `rise` along the
                // facing, spins about the facing axis by `turn(t)`, scales, then moves back by the
                // pivot. Scaling and spinning therefore happen around the vein face and not around
                // the block corner.
                pose.m_85836_();
                pose.m_85837_(
                        pop.pos().m_123341_() - cam.f_82479_ + center.x() + rise * face.m_122429_(),
                        pop.pos().m_123342_() - cam.f_82480_ + center.y() + rise * face.m_122430_(),
                        pop.pos().m_123343_() - cam.f_82481_ + center.z() + rise * face.m_122431_());
                pose.m_252781_(Axis.m_253057_(
                        new Vector3f(face.m_122429_(), face.m_122430_(), face.m_122431_()))
                        .m_252977_(OreVeinPopCurves.turn(t)));
                pose.m_85841_(scale, scale, scale);
                pose.m_252880_(-center.x(), -center.y(), -center.z());

                // While the flash curve is above 0.05 the model is drawn with the packed light
                // 0xF000F0 (full brightness); otherwise it uses the light sampled when the pop
                // started.
                int light = OreVeinPopCurves.flash(t) > 0.05F ? 0xF000F0 : pop.light();
                BakedModel model = mc.m_91289_().m_110910_(pop.state());
                long seed = pop.state().m_60726_(pop.pos());
                // Fetches quads per side, and then once more for the null side.
                for (Direction side : SIDES) {
                    // Reseeding with the position-derived seed before each side makes the model's
                    // random choices the same on every side and every frame.
                    rng.m_188584_(seed);
                    for (BakedQuad quad : model.getQuads(pop.state(), side, rng,
                            ModelData.EMPTY, RenderType.m_110463_())) {
                        consumer.m_85987_(pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, light,
                                OverlayTexture.f_118083_);
                    }
                }
                pose.m_85849_();
            }
        } finally {
            // Runs even if drawing a pop throws, so the vertices already written to this render
            // type are not left pending in the shared buffer.
            buffers.m_109912_(RenderType.m_110463_());
        }
    }

    /**
     * `start` holds the clock value at spawn time, and `light` holds the level light at the block
     * position when the pop began.
     */
    private record Pop(Level level, BlockState state, BlockPos pos, long start, int light) {}
}
