/*
 * Draws a MeshInstance's model from GPU buffers prepared by MeshGpuCache. It walks the model's
 * node tree when there are roots and otherwise draws every primitive in order. Instances from an
 * older MeshManager generation are skipped, and a model whose GPU data is not ready is requested
 * and skipped for this frame. Each node multiplies the inherited glow and fade by its animation
 * frame and applies its matrix to the pose. Every primitive gets a base pass and, when glow times
 * fade is large enough, an emissive pass; drawBuffer changes shader colour and light directions in
 * a per-thread scratch object and restores them afterwards.
 */
package com.melvora.core.client.mesh;

import com.melvora.core.client.mixin.RenderSystemAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30C;

public final class MeshRenderer {
    private static final ResourceLocation FALLBACK_TEXTURE = MissingTextureAtlasSprite.m_118071_();
    /**
     * Positions of the overlay and light elements in the f_85812_ element list; indexOf gives -1
     * when an element is absent, which skips that attribute upload.
     */
    private static final int OVERLAY_ATTRIBUTE =
            DefaultVertexFormat.f_85812_.m_86023_().indexOf(DefaultVertexFormat.f_85807_);
    private static final int LIGHT_ATTRIBUTE =
            DefaultVertexFormat.f_85812_.m_86023_().indexOf(DefaultVertexFormat.f_85808_);
    /**
     * A node whose accumulated fade falls below this is skipped together with its whole subtree,
     * and an emissive pass below it is not drawn.
     */
    private static final float FADE_EPSILON = 0.004f;
    /**
     * Per-thread reusable matrices, vectors and saved state, so drawBuffer allocates nothing per
     * call.
     */
    private static final ThreadLocal<DrawScratch> DRAW_SCRATCH =
            ThreadLocal.withInitial(DrawScratch::new);

    private MeshRenderer() { }

