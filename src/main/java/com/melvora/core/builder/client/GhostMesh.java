package com.melvora.core.builder.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a {@link PreviewModel} as real block models, fluids and stand-in boxes for
 * entity blocks, drawn as a translucent ghost.
 *
 * <p>Each 16x16x16 section is meshed on a background thread and uploaded into a static
 * vertex buffer on the main thread, so the cost is paid once and each frame is only the
 * draw calls. The builder buffers come from a small fixed pool shared by all meshes.
 * Oversized previews are meshed nearest-section-first and cut off at a block budget,
 * and the load stops once the built vertices pass a memory budget.</p>
 */
public final class GhostMesh {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsBuilder/Mesher");
    /** Block budget. A bigger preview keeps its near sections and drops the far ones. */
    private static final long MAX_BLOCKS = 4_000_000L;
    /** Memory budget for the built vertices: static meshes cannot be thinned, so past this the load stops. */
    private static final long MAX_VERTEX_BYTES = 192L * 1024 * 1024;

    /**
     * One built section: the section's block origin (section coordinates times 16) and its
     * uploaded buffer, owned by this mesh until clear closes it.
     */
    private record Mesh(int x, int y, int z, VertexBuffer buffer) {}

    /** Single background thread: section meshing is slow and one at a time is plenty. */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ChampionsBuilder-Mesher");
                thread.setDaemon(true);
                thread.setPriority(2);
                return thread;
            });

    /**
     * Created lazily under the class lock and shared by every GhostMesh; a builder is out of the
     * queue while a section uses it, so at most three sections are in flight at once.
     */
    private static ArrayBlockingQueue<BufferBuilder> pool;

    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Bumped by clear; work stamped with an older value drops its result, which is how a new build
     * abandons the previous load. Volatile because the worker thread reads it.
     */
    private volatile int generation;
    /**
     * Sections queued for this load, and how many have reported back, uploaded or empty. Both are
     * only touched on the main thread.
     */
    private int expected;
    private int uploaded;
    private boolean truncated;

    /** Number of builders in the shared pool. */
    private static final int POOL_SIZE = 3;

    /** Share of the built meshes already on the GPU, 0..1 (the ghost shimmers in behind it). */
    public float progress() {
        // With nothing expected, an empty or unloaded build reads as complete rather than dividing
        // by zero.
        return this.expected == 0 ? 1.0f : Math.min(1.0f, (float) this.uploaded / this.expected);
    }

    /** Whether the preview was cut off at the block or memory budget. */
    public boolean truncated() {
        return this.truncated;
    }

    /** True once any section has landed — the ghost is drawn even while it is still loading. */
    public boolean ready() {
        // Partial: true after the first section uploads, well before progress reaches 1.
        return !this.meshes.isEmpty();
    }

    /** A few reusable builders, so queuing sections never allocates new ones. */
    private static synchronized ArrayBlockingQueue<BufferBuilder> pool() {
        if (pool == null) {
            pool = new ArrayBlockingQueue<>(POOL_SIZE);
            for (int i = 0; i < POOL_SIZE; i++) {
                // Each builder starts at 262144 bytes.
                pool.add(new BufferBuilder(262144));
            }
        }
        return pool;
    }

    public void clear() {
        // Bumping first makes any section still meshing or waiting to upload discard itself
        // instead of adding to the cleared list.
        this.generation++;
        for (Mesh mesh : this.meshes) {
            // Closing frees the GPU buffers; the list must be emptied after this so render never
            // draws a closed buffer.
            mesh.buffer().close();
        }
        this.meshes.clear();
        this.uploaded = 0;
        this.expected = 0;
        this.truncated = false;
    }

    /**
     * Starts meshing {@code model} onto the GPU. Returns immediately; sections pop into
     * the ghost as they finish. Building a new model abandons the previous load.
     */
    public void build(PreviewModel model) {
        this.clear();
        // Captured after clear so this load's callbacks compare against their own generation.
        final int gen = this.generation;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        final BlockAndTintGetter world = model.getter(mc.f_91073_, mc.f_91074_.m_20183_());

        // Nearest first, so a selection larger than the budget keeps what is in front of you.
        List<Long> order = new ArrayList<>(model.sections().keySet());
        // Centre in section units: size halved then divided by 16, so a 64-wide model gives 2.
        int pcx = model.sizeX >> 5;
        int pcy = model.sizeY >> 5;
        int pcz = model.sizeZ >> 5;
        order.sort(Comparator.comparingLong(key -> {
            long dx = PreviewModel.keyX(key) - pcx;
            long dy = PreviewModel.keyY(key) - pcy;
            long dz = PreviewModel.keyZ(key) - pcz;
            // Squared distance is enough for ordering; longs keep it from overflowing on huge
            // previews.
            return dx * dx + dy * dy + dz * dz;
        }));
        // A preview over the block budget keeps as many of its nearest sections as fit.
        this.truncated = model.blocks() > MAX_BLOCKS || model.truncated();
        if (this.truncated) {
            long budget = 0;
            List<Long> kept = new ArrayList<>();
            for (long key : order) {
                short[] blocks = model.sections().get(key);
                int solid = 0;
                for (short block : blocks) {
                    // Zero is the empty entry in the section array; only nonzero entries count
                    // against the budget.
                    if (block != 0) {
                        solid++;
                    }
                }
                // Stops at the first section that would overflow, so kept sections stay a
                // contiguous nearest-first prefix even if a smaller farther one would still fit.
                if (budget + solid > MAX_BLOCKS) {
                    break;
                }
                budget += solid;
                kept.add(key);
            }
            order = kept;
        }
        // Every queued section counts; sections that mesh to nothing still report in.
        this.expected = order.size();

        final List<Long> work = order;
        ArrayBlockingQueue<BufferBuilder> builders = pool();
        WORKER.execute(() -> {
            BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
            RandomSource random = RandomSource.m_216327_();
            long vertexBytes = 0;
            for (long key : work) {
                // A newer build or clear started; stop without touching this mesh's state.
                if (gen != this.generation) {
                    return;
                }
                if (vertexBytes > MAX_VERTEX_BYTES) {
                    // The ghost is as loaded as it can be; an endless build reads as hung.
                    Minecraft.m_91087_().execute(() -> {
                        if (gen == this.generation) {
                            this.truncated = true;
                            // Lowering expected to what has landed lets progress reach 1 so the
                            // load reads as finished; runs on the main thread where these counters
                            // live.
                            this.expected = this.uploaded;
                        }
                    });
                    return;
                }
                BufferBuilder builder;
                try {
                    // Blocks until a builder is free, which throttles meshing to the upload rate
                    // on the main thread.
                    builder = builders.take();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                boolean handedOff = false;
                try {
                    BufferBuilder.RenderedBuffer rendered = mesh(model, world, key, builder, dispatcher, random);
                    if (rendered != null) {
                        // From here the main-thread task owns the builder and returns it to the
                        // pool, so the finally below must not.
                        handedOff = true;
                        vertexBytes += rendered.m_231198_().m_166813_();
                        final int sx = PreviewModel.keyX(key) << 4;
                        final int sy = PreviewModel.keyY(key) << 4;
                        final int sz = PreviewModel.keyZ(key) << 4;
                        Minecraft.m_91087_().execute(() -> {
                            try {
                                if (gen != this.generation) {
                                    // A stale result is released rather than uploaded, so its
                                    // builder can be reused.
                                    rendered.m_231200_();
                                    return;
                                }
                                VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                                buffer.m_85921_();
                                buffer.m_231221_(rendered);
                                VertexBuffer.m_85931_();
                                this.meshes.add(new Mesh(sx, sy, sz, buffer));
                                this.uploaded++;
                            } finally {
                                // The builder returns to the pool once its data is uploaded or dropped.
                                builders.offer(builder);
                            }
                        });
                    } else if (gen == this.generation) {
                        Minecraft.m_91087_().execute(() -> {
                            if (gen == this.generation) {
                                this.uploaded++;
                            }
                        });
                    }
                } catch (Throwable failure) {
                    // A section that cannot be meshed off-thread is skipped, not fatal:
                    // the rest of the ghost still loads.
                    LOGGER.debug("Preview section skipped: {}", failure.toString());
                    Minecraft.m_91087_().execute(() -> {
                        if (gen == this.generation) {
                            this.uploaded++;
                        }
                    });
                } finally {
                    // Covers empty sections and failures: an unfinished build is ended and
                    // discarded so the builder can begin again next time.
                    if (!handedOff) {
                        if (builder.m_85732_()) {
                            try {
                                builder.m_231175_().m_231200_();
                            } catch (Throwable ignored) {
                                // Best effort: the builder goes back to the pool regardless.
                            }
                        }
                        builders.offer(builder);
                    }
                }
            }
        });
    }

    /**
     * Meshes one section, or returns null when there is nothing to draw.
     */
    private static BufferBuilder.RenderedBuffer mesh(PreviewModel model, BlockAndTintGetter world, long key,
            BufferBuilder builder, BlockRenderDispatcher dispatcher, RandomSource random) {
        int ox = PreviewModel.keyX(key) << 4;
        int oy = PreviewModel.keyY(key) << 4;
        int oz = PreviewModel.keyZ(key) << 4;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        PoseStack pose = new PoseStack();
        BlockPos.MutableBlockPos reused = new BlockPos.MutableBlockPos();
        boolean any = false;
        // Index order is x fastest, then z, then y: i = 273 gives dx 1, dz 1, dy 1.
        for (int i = 0; i < 4096; i++) {
            int dx = i & 15;
            int dz = (i >> 4) & 15;
            int dy = i >> 8;
            BlockState state = model.get(ox + dx, oy + dy, oz + dz);
            if (state.m_60795_()) {
                continue;
            }
            // One mutable position is reused for every block to avoid allocating 4096 positions
            // per section.
            reused.m_122178_(ox + dx, oy + dy, oz + dz);
            try {
                FluidState fluid = state.m_60819_();
                if (!fluid.m_76178_()) {
                    dispatcher.m_234363_(reused, world, builder, state, fluid);
                    any = true;
                }
                RenderShape shape = state.m_60799_();
                if (shape == RenderShape.MODEL) {
                    BakedModel baked = dispatcher.m_110910_(state);
                    // The position seed is reset before each render type so each layer sees the
                    // same random model variant.
                    long seed = state.m_60726_(reused);
                    pose.m_85836_();
                    // Vertices are section-local; draw translates by the section origin at render
                    // time.
                    pose.m_252880_(dx, dy, dz);
                    random.m_188584_(seed);
                    for (RenderType type : baked.getRenderTypes(state, random, ModelData.EMPTY)) {
                        random.m_188584_(seed);
                        dispatcher.renderBatched(state, reused, world, pose, builder, true, random,
                                ModelData.EMPTY, type);
                    }
                    pose.m_85849_();
                    any = true;
                } else if (shape == RenderShape.ENTITYBLOCK_ANIMATED) {
                    TextureAtlasSprite sprite = dispatcher.m_110910_(state).getParticleIcon(ModelData.EMPTY);
                    box(builder, dx, dy, dz, sprite);
                    any = true;
                }
            } catch (Throwable blockFailure) {
                // One broken block model must not cost the whole section, let alone the ghost.
            }
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        // Even when some block was handled, the buffer may hold no vertices; those are released
        // and treated as empty.
        if (!any || rendered.m_231199_()) {
            rendered.m_231200_();
            return null;
        }
        return rendered;
    }

    /** A soft stand-in box for entity blocks, which have no vanilla mesh to bake. */
    private static void box(BufferBuilder b, float x, float y, float z, TextureAtlasSprite s) {
        // Inset one pixel on each side and 14 pixels tall, sampling the sprite's inner 1..15 range
        // to match.
        float x0 = x + 0.0625f, y0 = y, z0 = z + 0.0625f;
        float x1 = x + 0.9375f, y1 = y + 0.875f, z1 = z + 0.9375f;
        float u0 = s.m_118367_(1.0), u1 = s.m_118367_(15.0), v0 = s.m_118393_(1.0), v1 = s.m_118393_(15.0);
        // Full block and sky light, so the box is not darkened by the world.
        int full = 0xF000F0;
        quad(b, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, u0, v0, u1, v1, full, 0f, 1f, 0f, 1.0f);
        quad(b, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, u0, v0, u1, v1, full, 0f, -1f, 0f, 0.5f);
        quad(b, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, u0, v0, u1, v1, full, 0f, 0f, 1f, 0.8f);
        quad(b, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, u0, v0, u1, v1, full, 0f, 0f, -1f, 0.8f);
        quad(b, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, u0, v0, u1, v1, full, 1f, 0f, 0f, 0.6f);
        quad(b, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, u0, v0, u1, v1, full, -1f, 0f, 0f, 0.6f);
    }

    private static void quad(BufferBuilder b, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float u0, float v0, float u1, float v1, int light, float nx, float ny, float nz, float shade) {
        // Per-face shade: top full, bottom half, sides 0.8 or 0.6, giving the box visible edges.
        int c = (int) (255 * shade);
        b.m_5483_(ax, ay, az).m_6122_(c, c, c, 255).m_7421_(u0, v0).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
        b.m_5483_(bx, by, bz).m_6122_(c, c, c, 255).m_7421_(u0, v1).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
        b.m_5483_(cx, cy, cz).m_6122_(c, c, c, 255).m_7421_(u1, v1).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
        b.m_5483_(dx, dy, dz).m_6122_(c, c, c, 255).m_7421_(u1, v0).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
    }

    /**
     * Draws the ghost. Call inside the world render pipeline. Each section is one draw
     * call per pass.
     */
    public void render(PoseStack view, Matrix4f projection, Vec3 camera, BlockPos here,
            ClientTransform transform, BlockPos clipboardOrigin, float opacity, float hue) {
        if (this.meshes.isEmpty()) {
            return;
        }
        // Order matters: camera-relative offset to the paste point, then the clipboard transform,
        // then moving the clipboard origin to zero, so the transform pivots around the origin.
        Matrix4f base = new Matrix4f(view.m_85850_().m_252922_());
        base.translate((float) (here.m_123341_() - camera.f_82479_), (float) (here.m_123342_() - camera.f_82480_),
                (float) (here.m_123343_() - camera.f_82481_));
        base.mul(transform.matrix());
        base.translate(-clipboardOrigin.m_123341_(), -clipboardOrigin.m_123342_(), -clipboardOrigin.m_123343_());

        RenderType ghost = RenderType.m_110463_();
        ghost.m_110185_();
        try {
            ShaderInstance shader = GameRenderer.m_172646_();
            if (shader == null) {
                // No shader means nothing can be drawn; the finally still restores state.
                return;
            }
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(hue, 1.0f, Math.min(1.0f, hue + 0.12f), opacity);
            // Two passes: depth alone first, so only the nearest ghost surface survives and
            // a stacked translucent preview never blends twice; then the colour pass with
            // depth writes off and a less-or-equal depth test.
            RenderSystem.colorMask(false, false, false, false);
            RenderSystem.depthMask(true);
            this.draw(base, projection, shader);

            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(false);
            // 515 is the GL less-or-equal test, so the colour pass matches the depth the first
            // pass wrote.
            RenderSystem.depthFunc(515);
            this.draw(base, projection, shader);
        } finally {
            // Restores the shared render state even if a draw throws, so later world rendering is
            // unaffected.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableCull();
            VertexBuffer.m_85931_();
            ghost.m_110188_();
        }
    }

    private void draw(Matrix4f base, Matrix4f projection, ShaderInstance shader) {
        for (Mesh mesh : this.meshes) {
            Matrix4f model = new Matrix4f(base).translate(mesh.x(), mesh.y(), mesh.z());
            mesh.buffer().m_85921_();
            mesh.buffer().m_253207_(model, projection, shader);
        }
    }
}
