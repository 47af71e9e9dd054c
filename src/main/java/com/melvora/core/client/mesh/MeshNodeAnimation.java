/*
 * Describes procedural animation for one mesh node, read from the "anim" member of a JSON extras
 * object. The fields cover per-axis spin, a bob given as amplitude and period, and a pulse given
 * as minimum and period. There are also lists of bindings, which map a named state parameter onto
 * a range, and effects, which pair a parameter name with a value. fromExtras parses and sanitises
 * the input: non-finite numbers are dropped, spins are clamped, periods get a floor and lists are
 * capped at eight entries. Motionless or unreadable input becomes NONE, and isStatic and product
 * let callers skip or combine per-frame work.
 */
package com.melvora.core.client.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record MeshNodeAnimation(
        float spinX, float spinY, float spinZ, float bobAmplitude, float bobPeriod,
        float pulseMin, float pulsePeriod,
        List<Binding> rate, List<Binding> glow, List<Binding> fade,
        List<Effect> strobe, List<Effect> flicker, List<Effect> jitter) {
    /**
     * Maps a named parameter of the animation state linearly onto from..to; e.g. from 0.5, to 2
     * and a parameter value of 0.5 give 0.5 + 1.5 * 0.5 = 1.25.
     */
    public record Binding(String param, float from, float to) {
        float apply(MeshAnimationState state) {
            return from + (to - from) * state.param(param);
        }
    }

    /**
     * fromExtras has already applied a floor to value: at least MIN_PERIOD for strobe entries, and
     * at least 0 for flicker and jitter.
     */
    public record Effect(String param, float value) {}

    /**
     * A pulse minimum of 1 with period 0 lets NONE pass isStatic, and fromExtras returns this
     * shared instance for every missing, invalid or motionless input.
     */
    public static final MeshNodeAnimation NONE = new MeshNodeAnimation(0f, 0f, 0f, 0f, 0f, 1f, 0f,
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    private static final int MAX_ENTRIES = 8;
    private static final float MAX_SPIN = 3_600f;
    private static final float MIN_PERIOD = 0.05f;

    /**
     * Copies each list so later changes to the caller's lists cannot reach the record; List.copyOf
     * also throws NullPointerException for a null list or null element.
     */
    public MeshNodeAnimation {
        rate = List.copyOf(rate);
        glow = List.copyOf(glow);
        fade = List.copyOf(fade);
        strobe = List.copyOf(strobe);
        flicker = List.copyOf(flicker);
        jitter = List.copyOf(jitter);
    }

    /**
     * Bob counts only with nonzero amplitude and positive period, and pulse only with positive
     * period and a minimum below 1; rate is not checked here, so fromExtras tests it separately.
     */
    public boolean isStatic() {
        return spinX == 0f && spinY == 0f && spinZ == 0f
                && (bobAmplitude == 0f || bobPeriod <= 0f)
                && (pulsePeriod <= 0f || pulseMin >= 1f)
                && glow.isEmpty() && fade.isEmpty() && strobe.isEmpty() && flicker.isEmpty() && jitter.isEmpty();
    }

    /**
     * Multiplies every binding's output, so an empty list yields the neutral 1; e.g. outputs 2 and
     * 0.5 give 1.
     */
    static float product(List<Binding> bindings, MeshAnimationState state) {
        float result = 1f;
        for (Binding binding : bindings) result *= binding.apply(state);
        return result;
    }

    static MeshNodeAnimation fromExtras(JsonElement extrasValue) {
        // Any RuntimeException from the Gson accessors, such as getAsFloat on a non-numeric
        // string, is caught and turns the whole animation into NONE.
        try {
            if (extrasValue == null || !extrasValue.isJsonObject()) return NONE;
            JsonElement value = extrasValue.getAsJsonObject().get("anim");
            if (value == null || !value.isJsonObject()) return NONE;
            JsonObject object = value.getAsJsonObject();
            // Bob and pulse are two-number arrays whose second number is a period; a missing or
            // malformed pair disables that motion, and a given period is raised to at least
            // MIN_PERIOD, e.g. bob [0.2, 0] becomes amplitude 0.2 with period 0.05.
            float[] bob = pair(object.get("bob"));
            float[] pulse = pair(object.get("pulse"));
            MeshNodeAnimation parsed = new MeshNodeAnimation(
                    spin(object, "spin_x"), spin(object, "spin_y"), spin(object, "spin_z"),
                    bob == null ? 0f : bob[0], bob == null ? 0f : Math.max(MIN_PERIOD, bob[1]),
                    pulse == null ? 1f : clamp01(pulse[0]), pulse == null ? 0f : Math.max(MIN_PERIOD, pulse[1]),
                    bindings(object.get("rate")), bindings(object.get("glow")), bindings(object.get("fade")),
                    effects(object.get("strobe"), MIN_PERIOD), effects(object.get("flicker"), 0f), effects(object.get("jitter"), 0f));
            // rate is tested here because isStatic ignores it, so a node with only rate bindings
            // still keeps its parsed record.
            return parsed.isStatic() && parsed.rate.isEmpty() ? NONE : parsed;
        } catch (RuntimeException ignored) {
            return NONE;
        }
    }

    /**
     * Missing or non-primitive values give 0, NaN or infinity gives 0, and finite values are
     * clamped to plus or minus MAX_SPIN, so 5000 becomes 3600.
     */
    private static float spin(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) return 0f;
        float result = value.getAsFloat();
        return Float.isFinite(result) ? Math.max(-MAX_SPIN, Math.min(MAX_SPIN, result)) : 0f;
    }

    private static float[] pair(JsonElement value) {
        if (value == null || !value.isJsonArray()) return null;
        JsonArray array = value.getAsJsonArray();
        // Needs at least two primitive elements; any elements after the second are ignored.
        if (array.size() < 2 || !array.get(0).isJsonPrimitive() || !array.get(1).isJsonPrimitive()) return null;
        float a = array.get(0).getAsFloat(), b = array.get(1).getAsFloat();
        return Float.isFinite(a) && Float.isFinite(b) ? new float[] {a, b} : null;
    }

    private static List<Binding> bindings(JsonElement value) {
        List<Binding> result = new ArrayList<>();
        for (JsonArray entry : entries(value)) {
            // An entry needs a primitive name and two finite numbers; elements after the third are
            // ignored.
            if (entry.size() >= 3 && entry.get(0).isJsonPrimitive()) {
                float from = entry.get(1).getAsFloat(), to = entry.get(2).getAsFloat();
                if (Float.isFinite(from) && Float.isFinite(to)) result.add(new Binding(entry.get(0).getAsString(), from, to));
            }
        }
        return result;
    }

    private static List<Effect> effects(JsonElement value, float minimum) {
        List<Effect> result = new ArrayList<>();
        for (JsonArray entry : entries(value)) {
            if (entry.size() >= 2 && entry.get(0).isJsonPrimitive()) {
                float input = entry.get(1).getAsFloat();
                if (Float.isFinite(input)) result.add(new Effect(entry.get(0).getAsString(),
                        Math.max(minimum, input)));
            }
        }
        return result;
    }

    /**
     * Accepts either one flat entry such as ["speed", 0, 1] or an array of entry arrays; in the
     * nested form non-array elements are skipped and only the first MAX_ENTRIES arrays are kept,
     * so nine arrays yield eight.
     */
    private static List<JsonArray> entries(JsonElement value) {
        List<JsonArray> result = new ArrayList<>();
        if (value == null || !value.isJsonArray()) return result;
        JsonArray array = value.getAsJsonArray();
        if (array.size() > 0 && array.get(0).isJsonPrimitive()) {
            result.add(array);
        } else {
            for (JsonElement element : array) {
                if (element.isJsonArray() && result.size() < MAX_ENTRIES) result.add(element.getAsJsonArray());
            }
        }
        return result;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