    /**
     * Draws without animation state, so every node uses its cached local matrix.
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, MeshInstance instance,
                              int packedLight, int packedOverlay) {
        render(pose, buffers, instance, packedLight, packedOverlay, null);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, MeshInstance instance,
                              int packedLight, int packedOverlay, MeshAnimationState state) {
        if (pose == null || instance == null || !instance.visible()) return;
        // Instances whose generation differs from MeshManager's current one draw nothing.
        if (instance.generation() != MeshManager.generation()) return;
        ChampionsMeshModel model = instance.model();
        MeshGpuCache.GpuVariant gpu = MeshGpuCache.ready(model);
        // No GPU data yet: an upload is requested for the current generation and nothing is drawn
        // this frame.
        if (gpu == null) {
            MeshGpuCache.request(model, MeshManager.generation());
            return;
        }
        // The m_85849_ call in the finally block balances this call even if a draw throws.
        pose.m_85836_();
        try {
            pose.m_252931_(instance.transformInternal());
            // A model without roots draws every primitive under the instance transform alone, with
            // glow and fade both 1.
            if (model.roots().isEmpty()) {
                for (int i = 0; i < model.primitives().size(); i++) {
                    drawPrimitive(pose, gpu, i, packedLight, packedOverlay, 1f, 1f);
                }
            } else {
                for (MeshNode root : model.roots()) drawNode(pose, gpu, root, packedLight, packedOverlay, state, 1f, 1f);
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void drawNode(PoseStack pose, MeshGpuCache.GpuVariant gpu, MeshNode node,
                                 int packedLight, int packedOverlay, MeshAnimationState state,
                                 float glow, float fade) {
        // Glow and fade multiply down the tree; a parent at fade 0.5 whose child frame has fade
        // 0.5 gives the child 0.25.
        MeshAnimationState.NodeFrame frame = state == null ? null : state.frame(node);
        float nodeGlow = frame == null ? glow : glow * frame.glow;
        float nodeFade = frame == null ? fade : fade * frame.fade;
        if (nodeFade < FADE_EPSILON) return;
        pose.m_85836_();
        try {
            // An animated frame supplies its own matrix; without one, the node's local transform
            // cached by MeshNodeTransformCache is used.
            pose.m_252931_(frame == null ? MeshNodeTransformCache.matrix(node) : frame.matrix);
            for (Integer primitive : node.primitiveIndices()) {
                // Null indices and indices outside the GPU variant's primitive list are skipped
                // rather than failing.
                if (primitive != null && primitive >= 0 && primitive < gpu.primitives().size()) {
                    drawPrimitive(pose, gpu, primitive, packedLight, packedOverlay, nodeGlow, nodeFade);
                }
            }
            for (MeshNode child : node.children()) {
                drawNode(pose, gpu, child, packedLight, packedOverlay, state, nodeGlow, nodeFade);
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void drawPrimitive(PoseStack pose, MeshGpuCache.GpuVariant gpu, int primitiveIndex,
            int packedLight, int packedOverlay, float glow, float fade) {
        MeshGpuCache.GpuPrimitive primitive = gpu.primitives().get(primitiveIndex);
        // The base pass always uses normal lighting and takes the node's fade as alpha.
        drawBuffer(pose, primitive.base(), primitive.baseType(), packedLight, packedOverlay, true, fade);
        // Emissive strength scales with fade, so fading nodes lose their glow too; e.g. glow 2 and
        // fade 0.5 give 1.
        float emissive = glow * fade;
        if (emissive >= FADE_EPSILON) {
            // The emissive pass passes 0x00F000F0 as packed light and leaves the directional
            // lights unchanged.
            drawBuffer(pose, primitive.emissive(), primitive.emissiveType(), 0x00F000F0, packedOverlay, false, emissive);
        }
    }

    private static void drawBuffer(PoseStack pose, VertexBuffer buffer, RenderType renderType,
            int packedLight, int packedOverlay, boolean normalLighting, float alpha) {
        // A null buffer, a null render type, or m_231230_ returning true skips the draw before any
        // state is touched.
        if (buffer == null || renderType == null || buffer.m_231230_()) return;
        DrawScratch scratch = DRAW_SCRATCH.get();
        scratch.localModel.set(pose.m_85850_().m_252922_());
        // The global model-view matrix is multiplied by this pose's model matrix, and the buffer
        // is drawn with that composed matrix.
        scratch.composedModelView.set(RenderSystem.getModelViewMatrix()).mul(scratch.localModel);
        // The current shader colour is always saved for restoring in finally, while alpha is
        // multiplied in only when it is below 1.
        float[] shaderColor = RenderSystem.getShaderColor();
        scratch.savedShaderRed = shaderColor[0];
        scratch.savedShaderGreen = shaderColor[1];
        scratch.savedShaderBlue = shaderColor[2];
        scratch.savedShaderAlpha = shaderColor[3];
        scratch.shaderColorSaved = true;
        if (alpha < 1f) {
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2],
                    shaderColor[3] * alpha);
        }
        // Move the shader light directions into the local model space for this draw.
        if (normalLighting) prepareDirectionalLights(scratch);
        // stateEntered is set before m_110185_ runs, so m_110188_ in finally runs even if
        // m_110185_ itself throws.
        boolean stateEntered = false;
        try {
            stateEntered = true;
            renderType.m_110185_();
            buffer.m_85921_();
            // Supply overlay and light as constant integer vertex attributes.
            if (OVERLAY_ATTRIBUTE >= 0) setIntegerVec2(OVERLAY_ATTRIBUTE, packedOverlay);
            if (LIGHT_ATTRIBUTE >= 0) setIntegerVec2(LIGHT_ATTRIBUTE, packedLight);
            var shader = RenderSystem.getShader();
            // With no shader set, nothing is drawn, but every cleanup step still runs.
            if (shader != null) {
                buffer.m_253207_(scratch.composedModelView,
                        RenderSystem.getProjectionMatrix(), shader);
            }
        } finally {
            // Each cleanup step sits in its own nested finally, so a throw from one still lets the
            // rest run: VertexBuffer.m_85931_, then m_110188_, then lights, then shader colour.
            try {
                VertexBuffer.m_85931_();
            } finally {
                try {
                    if (stateEntered) renderType.m_110188_();
                } finally {
                    try {
                        restoreDirectionalLights(scratch);
                    } finally {
                        restoreShaderColor(scratch);
                    }
                }
            }
        }
    }
    private static void prepareDirectionalLights(DrawScratch scratch) {
        Vector3f[] current = RenderSystemAccessor.championsCore$getShaderLightDirections();
        // Fewer than two directions, or a null one, leave the lights untouched and lightsChanged
        // false.
        if (current == null || current.length < 2 || current[0] == null || current[1] == null) return;
        scratch.savedLight0.set(current[0]);
        scratch.savedLight1.set(current[1]);

        // Matrix3f.set takes the upper-left 3x3 of the model matrix; a non-finite or near-zero
        // determinant means there is no usable inverse, so the lights stay as they are.
        float determinant = scratch.inverseModel.set(scratch.localModel).determinant();
        if (!Float.isFinite(determinant) || Math.abs(determinant) <= 1.0E-10F) return;
        scratch.inverseModel.invert();
        // If either direction degenerates, neither is applied, so the pair stays consistent and
        // nothing needs restoring.
        if (!transformLightDirection(scratch.inverseModel, scratch.savedLight0, scratch.localLight0)
                || !transformLightDirection(scratch.inverseModel, scratch.savedLight1, scratch.localLight1)) return;
        RenderSystem.setShaderLights(scratch.localLight0, scratch.localLight1);
        scratch.lightsChanged = true;
    }

    /**
     * Transforms source by the inverse matrix into target and normalises it; e.g. (0, 2, 0) under
     * identity becomes (0, 1, 0). It returns false for null arguments, a non-finite or near-zero
     * length, or non-finite components.
     */
    static boolean transformLightDirection(Matrix3f inverseModel, Vector3f source, Vector3f target) {
        if (inverseModel == null || source == null || target == null) return false;
        inverseModel.transform(source, target);
        float lengthSquared = target.lengthSquared();
        if (!Float.isFinite(lengthSquared) || lengthSquared <= 1.0E-12F) return false;
        target.mul((float) (1.0D / Math.sqrt(lengthSquared)));
        return Float.isFinite(target.x) && Float.isFinite(target.y) && Float.isFinite(target.z);
    }

