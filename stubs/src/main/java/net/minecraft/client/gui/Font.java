// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The font: a plain width of 6 px per character (colour codes count 0), lines 9 px high. Draws nothing, but records the
 * text it is asked to draw: with a {@link GuiGraphics}' pose in that one's list (screen or HUD text), else, in the world, in
 * {@link #drawn}.
 */
public class Font {
    /** The text drawn in the world so far, one "x,y,z text" entry per call, at world coordinates (the launcher reads and clears it). */
    public final List<String> drawn = new ArrayList<>();

    /** Width of every character, in GUI pixels. */
    static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;
    /** line height, as read under its other field name */
    public final int f_92714_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(text.charAt(i))) width += CHAR_WIDTH;
        }
        return width;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(plain(text));
    }

    /** plainSubstrByWidth: the longest start of the text that fits */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** substrByWidth: the longest start of the text that fits, keeping styles */
    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        List<Styled> chars = styled(text);
        int keep = Math.min(chars.size(), Math.max(0, maxWidth / CHAR_WIDTH));
        List<Styled> cut = chars.subList(0, keep);
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
                for (Styled c : cut) {
                    Optional<T> result = consumer.accept(c.style, new String(Character.toChars(c.codePoint)));
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    /** split: word-wraps the text to lines no wider than maxWidth (explicit newlines break too) */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<Styled> chars = styled(text);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.size() && end - start < perLine && chars.get(end).codePoint != '\n') {
                if (chars.get(end).codePoint == ' ') lastSpace = end;
                end++;
            }
            if (end < chars.size() && chars.get(end).codePoint == '\n') {
                lines.add(sequence(chars.subList(start, end)));
                start = end + 1;
                continue;
            }
            if (end < chars.size() && lastSpace > start) end = lastSpace;
            lines.add(sequence(chars.subList(start, end)));
            start = end;
            while (start < chars.size() && chars.get(start).codePoint == ' ') start++;
        }
        if (lines.isEmpty()) lines.add(sequence(List.of()));
        return lines;
    }

    /** drawInBatch(Component, ...): records the text; gives the end x */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        record(x, y, matrix, text == null ? "" : text.getString());
        return (int) x + m_92852_(text);
    }

    /** drawInBatch(FormattedCharSequence, ...): records the text; gives the end x */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        record(x, y, matrix, plain(text));
        return (int) x + m_92724_(text);
    }

    /** drawInBatch8xOutline: records the text */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f matrix,
            MultiBufferSource buffers, int light) {
        record(x, y, matrix, plain(text));
    }

    /**
     * Records the text: drawn with a GuiGraphics' pose, in that one's list; else in the world, where the matrix takes the
     * text's x, y to the camera's frame, the camera's position to the world's.
     */
    private void record(float x, float y, Matrix4f matrix, String text) {
        if (text.isEmpty()) return;
        GuiGraphics graphics = GuiGraphics.posedBy(matrix);
        if (graphics != null) {
            graphics.record(matrix, x, y, text);
            return;
        }
        Vector4f at = matrix.transform(new Vector4f(x, y, 0.0F, 1.0F));
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = minecraft == null ? Vec3.f_82478_ : minecraft.f_91063_.m_109153_().m_90583_();
        drawn.add(String.format(Locale.ROOT, "%.2f,%.2f,%.2f %s", camera.f_82479_ + at.x(), camera.f_82480_ + at.y(),
            camera.f_82481_ + at.z(), text));
    }

    /** The plain text of a sequence. */
    static String plain(FormattedCharSequence text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            b.appendCodePoint(codePoint);
            return true;
        });
        return b.toString();
    }

    private record Styled(Style style, int codePoint) {
    }

    private static List<Styled> styled(FormattedText text) {
        List<Styled> chars = new ArrayList<>();
        if (text == null) return chars;
        text.m_7451_((style, part) -> {
            part.codePoints().forEach(cp -> chars.add(new Styled(style, cp)));
            return Optional.empty();
        }, Style.f_131099_);
        return chars;
    }

    private static FormattedCharSequence sequence(List<Styled> chars) {
        List<Styled> line = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < line.size(); i++) {
                if (!sink.m_6411_(i, line.get(i).style, line.get(i).codePoint)) return false;
            }
            return true;
        };
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
