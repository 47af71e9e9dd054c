package com.melvora.core.api;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/** Renderer-side registry and draw contract for clan identity icons in the world tab list. */
@OnlyIn(Dist.CLIENT)
public final class ChampionsTabBadgesApi {
    public record Badge(ResourceLocation texture, String label, int labelColor) {
        /** Text-only badge drawn as a glyph instead of a texture. */
        public static Badge glifo(String caractere) { return new Badge(null, caractere, 0xFFFFFFFF); }
        public boolean ehGlifo() { return texture == null; }
    }

    /** GUI-space width of one badge, kept in lockstep with {@link #draw}: label width plus one for glyphs, 10 for icons. */
    public static int largura(Badge badge) {
        return badge.ehGlifo()
                ? Minecraft.m_91087_().f_91062_.m_92895_(badge.label()) + 1
                : 10;
    }

    /** How many leading badges fit in {@code livre} GUI pixels, measuring each badge's own width. */
    public static int quantosCabem(List<Badge> badges, int livre) {
        int cabem = 0, usado = 0;
        for (Badge badge : badges) {
            usado += largura(badge);
            // Stops at the first badge that overflows, so the result is a prefix count. For
            // example, widths 10,10,10 with livre 25 give 2.
            if (usado > livre) break;
            cabem++;
        }
        return cabem;
    }

    /** GUI-space width occupied by the first {@code quantos} of {@code badges}. */
    public static int largura(List<Badge> badges, int quantos) {
        int total = 0;
        for (int i = 0, n = Math.min(quantos, badges.size()); i < n; i++) total += largura(badges.get(i));
        return total;
    }
    /**
     * Copy-on-write lets register run while badges() iterates, without locking.
     */
    private static final List<Function<UUID, List<Badge>>> PROVIDERS = new CopyOnWriteArrayList<>();

    private ChampionsTabBadgesApi() {}

    public static void register(Function<UUID, List<Badge>> provider) {
        // A null provider is silently ignored.
        if (provider != null) PROVIDERS.add(provider);
    }

    /** Badges from every provider, in registration then provider order; never null. */
    public static List<Badge> badges(UUID player) {
        // With no providers or no player, an immutable empty list is returned; otherwise a fresh
        // mutable list.
        if (PROVIDERS.isEmpty() || player == null) return List.of();
        List<Badge> result = new ArrayList<>();
        for (Function<UUID, List<Badge>> provider : PROVIDERS) {
            try {
                List<Badge> contribution = provider.apply(player);
                if (contribution != null) result.addAll(contribution);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return result;
    }

    /** Draws the first {@code count} badges: glyphs as text, others as a 10px icon with a centered tiny label. */
    public static void draw(GuiGraphics g, List<Badge> badges, int count, int x, int y) {
        Font font = Minecraft.m_91087_().f_91062_;
        int ax = x;
        for (int i = 0, n = Math.min(count, badges.size()); i < n; i++) {
            Badge badge = badges.get(i);
            // The advance uses the same largura as quantosCabem, so the measured and drawn widths
            // agree.
            int bx = ax; ax += largura(badge);
            if (badge.ehGlifo()) {
                // Glyph badge: snapped to whole backbuffer pixels so the font rasterizes crisply.
                g.m_280262_();
                g.m_280168_().m_85836_();
                try {
                    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                    float scale = (float) Minecraft.m_91087_()
                            .m_91268_().m_85449_();
                    float px = bx;
                    float py = y + 1;
                    // Snapping is skipped unless both axes scale positively, which also keeps the
                    // division by m00 and m11 away from zero.
                    if (m.m00() > 0.0F && m.m11() > 0.0F) {
                        // Maps to backbuffer pixels, rounds, then maps back. For example, m00=1,
                        // m30=0, scale 2, px 3.3 gives 6.6, which rounds to 7, giving 3.5.
                        px = (Math.round((m.m30() + m.m00() * px) * scale) / scale - m.m30()) / m.m00();
                        py = (Math.round((m.m31() + m.m11() * py) * scale) / scale - m.m31()) / m.m11();
                    }
                    g.m_280168_().m_252880_(px, py, 0.0F);
                    g.m_280614_(font, Component.m_237113_(badge.label()), 0, 0, badge.labelColor(), false);
                } finally {
                    // Popping in finally keeps the pose stack balanced even if drawing throws.
                    g.m_280168_().m_85849_();
                }
                continue;
            }
            g.m_280262_();
            RenderSystem.enableBlend();
            g.m_280411_(badge.texture(), bx, y, 10, 10, 0.0F, 0.0F, 16, 16, 16, 16);
            // A texture with no label needs no text pass.
            if (badge.label() == null || badge.label().isEmpty()) continue;
            // Shrink wide labels to fit about 7px, stepping in whole backbuffer pixels so glyphs stay crisp.
            g.m_280168_().m_85836_();
            try {
                Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                float scale = (float) Minecraft.m_91087_()
                        .m_91268_().m_85449_();
                float gl = scale * m.m00();
                // Labels of two or more chars start at half size; a single char starts at 0.6.
                float ts = badge.label().length() > 1 ? 0.5F : 0.6F;
                if (gl > 0.0F) {
                    // step is backbuffer pixels per font unit, reduced until the label is at most
                    // 7 GUI px wide or step reaches 1. For example, gl=3 and ts=0.5 give step 2; a
                    // 12-unit label is 8 px wide, so step becomes 1 and ts=1/3.
                    int step = Math.max(1, Math.round(ts * gl));
                    while (step > 1 && font.m_92895_(badge.label()) * step / gl > 7.0F) step--;
                    ts = step / gl;
                }
                // Centres the label on the 10px icon's middle (bx+5, y+5), taking 4 font units as
                // half the text height.
                float tx = bx + 5 - font.m_92895_(badge.label()) * ts / 2.0F, ty = y + 5 - 4.0F * ts;
                // Snap the label origin to whole backbuffer pixels.
                if (gl > 0.0F && m.m11() > 0.0F) {
                    tx = (Math.round((m.m30() + m.m00() * tx) * scale) / scale - m.m30()) / m.m00();
                    ty = (Math.round((m.m31() + m.m11() * ty) * scale) / scale - m.m31()) / m.m11();
                }
                g.m_280168_().m_252880_(tx, ty, 0.0F);
                g.m_280168_().m_85841_(ts, ts, 1.0F);
                g.m_280614_(font, Component.m_237113_(badge.label()), 0, 0, badge.labelColor(), false);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
        g.m_280262_();
    }
}
