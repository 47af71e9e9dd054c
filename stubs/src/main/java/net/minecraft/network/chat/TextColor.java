// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** getValue(). */
    public int m_131265_() { return value; }

    /** fromRgb(int). */
    public static TextColor m_131266_(int rgb) {
        // Unlike Minecraft, whose fromRgb leaves the name unset, here a value equal to a legacy
        // colour takes that colour's name, so it serializes as the name rather than #RRGGBB.
        for (ChatFormatting f : ChatFormatting.values())
            if (f.m_126665_() != null && f.m_126665_() == (rgb & 0xFFFFFF)) return new TextColor(rgb, f.name().toLowerCase(java.util.Locale.ROOT));
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat(ChatFormatting). */
    public static TextColor m_131270_(ChatFormatting format) {
        Integer rgb = format.m_126665_();
        return rgb == null ? null : new TextColor(rgb, format.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** serialize(): a colour name, or #RRGGBB. */
    public String m_131274_() { return name != null ? name : String.format("#%06X", value); }

    /** parseColor(String): a colour name or #RRGGBB; null when unknown. */
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try { return m_131266_(Integer.parseInt(text.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        for (ChatFormatting f : ChatFormatting.values())
            if (f.name().equalsIgnoreCase(text)) return m_131270_(f);
        return null;
    }

    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    public int hashCode() { return value; }
    public String toString() { return m_131274_(); }
}
