/*
 * Block item for the base core: using it on a block is handed to ManagedBlockPlacement with the
 * CORE kind, and on the client it is drawn by a BaseCoreItemRenderer.
 */
package com.melvora.core.common.item;

import com.melvora.core.api.event.ManagedBlockActionEvent;
import com.melvora.core.client.mesh.BaseCoreItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Places the base core through the managed core flow, not through vanilla block placement.
 */
public final class BaseCoreBlockItem extends BlockItem {
    public BaseCoreBlockItem(Block block, Item.Properties properties) { super(block, properties); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The result comes straight from the managed placement flow; this item adds no checks of
        // its own before or after it.
        return ManagedBlockPlacement.place(context, ManagedBlockActionEvent.Kind.CORE);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Each call to initializeClient registers a fresh extension, and each extension owns its
        // own renderer instance.
        consumer.accept(new IClientItemExtensions() {
            // The renderer is created lazily on first request and reused after that.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new BaseCoreItemRenderer();
                return renderer;
            }
        });
    }
}
