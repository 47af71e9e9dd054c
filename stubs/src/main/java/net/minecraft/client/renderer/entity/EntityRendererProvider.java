// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** Makes an entity renderer. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final EntityModelSet models;

        /**
         * Holds only dispatcher and models; Minecraft's context also carries item renderers,
         * resource manager and font.
         */
        public Context(EntityRenderDispatcher dispatcher, EntityModelSet models) {
            this.dispatcher = dispatcher;
            this.models = models;
        }

        /** getEntityRenderDispatcher */
        public EntityRenderDispatcher m_174022_() {
            return dispatcher;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return models.m_171103_(layer);
        }
    }
}
