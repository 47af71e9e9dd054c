/*
 * Caches thumbnail image dimensions per resource id, reading each id once through
 * CosmeticThumbnailLayout.readSize and clearing the whole cache whenever client resources reload,
 * so later lookups reread from the new resource set.
 */
package com.melvora.core.cosmetics.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Reusable dimension cache for dynamic provider thumbnails. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CosmeticThumbnailTextures {
    /**
     * Concurrent map shared by all callers; an entry, including MISSING, stays until the next
     * reload clears it.
     */
    private static final Map<ResourceLocation, CosmeticThumbnailLayout.Size> SIZES = new ConcurrentHashMap<>();
    /**
     * A 1x1 fallback for unreadable ids keeps fit's source dimensions positive, and caching it
     * means a failing id is not retried before a reload.
     */
    private static final CosmeticThumbnailLayout.Size MISSING = new CosmeticThumbnailLayout.Size(1, 1);

    private CosmeticThumbnailTextures() {}

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SIZES.clear());
    }

    static CosmeticThumbnailLayout.Size size(ResourceLocation id) {
        return SIZES.computeIfAbsent(id, key -> {
            try (InputStream stream = Minecraft.m_91087_().m_91098_()
                    .m_215593_(key).m_215507_()) {
                return CosmeticThumbnailLayout.readSize(stream);
            } catch (IOException | RuntimeException unavailable) {
                return MISSING;
            }
        });
    }
}
