/*
 * Registers HUD layers with HudManager on behalf of callers and keeps its own id-to-layer map, so
 * that registering an id again replaces the earlier layer and each returned handle removes only
 * the layer it created. It also forwards space reservations to HudManager and lets placement be
 * changed later by id.
 */
package com.melvora.core.client;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.client.hud.HudLayer;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiRect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Client HUD API facade over the Core HUD runtime. */
public final class ChampionsClientHudApi
{
    /**
     * Holds only the layers registered through this class; the concurrent map tolerates access
     * from several threads.
     */
    private static final Map<ResourceLocation, HudLayer> LOCAL = new ConcurrentHashMap<>();

    private ChampionsClientHudApi() {}

    public static AutoCloseable register(ResourceLocation id, Supplier<? extends UiNode> provider, HudPlacement placement)
    {
        return register(id, provider, placement, false);
    }

    /** @deprecated the editable flag is accepted but ignored. */
    @Deprecated(forRemoval = false)
    public static AutoCloseable register(ResourceLocation id, Supplier<? extends UiNode> provider, HudPlacement placement, boolean editable)
    {
        if (id == null || provider == null) throw new IllegalArgumentException("HUD id/provider is required");
        // The provider is called once, so the layer keeps this root for its whole lifetime.
        UiNode root = provider.get();
        if (root == null) throw new IllegalArgumentException("HUD provider returned null");
        HudPlacement base = placement == null ? HudPlacement.DEFAULT : placement;
        // Layers are ordered above a base of 100, e.g. zIndex 5 gives 105, and show only while
        // f_91074_ is non-null.
        HudLayer layer = new HudLayer(id, 100 + base.zIndex(), root, minecraft -> minecraft.f_91074_ != null, base);
        HudLayer previous = LOCAL.put(id, layer);
        // The replaced layer is removed from HudManager before the new one is added, so one id
        // never has two layers there.
        if (previous != null) HudManager.remove(previous.id());
        HudManager.register(layer);
        // The handle removes only its own layer, so closing a stale handle after re-registration
        // leaves the newer layer in place, and a second close does nothing.
        return () -> { if (LOCAL.remove(id, layer)) HudManager.remove(id); };
    }

    public static void reserve(String owner, UiRect bounds) { HudManager.reserveExternal(owner, bounds); }

    public static void clearReservation(String owner) { HudManager.clearExternalReservation(owner); }

    public static void localPlacement(ResourceLocation id, HudPlacement placement)
    {
        HudLayer layer = LOCAL.get(id);
        // Unknown ids are silently ignored.
        if (layer != null) layer.placement(placement);
    }
}
