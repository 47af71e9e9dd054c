/*
 * Holds combat text settings parsed from a JSON object of at most 8192 characters and maps a
 * damage amount to a light, heavy or critical preset with its color and scale. parse reads each
 * key with a default, checks bounds and throws a RuntimeException on any bad value, which
 * configure turns into false. preset, color and scale are then called in that order per hit.
 */
package com.melvora.core.server.visual;

import com.melvora.core.api.model.FloatingTextPresentation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public record CombatTextOptions(boolean enabled, boolean debug, boolean playersOnly, double radius,
                                 int duration, BigDecimal heavy, BigDecimal critical,
                                 int lightColor, int heavyColor, int criticalColor,
                                 float lightScale, float heavyScale, float criticalScale,
                                 String presentation) {
    public static CombatTextOptions parse(String json) {
        if (json == null || json.length() > 8 * 1024) throw new IllegalArgumentException("combat_text_json");
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        double radius = number(o, "radius", 48.0D).doubleValue();
        // intValueExact refuses fractions, so 32.5 throws instead of truncating.
        int duration = number(o, "durationTicks", 32.0D).intValueExact();
        BigDecimal heavy = number(o, "heavyThreshold", 50.0D);
        BigDecimal critical = number(o, "criticalThreshold", 200.0D);
        float lightScale = number(o, "lightScale", 0.88D).floatValue();
        float heavyScale = number(o, "heavyScale", 1.00D).floatValue();
        float criticalScale = number(o, "criticalScale", 1.12D).floatValue();
        // Radius must be 1 to 128, duration 1 to 1200 ticks, heavy at least zero and critical no
        // lower than heavy; critical 40 with heavy 50 is refused.
        if (!Double.isFinite(radius) || radius < 1 || radius > 128.0D
                || duration < 1 || duration > 1200 || heavy.signum() < 0 || critical.compareTo(heavy) < 0) {
            throw new IllegalArgumentException("combat_text_bounds");
        }
        for (float scale : new float[]{lightScale, heavyScale, criticalScale}) {
            if (!Float.isFinite(scale) || scale < 0.10F || scale > 8.00F) {
                throw new IllegalArgumentException("combat_text_scale");
            }
        }
        int lightColor = color(o, "lightColor", 0xFF5555);
        int heavyColor = color(o, "heavyColor", 0xFF8844);
        int criticalColor = color(o, "criticalColor", 0xFFDD44);
        // Kept as re-serialized JSON text, with {} when absent; a non-object value throws.
        String presentation = o.has("presentation") ? o.getAsJsonObject("presentation").toString() : "{}";
        // validates the presentation block up front
        FloatingTextPresentation.parse(presentation, FloatingTextPresentation.combat("light", lightColor));
        return new CombatTextOptions(bool(o, "enabled", true), bool(o, "debug", false),
                bool(o, "playersOnly", true), radius, duration, heavy, critical,
                lightColor, heavyColor, criticalColor, lightScale, heavyScale, criticalScale, presentation);
    }

    /**
     * Absent keys use the fallback; precision or scale above 1024 is refused before callers
     * convert the value.
     */
    private static BigDecimal number(JsonObject o, String key, double fallback) {
        BigDecimal n = o.has(key) ? o.get(key).getAsBigDecimal() : BigDecimal.valueOf(fallback);
        if (n.precision() > 1024 || Math.abs((long) n.scale()) > 1024) {
            throw new IllegalArgumentException("combat_text_number");
        }
        return n;
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    /**
     * Accepts #RRGGBB text or a number from 0 to 16777215; "#FF8844" and 16746564 give the same
     * color.
     */
    private static int color(JsonObject o, String key, int fallback) {
        if (!o.has(key)) return fallback;
        String value = o.get(key).getAsString();
        if (value.matches("#[0-9a-fA-F]{6}")) return Integer.parseInt(value.substring(1), 16);
        int rgb = o.get(key).getAsBigDecimal().intValueExact();
        if (rgb < 0 || rgb > 0xFFFFFF) throw new IllegalArgumentException("combat_text_color");
        return rgb;
    }

    /**
     * Thresholds are inclusive: with the defaults, 200 is critical, 199.9 is heavy and 49.99 is
     * light.
     */
    public String preset(BigDecimal amount) {
        return amount.compareTo(critical) >= 0 ? "critical"
                : amount.compareTo(heavy) >= 0 ? "heavy" : "light";
    }

    /**
     * Any preset name other than critical or heavy gets the light values, here and in scale.
     */
    public int color(String preset) {
        return preset.equals("critical") ? criticalColor
                : preset.equals("heavy") ? heavyColor : lightColor;
    }

    public float scale(String preset) {
        return preset.equals("critical") ? criticalScale
                : preset.equals("heavy") ? heavyScale : lightScale;
    }
}
