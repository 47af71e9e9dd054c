/*
 * Serves a private-use glyph font: on class load it reads a bundled JSON catalog of per-codepoint
 * padding and correction metrics into an immutable map. glyph builds a chat component of leading
 * spacing, the glyph in the catalog font and trailing spacing; anything absent or marked missing
 * renders as "?". Spacing is encoded as a string of font codepoints, one per set bit of the
 * rounded half-pixel count, with a separate codepoint range for negative amounts.
 */
package com.melvora.core.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Data-driven PUA glyph catalog. */
public final class ChampionsGlyphApi {
    public static final ResourceLocation FONT = new ResourceLocation("championscore", "glyphs");
    /**
     * Shared style that puts text in the catalog font; spacing and glyph text both use it.
     */
    private static final Style STYLE = Style.f_131099_.m_131150_(FONT);
    /**
     * Loaded during class initialisation, so a malformed catalog makes the class fail to
     * initialise.
     */
    private static final Map<Integer, Metrics> METRICS = load();
    /**
     * Missing entries keep their padding but always carry a correction of 0.
     */
    private record Metrics(double horizontalPaddingPixels, double codepointCorrectionPixels, boolean missing) {}
    private ChampionsGlyphApi() {}

    private static Map<Integer, Metrics> load() {
        try (InputStream stream = ChampionsGlyphApi.class.getResourceAsStream("/assets/championscore/glyph_catalog.json")) {
            // An absent resource leaves the map empty, so exists is false and glyph returns "?"
            // for every codepoint.
            if (stream == null) return Map.of();
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<Integer, Metrics> loaded = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                boolean missing = entry.get("missing").getAsBoolean();
                // A codepoint listed twice keeps the later entry because put overwrites.
                loaded.put(entry.get("codepoint").getAsInt(), new Metrics(entry.get("horizontalPadding").getAsDouble(),
                        missing ? 0D : entry.get("correction").getAsDouble(), missing));
            }
            // An immutable copy keeps the shared map read-only after loading.
            return Map.copyOf(loaded);
        } catch (IOException | RuntimeException e) { throw new IllegalStateException("Invalid bundled glyph catalog", e); }
    }

    public static boolean exists(int codepoint) { Metrics m = METRICS.get(codepoint); return m != null && !m.missing(); }
    public static MutableComponent glyph(int codepoint) {
        Metrics m = METRICS.get(codepoint);
        if (m == null || m.missing()) return Component.m_237113_("?");
        // Order is leading padding, the glyph itself in the catalog font, then the trailing
        // correction.
        return Component.m_237119_().m_7220_(spacing(m.horizontalPaddingPixels()))
                .m_7220_(Component.m_237113_(new String(Character.toChars(codepoint))).m_6270_(STYLE))
                .m_7220_(spacing(m.codepointCorrectionPixels()));
    }
    public static MutableComponent glyph(String singleCodepoint) {
        // Null, empty, or multi-codepoint strings all render as "?"; a surrogate pair counts as
        // one codepoint.
        if (singleCodepoint == null || singleCodepoint.codePointCount(0, singleCodepoint.length()) != 1) return Component.m_237113_("?");
        return glyph(singleCodepoint.codePointAt(0));
    }
    /** Signed half-pixel request within ±4095.5. Malformed input throws. */
    public static MutableComponent spacing(double pixels) { return Component.m_237113_(spacingString(pixels)).m_6270_(STYLE); }
    public static String spacingString(double pixels) {
        // 4095.5 pixels is 8191 halves, the largest value that fits the 13 bits 0 to 12 used
        // below.
        if (!Double.isFinite(pixels) || Math.abs(pixels) > 4095.5D) throw new IllegalArgumentException("glyph_spacing");
        // Example: 3.25 pixels is 6.5 halves, rounded to 7, binary 111, so bits 2, 1 and 0 each
        // append one codepoint.
        int halves = (int) Math.round(Math.abs(pixels) * 2D);
        StringBuilder out = new StringBuilder();
        // Bits are emitted from highest to lowest, one codepoint per set bit; zero pixels gives an
        // empty string.
        for (int bit = 12; bit >= 0; --bit) if ((halves & (1 << bit)) != 0) {
            // Negative requests use the codepoint block starting at 0xF0020 and positive ones
            // 0xF0000, offset by the bit index.
            boolean subtract = pixels < 0D; int base = subtract ? 0xF0020 : 0xF0000; out.appendCodePoint(base + bit);
        }
        return out.toString();
    }
    public static String glyphJson(String singleCodepoint) { return Component.Serializer.m_130703_(glyph(singleCodepoint)); }
    public static String spacingJson(double pixels) { return Component.Serializer.m_130703_(spacing(pixels)); }
    /**
     * Ranks 0 to 6 map to codepoints 0x850 to 0x856; any other rank renders "?".
     */
    public static MutableComponent rarity(int rank) { return rank < 0 || rank > 6 ? Component.m_237113_("?") : glyph(0x850 + rank); }
}
