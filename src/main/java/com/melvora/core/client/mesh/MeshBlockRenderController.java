/*
 * Keeps one mesh model ready for drawing as a block and draws it. refreshHandle runs from both
 * ready and render. It fetches a fresh handle from ChampionsMeshes when the old one is missing or
 * no longer current, queues the model with MeshGpuCache, and builds a fitted MeshInstance once per
 * model and generation. render logs load progress at most once per generation, applies the facing
 * rotation, advances any animation and passes the instance to MeshBlockEntityRenderer.render.
 * Handle, instance and cache keys are plain fields shared by these calls, while the log markers
 * are atomics.
 */
package com.melvora.core.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MeshBlockRenderController {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Renderer");

    private final String name;
    private final ResourceLocation modelId;
    private final float targetWidth;
    private final float targetHeight;
    private final float targetDepth;
    private final float baseY;
    private final boolean fillWidthAndHeight;
    /**
     * Set by the first render call on this controller, so the first-invocation message is logged
     * once per controller.
     */
    private final AtomicBoolean firstRenderLogged = new AtomicBoolean();
    /**
     * Each marker holds the last generation it logged; Long.MIN_VALUE means nothing is logged yet,
     * so the first real generation passes markOnce.
     */
    private final AtomicLong requestLogged = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong readyLogged = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong failureLogged = new AtomicLong(Long.MIN_VALUE);

    private MeshHandle handle;
    private MeshInstance instance;
    /**
     * Model and generation the current instance was built from, compared in refreshHandle so the
     * fit transform is rebuilt only when either changes; a generation of -1 means no instance has
     * been built.
     */
    private ChampionsMeshModel instanceModel;
    private long instanceGeneration = -1L;

    MeshBlockRenderController(String name, ResourceLocation modelId,
            float targetWidth, float targetHeight, float targetDepth, float baseY,
            boolean fillWidthAndHeight) {
        this.name = name;
        this.modelId = modelId;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetDepth = targetDepth;
        this.baseY = baseY;
        this.fillWidthAndHeight = fillWidthAndHeight;
    }

    /**
     * Refreshes first, then reports true only when the handle is READY and an instance has been
     * fitted from its model.
     */
    boolean ready() {
        refreshHandle();
        return handle != null && handle.state() == MeshLoadState.READY && instance != null;
    }

    /**
     * Draws facing NORTH with no animation.
     */
    void render(PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        render(pose, buffers, packedLight, packedOverlay, Direction.NORTH);
    }

    void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay, Direction facing) {
        render(pose, buffers, packedLight, packedOverlay, facing, null, 0.0F);
    }

    /**
     * Nothing is drawn while the handle is absent, not READY, or has no fitted instance, but the
     * ready and failure messages are still logged once per generation.
     */
    void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay, Direction facing, MeshAnimationState animation, float seconds) {
        if (firstRenderLogged.compareAndSet(false, true)) {
            LOGGER.info("[Champions Renderer] First {} render invocation", name);
        }
        refreshHandle();
        if (handle == null) {
            return;
        }

        MeshLoadState state = handle.state();
        long generation = handle.generation();
        if (state == MeshLoadState.READY && markOnce(readyLogged, generation)) {
            LOGGER.info("[Champions Renderer] GLB ready {} generation={} bounds={}..{}",
                    modelId,
                    generation,
                    format(handle.model().map(ChampionsMeshModel::minInternal).orElse(null)),
                    format(handle.model().map(ChampionsMeshModel::maxInternal).orElse(null)));
        } else if (state == MeshLoadState.FAILED && markOnce(failureLogged, generation)) {
            LOGGER.warn("[Champions Renderer] GLB failed {} generation={}: {}",
                    modelId,
                    generation,
                    handle.failureSummary());
        }

        if (state != MeshLoadState.READY || instance == null) {
            return;
        }
        pose.m_85836_();
        try {
            pose.m_252880_(0.5F, 0.0F, 0.5F);
            // The facing angle from MeshBlockFacing sits between calls with the offsets (0.5, 0,
            // 0.5) and (-0.5, 0, -0.5).
            pose.m_252781_(Axis.f_252436_.m_252977_(MeshBlockFacing.rotationDegrees(facing)));
            pose.m_252880_(-0.5F, 0.0F, -0.5F);
            // Animation is advanced on the instance's model roots before drawing, so the draw uses
            // the pose for the given seconds.
            if (animation != null) {
                animation.advance(instance.model().roots(), seconds);
            }
            MeshBlockEntityRenderer.render(pose, buffers, instance, packedLight, packedOverlay, animation);
        } finally {
            pose.m_85849_();
        }
    }

    private void refreshHandle() {
        // A new handle invalidates the fitted instance, so the instance and its keys are reset
        // before anything reads them.
        if (handle == null || !handle.current()) {
            handle = ChampionsMeshes.request(modelId);
            instance = null;
            instanceModel = null;
            instanceGeneration = -1L;
            // The request message is logged once per generation, even if several stale handles are
            // replaced within it.
            if (markOnce(requestLogged, handle.generation())) {
                LOGGER.info("[Champions Renderer] Requesting GLB {} generation={}",
                        modelId,
                        handle.generation());
            }
        }

        long generation = handle.generation();
        ChampionsMeshModel model = handle.model().orElse(null);
        if (model == null) {
            return;
        }
        // The GPU cache is asked on every refresh while a model is available, not only when the
        // instance is rebuilt.
        MeshGpuCache.request(model, generation);
        // Identity comparison, so a different model object with equal content still triggers a
        // rebuild.
        if (instanceModel == model && instanceGeneration == generation) {
            return;
        }
        // fillWidthAndHeight picks separate width and height scaling; otherwise one uniform scale
        // fits the whole target box.
        instance = new MeshInstance(model).transform(fillWidthAndHeight
                ? MeshFitTransform.fitWidthAndHeight(model.minInternal(),
                model.maxInternal(), targetWidth, targetHeight, targetDepth, baseY)
                : MeshFitTransform.fit(model.minInternal(), model.maxInternal(),
                targetWidth, targetHeight, targetDepth, baseY));
        instanceModel = model;
        instanceGeneration = generation;
    }

    /**
     * Returns "unknown" for null or fewer than three values, otherwise the first three as
     * "(x,y,z)".
     */
    private static String format(float[] bounds) {
        if (bounds == null || bounds.length < 3) {
            return "unknown";
        }
        return "(" + bounds[0] + "," + bounds[1] + "," + bounds[2] + ")";
    }

    /**
     * getAndSet returns the previous generation, so this is true only when the generation differs
     * from the last one logged: after logging 3, another 3 returns false and 4 returns true.
     */
    private static boolean markOnce(AtomicLong marker, long generation) {
        return marker.getAndSet(generation) != generation;
    }
}
