// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * GUI drawing. Shapes, textures and items draw nothing; every string it is asked to draw is
 * recorded in {@link #drawn} as "x,y text" (x, y in GUI pixels after the pose's transform), so
 * the launcher can print what a screen shows. Text the {@link Font} draws with this pose is recorded here too.
 */
public class GuiGraphics {
    /** The instances in use, so the font can tell text drawn with one's pose (on the screen) from text drawn in the world. */
    private static final Set<GuiGraphics> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** The text drawn so far, one "x,y text" entry per call (the launcher reads and clears it). */
    public final List<String> drawn = new ArrayList<>();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    /** The scissor areas in force, innermost last (each one within the one before it): text outside the innermost is not seen. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        LIVE.add(this);
    }

    /** For the launcher: draws with the client's shared buffers. */
    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, minecraft.m_91269_().m_110104_());
    }

    private void record(int x, int y, String text) {
        record(pose.m_85850_().m_252922_(), x, y, text);
    }

    /** Records text at x, y through the matrix (this one's pose). */
    void record(Matrix4f matrix, float x, float y, String text) {
        if (text == null || text.isEmpty()) return;
        Vector4f at = matrix.transform(new Vector4f(x, y, 0.0F, 1.0F));
        int[] area = scissors.peekLast();
        if (area != null && (at.x() < area[0] || at.y() < area[1] || at.x() >= area[2] || at.y() >= area[3])) return;
        drawn.add(Math.round(at.x()) + "," + Math.round(at.y()) + " " + text);
    }

    /** The instance whose current pose is this matrix (text drawn with it is on the screen or HUD), or null (in the world). */
    static GuiGraphics posedBy(Matrix4f matrix) {
        synchronized (LIVE) {
            for (GuiGraphics graphics : LIVE) {
                if (graphics.pose.m_85850_().m_252922_() == matrix) return graphics;
            }
        }
        return null;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** guiWidth */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** guiHeight */
    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    /** enableScissor */
    public void m_280588_(int left, int top, int right, int bottom) {
        int[] outer = scissors.peekLast();
        scissors.add(outer == null ? new int[] {left, top, right, bottom} : new int[] {Math.max(left, outer[0]),
            Math.max(top, outer[1]), Math.min(right, outer[2]), Math.min(bottom, outer[3])});
    }

    /** disableScissor */
    public void m_280618_() {
        scissors.pollLast();
    }

    /** setColor */
    public void m_280246_(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** fillGradient */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** blit(texture, x, y, z, u, v, width, height, textureWidth, textureHeight) */
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    /** drawString(font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(x, y, text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(font, Component, x, y, color) */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawString(font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text == null ? "" : text.getString();
        record(x, y, s);
        return x + font.m_92895_(s) + (shadow ? 1 : 0);
    }

    /** drawString(font, FormattedCharSequence, x, y, color) */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    /** drawString(font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        String s = Font.plain(text);
        record(x, y, s);
        return x + font.m_92895_(s) + (shadow ? 1 : 0);
    }

    /** drawCenteredString(font, Component, centreX, y, color) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String s = text == null ? "" : text.getString();
        record(x - font.m_92895_(s) / 2, y, s);
    }

    /** drawCenteredString(font, FormattedCharSequence, centreX, y, color) */
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        String s = Font.plain(text);
        record(x - font.m_92895_(s) / 2, y, s);
    }

    /** drawWordWrap */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            record(x, y, Font.plain(line));
            y += font.f_92710_;
        }
    }

    /** renderTooltip(font, lines, mouseX, mouseY) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        int lineY = y - 12;
        for (FormattedCharSequence line : lines) {
            record(x + 12, lineY, Font.plain(line));
            lineY += 10;
        }
    }

    /** renderTooltip(font, stack, mouseX, mouseY): the item's name */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        record(x + 12, y - 12, stack.m_41786_().getString());
    }

    /** renderItem: draws nothing */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations(font, stack, x, y, countText): the count text when given */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
        if (text != null) record(x + 19 - 2 - font.m_92895_(text), y + 6 + 3, text);
    }
}
