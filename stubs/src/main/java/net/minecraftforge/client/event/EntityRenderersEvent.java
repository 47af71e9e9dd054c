// Stand-in for Forge (client), written from this project's calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** Renderer setup on the client. */
public class EntityRenderersEvent extends Event {
    /** Posted on the mod bus; listeners bind renderers to entity and block-entity types (block-entity renderers go to the dispatcher's providers, as Forge does). */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<Object, Object> renderers = new LinkedHashMap<>();

        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            renderers.put(entityType, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            renderers.put(type, provider);
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.m_173590_(type, provider);
        }
    }
}
