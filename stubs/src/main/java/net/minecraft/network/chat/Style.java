// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Immutable text style; null fields inherit from the parent. */
public class Style {
    /** EMPTY. */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    /** DEFAULT_FONT. */
    public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default");

    /**
     * Has no click event or insertion, which Minecraft's Style carries, so neither is merged,
     * compared or written to JSON here.
     */
    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final HoverEvent hoverEvent;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    /** getColor(). */
    public TextColor m_131135_() { return color; }

    /** getFont(). */
    public ResourceLocation m_131192_() { return font != null ? font : f_131100_; }

    /** withColor(TextColor). */
    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font); }

    /** withColor(int rgb). */
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }

    /** withBold(Boolean). */
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, hoverEvent, font); }

    /** withHoverEvent(HoverEvent). */
    public Style m_131144_(HoverEvent h) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, h, font); }

    /** withFont(ResourceLocation). */
    public Style m_131150_(ResourceLocation f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, f); }

    /** applyFormat(ChatFormatting). */
    public Style m_131157_(ChatFormatting f) {
        TextColor c = color;
        Boolean b = bold, i = italic, u = underlined, s = strikethrough, o = obfuscated;
        switch (f) {
            case OBFUSCATED -> o = true;
            case BOLD -> b = true;
            case STRIKETHROUGH -> s = true;
            case UNDERLINE -> u = true;
            case ITALIC -> i = true;
            case RESET -> { return f_131099_; }
            default -> c = TextColor.m_131270_(f);
        }
        return new Style(c, b, i, u, s, o, hoverEvent, font);
    }

    /** applyTo(parent): this style, with unset fields taken from the parent. */
    public Style m_131146_(Style p) {
        if (this == f_131099_) return p;
        if (p == f_131099_) return this;
        return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
                obfuscated != null ? obfuscated : p.obfuscated, hoverEvent != null ? hoverEvent : p.hoverEvent, font != null ? font : p.font);
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.m_131274_());
        if (bold != null) o.addProperty("bold", bold);
        if (italic != null) o.addProperty("italic", italic);
        if (underlined != null) o.addProperty("underlined", underlined);
        if (strikethrough != null) o.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) o.addProperty("obfuscated", obfuscated);
        if (font != null) o.addProperty("font", font.toString());
        // Only SHOW_TEXT hover events are written; others are dropped, whereas Minecraft
        // serializes every hover action.
        if (hoverEvent != null && hoverEvent.m_130820_() == HoverEvent.Action.f_130831_) {
            JsonObject h = new JsonObject();
            h.addProperty("action", "show_text");
            h.add("contents", Component.Serializer.toTree(hoverEvent.m_130823_(HoverEvent.Action.f_130831_)));
            o.add("hoverEvent", h);
        }
    }

    static Style readJson(JsonObject o) {
        TextColor color = o.has("color") ? TextColor.m_131268_(o.get("color").getAsString()) : null;
        HoverEvent hover = null;
        if (o.has("hoverEvent")) {
            JsonObject h = o.getAsJsonObject("hoverEvent");
            // Needs the contents key and show_text; any other hover event becomes null, while
            // Minecraft also reads the other actions and the older value key.
            if ("show_text".equals(h.get("action").getAsString()) && h.has("contents"))
                hover = new HoverEvent(HoverEvent.Action.f_130831_, Component.Serializer.fromTree(h.get("contents")));
        }
        return new Style(color, bool(o, "bold"), bool(o, "italic"), bool(o, "underlined"), bool(o, "strikethrough"), bool(o, "obfuscated"),
                hover, o.has("font") ? new ResourceLocation(o.get("font").getAsString()) : null);
    }

    private static Boolean bool(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsBoolean() : null; }

    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
                && Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough)
                && Objects.equals(s.obfuscated, obfuscated) && Objects.equals(s.hoverEvent, hoverEvent) && Objects.equals(s.font, font);
    }

    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, hoverEvent, font); }
}
