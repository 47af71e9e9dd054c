/*
 * Previews a mesh for a fixed model id. Each render compares the handle's generation with
 * MeshManager.generation() and requests a new handle when they differ. It then draws a failure
 * message, a loading placeholder, or the model. A MeshInstance is cached and rebuilt only when the
 * model object or the generation changes. Rotation and zoom are plain fields that are read on the
 * next render.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.mesh.ChampionsMeshModel;
import com.melvora.core.client.mesh.ChampionsMeshes;
import com.melvora.core.client.mesh.MeshHandle;
import com.melvora.core.client.mesh.MeshInstance;
import com.melvora.core.client.mesh.MeshLoadState;
import com.melvora.core.client.mesh.MeshManager;
import com.melvora.core.client.mesh.MeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Mesh model preview that re-requests its mesh whenever the mesh generation changes. */
public final class UiModelView extends UiNode {
    private final ResourceLocation modelId;
    private MeshHandle handle;
    private float rotation;
    private float zoom = 1.0F;
    private MeshInstance instance;
    /**
     * -1 marks that no instance has been built for any generation yet.
     */
    private long instanceGeneration = -1L;

    public UiModelView(ResourceLocation modelId) {
        this.modelId = modelId;
        this.handle = ChampionsMeshes.request(modelId);
        clip(true);
    }

    public UiModelView rotation(float degrees) { this.rotation = degrees; return this; }
    /**
     * Zoom is clamped to 0.05 through 10. For example, 20 becomes 10.
     */
    public UiModelView zoom(float zoom) { this.zoom = Math.max(0.05F, Math.min(10.0F, zoom)); return this; }

    @Override
    protected void renderSelf(UiRenderContext context) {
        // A stale or missing handle is requested again, and the cached instance is dropped so it
        // cannot outlive its generation.
        if (handle == null || handle.generation() != MeshManager.generation()) {
            handle = ChampionsMeshes.request(modelId);
            instance = null;
            instanceGeneration = -1L;
        }
        MeshLoadState state = handle.state();
        if (state == MeshLoadState.FAILED) {
            context.fill(bounds(), context.theme().panelRaised());
            context.centered(Component.m_237115_("championscore.ui.mesh_failed"), bounds().x() + bounds().width() / 2,
                    bounds().y() + bounds().height() / 2 - 4, context.theme().muted());
            return;
        }
        Optional<ChampionsMeshModel> model = handle.model();
        if (model.isEmpty()) {
            renderLoading(context);
            return;
        }
        ChampionsMeshModel value = model.get();
        // The model is compared by identity, so a new model object forces a new instance even
        // within the same generation.
        if (instance == null || instance.model() != value || instanceGeneration != MeshManager.generation()) {
            instance = new MeshInstance(value);
            instanceGeneration = MeshManager.generation();
        }
        // A model can be present before the state is READY. In that case the placeholder is drawn
        // first and the model is drawn over it.
        if (state != MeshLoadState.READY) renderLoading(context);
        renderInstance(context);
    }

    private void renderLoading(UiRenderContext context) {
        context.fill(bounds(), context.theme().panelRaised());
        context.centered(Component.m_237115_("championscore.ui.mesh_loading"), bounds().x() + bounds().width() / 2,
                bounds().y() + bounds().height() / 2 - 4, context.theme().muted());
    }

    private void renderInstance(UiRenderContext context) {
        PoseStack pose = context.graphics().m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(bounds().x() + bounds().width() / 2.0F, bounds().y() + bounds().height() / 2.0F, 100.0F);
            // The scale is half the shorter side times zoom, and the y factor is negative, which
            // flips the vertical axis. For example, 64x48 bounds at zoom 1 put model coordinate
            // 1.0 at 24 pixels from the centre.
            pose.m_85841_(zoom * Math.min(bounds().width(), bounds().height()) / 2.0F,
                    -zoom * Math.min(bounds().width(), bounds().height()) / 2.0F, 1.0F);
            // Turns the model by rotation degrees about Axis.f_252436_.
            pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
            context.graphics().m_280262_();
            MeshRenderer.render(pose, Minecraft.m_91087_().m_91269_().m_110104_(), instance,
                    15728880, OverlayTexture.f_118083_);
            context.graphics().m_280262_();
        } finally {
            // The pop runs in finally, so the pose stack stays balanced even if mesh rendering
            // throws.
            pose.m_85849_();
        }
    }
}