    private static void restoreDirectionalLights(DrawScratch scratch) {
        // Writes back only when prepareDirectionalLights changed the lights, and clears the flag
        // for the next draw on this thread.
        if (!scratch.lightsChanged) return;
        RenderSystem.setShaderLights(scratch.savedLight0, scratch.savedLight1);
        scratch.lightsChanged = false;
    }

    private static void restoreShaderColor(DrawScratch scratch) {
        if (!scratch.shaderColorSaved) return;
        RenderSystem.setShaderColor(scratch.savedShaderRed, scratch.savedShaderGreen,
                scratch.savedShaderBlue, scratch.savedShaderAlpha);
        scratch.shaderColorSaved = false;
    }

    private static void setIntegerVec2(int attribute, int packed) {
        // Sends the low and high 16 bits of packed as the first two integer components, with 0 and
        // 1 filling the rest; e.g. 0x00F000F0 gives (240, 240, 0, 1).
        GL30C.glVertexAttribI4i(attribute, packed & 0xffff, packed >>> 16 & 0xffff, 0, 1);
    }

    /**
     * The two flags record what drawBuffer must restore, and each restore method resets its own
     * flag.
     */
    private static final class DrawScratch {
        final Matrix4f localModel = new Matrix4f();
        final Matrix4f composedModelView = new Matrix4f();
        final Matrix3f inverseModel = new Matrix3f();
        final Vector3f savedLight0 = new Vector3f();
        final Vector3f savedLight1 = new Vector3f();
        final Vector3f localLight0 = new Vector3f();
        final Vector3f localLight1 = new Vector3f();
        float savedShaderRed;
        float savedShaderGreen;
        float savedShaderBlue;
        float savedShaderAlpha;
        boolean shaderColorSaved;
        boolean lightsChanged;
    }

    /**
     * Picks a render type from alpha mode and sidedness, with a null texture falling back to the
     * missing-texture location and every texture passed through MeshTextureCache.resolve. The
     * emissive pass of an OPAQUE material takes the BLEND choices, and double-sided MASK and
     * default materials share m_110458_.
     */
    static RenderType renderType(MeshMaterial material, ResourceLocation requestedTexture, boolean emissivePass) {
        ResourceLocation texture = MeshTextureCache.resolve(requestedTexture == null ? FALLBACK_TEXTURE : requestedTexture);
        if (emissivePass && material.alphaMode() == MeshAlphaMode.OPAQUE) {
            return material.doubleSided() ? RenderType.m_110473_(texture) : RenderType.m_110470_(texture);
        }
        return switch (material.alphaMode()) {
            case MASK -> material.doubleSided() ? RenderType.m_110458_(texture) : RenderType.m_110452_(texture);
            case BLEND -> material.doubleSided() ? RenderType.m_110473_(texture) : RenderType.m_110470_(texture);
            default -> material.doubleSided() ? RenderType.m_110458_(texture) : RenderType.m_110446_(texture);
        };
    }
}
