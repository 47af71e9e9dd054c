/*
 * Draws the Improve screens. Optional hooks registered through registerComponents() replace the
 * defaults for text style, scale, navigation and increment buttons. Panels, meters, buttons and
 * the background are always drawn as colored triangles through the Plates canvas, which writes
 * vertices straight into the GuiGraphics buffer. SoulImproveView supplies the layout sizes and
 * colors.
 */
package com.melvora.core.client.soul;

import com.melvora.core.client.ui.ChampionsPortalStyle;
import com.melvora.core.client.ui.GachaScene;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

/** Drawing facade for the Improve screens; registered components override the defaults. */
public final class SoulImprovePresentation {
    @FunctionalInterface public interface Panels { void draw(GuiGraphics graphics, int x, int y); }

    /** Optional primitive hooks for the Improve screens. */
    public interface Components {
        Component style(Component text);
        void navigation(GuiGraphics graphics, int x, int y, int index, boolean selected, int mx, int my);
        double scale(int width, int height);
        /**
         * The default increment glyph matches the built-in fallback, so implementers only need to
         * override it for a custom look.
         */
        default void increment(GuiGraphics graphics, int x, int y, boolean enabled, boolean hovered) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, "+", x + 3, y + 2, enabled ? -8585770 : -10127761, false);
        }
        default void dialog(GuiGraphics graphics, int x, int y, int width, int height) {
            graphics.m_280509_(x, y, x + width, y + height, -16177639);
            graphics.m_280637_(x, y, width, height, -3812369);
        }
    }

    /**
     * Static and replaced on each registration; while it is null, every hook falls back to its
     * built-in drawing.
     */
    private static Components components;
    public static void registerComponents(Components value) { components = Objects.requireNonNull(value); }
    static Component style(Component text) { return components == null ? text : components.style(text); }
    static double scale(int width, int height) {
        // The hook sees the size reduced by 480/640 in width and 320/360 in height, e.g. 1280×720
        // becomes 960×640. Its answer is then capped by fit(), so it cannot exceed the space
        // available.
        double base = components == null ? 1.0 : components.scale((int) (width * 480.0 / 640.0),
                (int) (height * 320.0 / 360.0));
        return SoulImproveView.fit(width, height, base);
    }
    static void navigation(GuiGraphics graphics, int x, int y, int index, boolean selected, int mx, int my) {
        if (components != null) components.navigation(graphics, x, y, index, selected, mx, my);
        else graphics.m_280509_(x, y, x + 20, y + 20, selected ? -13278595 : -14401962);
    }

    static void increment(GuiGraphics graphics, int x, int y, boolean enabled, boolean hovered) {
        if (components != null) components.increment(graphics, x, y, enabled, hovered);
        else graphics.m_280056_(Minecraft.m_91087_().f_91062_, "+", x + 3, y + 2, enabled ? -8585770 : -10127761, false);
    }

    static void dialog(GuiGraphics graphics, int x, int y, int width, int height) {
        // Dialogs always use the shared panel style, so the registered component's dialog() is not
        // called here.
        SoulImproveView.panel(canvas(graphics), x, y, width, height);
    }
    private SoulImprovePresentation() {}
    public static void register(Panels renderer) { Objects.requireNonNull(renderer); }
    static void draw(GuiGraphics graphics, int width, int height) { SoulImproveView.draw(canvas(graphics)); }
    static void button(GuiGraphics g, int x, int y, int w, int h, boolean hover,
            boolean selected, boolean enabled) {
        // The hover amount is 1.0 only when the button is both hovered and enabled, so disabled
        // buttons never light up.
        ChampionsPortalStyle.button(canvas(g), x, y, w, h, hover && enabled ? 1.0 : 0.0,
                selected, enabled, SoulImproveView.ACCENT);
    }
    static void meter(GuiGraphics g, int x, int y, int w, double value, double max) {
        SoulImproveView.meter(canvas(g), x, y, w, value, max);
    }
    private static GachaScene.Canvas canvas(GuiGraphics graphics) { return new Plates(graphics); }

    private record Plates(GuiGraphics graphics) implements GachaScene.Canvas {
        @Override public void triangle(double x1, double y1, int c1, double x2, double y2, int c2,
                double x3, double y3, int c3) {
            // Four vertices are written for each triangle, with the first corner repeated at the
            // end. guiFrontFaceAsGiven() decides whether the second and third corners swap places.
            var vertices = graphics.m_280091_().m_6299_(RenderType.m_285907_());
            boolean asGiven = GachaScene.guiFrontFaceAsGiven(x1, y1, x2, y2, x3, y3);
            vertex(vertices, x1, y1, c1);
            if (asGiven) { vertex(vertices, x3, y3, c3); vertex(vertices, x2, y2, c2); }
            else { vertex(vertices, x2, y2, c2); vertex(vertices, x3, y3, c3); }
            vertex(vertices, x1, y1, c1);
        }
        private void vertex(VertexConsumer vertices, double x,
                double y, int color) {
            vertices.m_252986_(graphics.m_280168_().m_85850_().m_252922_(), (float) x, (float) y, 0F)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24 & 255)
                    .m_5752_();
        }
        @Override public void text(String text, double x, double y, double scale, int color,
                boolean centered, int maxWidth) {}
        @Override public void icon(String id, double x, double y, double scale) {}
    }
}
