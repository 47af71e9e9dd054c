// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.util;

public class Mth {
    private Mth() {}

    /** sin(float). */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** cos(float). */
    public static float m_14089_(float v) { return (float) Math.cos(v); }

    /** clamp(float, float, float). */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(int, int, int). */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(double, double, double). */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** wrapDegrees(float): into [-180, 180). */
    public static float m_14177_(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    /** lerp(float, float, float). */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp(double, double, double). */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** atan2(double, double). */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** floor(double). */
    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }
}
