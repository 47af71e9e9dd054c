/*
 * Routes text styling and panel drawing through one registered adapter, falling back to built-in
 * drawing when none is set. Registering replaces any earlier adapter, and registering null
 * restores the fallback.
 */
package com.melvora.core.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Presentation hook for client presets. An optional adapter supplies the
 * theme; a built-in fallback is used when none is registered.
 */
public final class ChampionsPresentationTheme
{
    private static Adapter adapter;

    private ChampionsPresentationTheme() {}

    public interface Adapter
    {
        ResourceLocation font();
        void panel(GuiGraphics g, int x, int y, int w, int h, int accent, float opacity);
    }

    public static void register(Adapter value)
    {
        adapter = value;
    }

    public static Component text(Component base)
    {
        // With an adapter present, the text gets a style carrying the adapter's font.
        return adapter == null ? base : base.m_6881_().m_130948_(Style.f_131099_.m_131150_(adapter.font()));
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h, int accent, float opacity)
    {
        if (adapter != null)
        {
            adapter.panel(g, x, y, w, h, accent, opacity);
            return;
        }
        // Fallback alpha scales 230 by opacity, e.g. 1.0 gives 230 and 0.5 gives 115, over a fixed
        // dark colour.
        int alpha = Math.round(230F * opacity);
        int background = (alpha << 24) | 0x101b27;
        // The two fills leave a 3×3 notch at the top-left corner.
        g.m_280509_(x, y + 3, x + w, y + h, background);
        g.m_280509_(x + 3, y, x + w, y + 3, background);
        // A 1-pixel accent strip runs from x+6 to x+min(w-4, 32), e.g. ending at x+32 for w=100
        // and at x+16 for w=20.
        g.m_280509_(x + 6, y, x + Math.min(w - 4, 32), y + 1, (Math.round(255F * opacity) << 24) | (accent & 0xffffff));
    }
}
