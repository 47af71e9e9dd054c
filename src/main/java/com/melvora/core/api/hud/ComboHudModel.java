/*
 * Describes one combo HUD frame: the hit count, the exact total with a compact display form and a
 * mantissa plus K/M/B-style suffix, the timer, the label texts and icon, the colors and the layout
 * flags. parse builds it from a JSON payload after checking its size and the decimal form of the
 * total. The shorter constructors fill style, flags and plate style with classic defaults, and
 * width and height give the plate size for the chosen style.
 */
package com.melvora.core.api.hud;

import com.melvora.core.api.ChampionsResourceCompassApi;
import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Exact combo-damage HUD model. */
public record ComboHudModel(int hits, String total, String displayTotal, double mantissa, String suffix,
                            double duration, double remaining, long epoch, double effects, String label,
                            String damageLabel, String icon, List<Integer> colors, PresentationMedia media,
                            Style style, boolean background, boolean showIcon, boolean showDamageLabel,
                            boolean showTimer, HudPlateStyle plateStyle) {
    public enum Style { CLASSIC, MINIMAL }

    /**
     * Derives the plate style from the style: CLASSIC uses CHAMPIONS, MINIMAL uses ROUNDED.
     */
    public ComboHudModel(int hits, String total, String displayTotal, double mantissa, String suffix,
            double duration, double remaining, long epoch, double effects, String label, String damageLabel,
            String icon, List<Integer> colors, PresentationMedia media, Style style, boolean background,
            boolean showIcon, boolean showDamageLabel, boolean showTimer) {
        this(hits, total, displayTotal, mantissa, suffix, duration, remaining, epoch, effects, label,
                damageLabel, icon, colors, media, style, background, showIcon, showDamageLabel,
                showTimer, style == Style.CLASSIC ? HudPlateStyle.CHAMPIONS : HudPlateStyle.ROUNDED);
    }

    /**
     * Uses the classic style with background, icon, damage label and timer all shown.
     */
    public ComboHudModel(int hits, String total, String displayTotal, double mantissa, String suffix,
            double duration, double remaining, long epoch, double effects, String label, String damageLabel,
            String icon, List<Integer> colors, PresentationMedia media) {
        this(hits, total, displayTotal, mantissa, suffix, duration, remaining, epoch, effects, label,
                damageLabel, icon, colors, media, Style.CLASSIC, true, true, true, true);
    }

    public int width() { return style == Style.MINIMAL ? 128 : 166; }
    /**
     * Minimal plates are 46 high, plus 12 when the damage label is shown; classic plates are
     * always 78.
     */
    public int height() { return style == Style.MINIMAL ? (showDamageLabel ? 58 : 46) : 78; }

    public static ComboHudModel parse(JsonObject p) {
        if (p == null || p.toString().length() > 8192) throw new IllegalArgumentException("Combo model exceeds 8 KiB");
        String total = GachaPresentation.text(p, "total", "0", 512);
        if (!total.matches("[0-9]+(?:\\.[0-9]+)?")) throw new IllegalArgumentException("Exact decimal total required");
        BigDecimal n = new BigDecimal(total);
        // Counts three-digit groups above the first: 1234567 has 7 integer digits, so (7 - 1) / 3
        // = 2, giving mantissa 1.234567 and suffix M; 0.5 gives (0 - 1) / 3 = 0 because integer
        // division truncates toward zero.
        int group = Math.max(0, (n.precision() - n.scale() - 1) / 3);
        String[] suffixes = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp"};
        // From 28 integer digits on, the group passes the last suffix, so mantissa falls to 0 and
        // the suffix to empty.
        double mantissa = group < suffixes.length ? n.movePointLeft(group * 3).doubleValue() : 0;
        ArrayList<Integer> colors = new ArrayList<>();
        if (p.has("colors")) {
            JsonArray arr = p.getAsJsonArray("colors");
            if (arr.isEmpty() || arr.size() > 8) throw new IllegalArgumentException("1..8 combo colors");
            // Each array element is wrapped in a temporary object under key v so the object-based
            // color reader can parse it.
            for (JsonElement v : arr) { JsonObject o = new JsonObject(); o.add("v", v); colors.add(GachaPresentation.color(o, "v", "#88D5BC")); }
        } else colors.addAll(List.of(0xff88d5bc, 0xff94cfe2, 0xffebc568, 0xffffa36a, 0xffe28abc));
        double duration = GachaPresentation.number(p, "windowSeconds", 3, .5, 10);
        Style style;
        // Accepts classic or minimal in any case; any other name is rethrown with a message naming
        // both.
        try { style = Style.valueOf(GachaPresentation.text(p, "style", "classic", 16).toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException invalid) { throw new IllegalArgumentException("Combo style must be classic or minimal"); }
        // The hits limit matches the cap in ComboAccumulator, and remaining takes the parsed
        // duration as its default. The icon, damage label and plate style defaults follow the
        // style, so minimal turns the first two off unless asked. epoch is read raw with
        // getAsLong.
        return new ComboHudModel(GachaPresentation.integer(p, "hits", 0, 0, 1_000_000_000), total,
                ChampionsResourceCompassApi.compact(total), mantissa, group < suffixes.length ? suffixes[group] : "",
                duration, GachaPresentation.number(p, "remaining", duration, 0, 10),
                p.has("epoch") ? p.get("epoch").getAsLong() : 0,
                GachaPresentation.number(p, "effects", .75, 0, 1),
                GachaPresentation.text(p, "label", "COMBO", 60),
                GachaPresentation.text(p, "damageLabel", "@combo_damage", 60),
                GachaPresentation.resource(p, "icon", "dragonminez:textures/item/champions/attributes_item.png"),
                List.copyOf(colors), PresentationMedia.parse(p), style,
                GachaPresentation.bool(p, "background", true), GachaPresentation.bool(p, "showIcon", style == Style.CLASSIC),
                GachaPresentation.bool(p, "showDamageLabel", style == Style.CLASSIC),
                GachaPresentation.bool(p, "showTimer", true),
                HudPlateStyle.parse(p, style == Style.CLASSIC ? HudPlateStyle.CHAMPIONS : HudPlateStyle.ROUNDED));
    }
}
