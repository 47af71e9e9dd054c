// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public ComponentContents m_214077_() { return contents; }
    public List<Component> m_7360_() { return siblings; }
    public Style m_7383_() { return style; }

    /** setStyle(Style). */
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }

    /** append(Component). */
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    /** append(String). */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    /** withStyle(UnaryOperator<Style>). */
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    /** withStyle(Style): the given style merged over this one. */
    public MutableComponent m_130948_(Style other) { return m_6270_(other.m_131146_(style)); }

    /** withStyle(ChatFormatting). */
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131157_(format)); }

    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Gives the JSON form, unlike Minecraft, whose toString lists contents, style and siblings in
     * a debug format.
     */
    public String toString() { return Component.Serializer.m_130703_(this); }
}
