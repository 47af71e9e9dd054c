/*
 * Parses a keyframe animation JSON document into immutable clips and samples them as per-bone
 * rotation, position and scale vectors. read() caps the text size and turns parse errors into
 * IOException. parse() checks names, lengths, key counts and axis ranges, and builds each bone
 * channel as a time-sorted key list. Sampling a clip wraps or clamps the time, and each channel
 * then interpolates linearly between its two surrounding keys.
 */
package com.melvora.core.cosmetics.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class NumericPoseSampler {
    public record Vec(double x, double y, double z) {
        public Vec {
            // Rejecting NaN and infinities here keeps every vector, and every pose built from
            // vectors, finite.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Non-finite vector");
        }
        /**
         * Example: from (0,0,0) toward (8,0,0) with w 0.25 gives (2,0,0); w is not clamped here.
         */
        public Vec mix(Vec b, double w) { return new Vec(x + (b.x - x) * w, y + (b.y - y) * w, z + (b.z - z) * w); }
    }

    public record BonePose(Vec rotation, Vec position, Vec scale) {
        public static BonePose identity() {
            return new BonePose(new Vec(0, 0, 0), new Vec(0, 0, 0), new Vec(1, 1, 1));
        }
        BonePose mix(BonePose b, double w) {
            return new BonePose(rotation.mix(b.rotation, w), position.mix(b.position, w), scale.mix(b.scale, w));
        }
    }

    public record Pose(Map<String, BonePose> bones) {
        /**
         * The copy is immutable and rejects null names or bones; its iteration order is not
         * guaranteed.
         */
        public Pose { bones = Map.copyOf(bones); }
        public static Pose empty() { return new Pose(Map.of()); }
        public Pose mix(Pose b, double weight) {
            double w = clamp(weight, 0.0, 1.0);
            Map<String, BonePose> out = new LinkedHashMap<>();
            // Blends the union of bone names; a bone missing on one side counts as identity, so
            // mixing toward an empty pose eases every bone to zero rotation and position and unit
            // scale.
            Set<String> names = new LinkedHashSet<>(bones.keySet()); names.addAll(b.bones.keySet());
            for (String n : names) out.put(n, bones.getOrDefault(n, BonePose.identity()).mix(b.bones.getOrDefault(n, BonePose.identity()), w));
            return new Pose(out);
        }
    }

    private record Key(double time, Vec vector) { }
    private record Channel(List<Key> keys) {
        // Binary search for the surrounding keys, then linear interpolation.
        Vec at(double time) {
            // Times before the first key or after the last hold that key's value; a one-key
            // channel always returns its value.
            if (time <= keys.get(0).time) return keys.get(0).vector;
            int lo = 0, hi = keys.size() - 1;
            if (time >= keys.get(hi).time) return keys.get(hi).vector;
            // Keeps keys[lo].time < time <= keys[hi].time until lo and hi are adjacent. Example:
            // keys at 0, 1 and 2 and time 1.5 give mid 1, lo 1, hi 2 and weight 0.5. Unique key
            // times keep the divisor above zero.
            while (lo + 1 < hi) { int mid = (lo + hi) >>> 1; if (keys.get(mid).time < time) lo = mid; else hi = mid; }
            Key a = keys.get(lo), b = keys.get(hi);
            return a.vector.mix(b.vector, (time - a.time) / (b.time - a.time));
        }
    }
    private record Bone(Channel rotation, Channel position, Channel scale) { BonePose at(double t) { return new BonePose(rotation.at(t), position.at(t), scale.at(t)); } }
    public static final class Clip {
        private final double length; private final boolean loop; private final Map<String, Bone> bones;
        Clip(double length, boolean loop, Map<String, Bone> bones) { this.length = length; this.loop = loop; this.bones = Map.copyOf(bones); }
        public double length() { return length; } public boolean loop() { return loop; }
        public Pose at(double seconds) {
            if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Non-finite clock");
            // Looping wraps into [0, length), including negatives: for length 2, seconds -0.5
            // gives -0.5 % 2 = -0.5, plus 2 is 1.5. Without looping, time is held in [0, length],
            // so a finished clip stays on its last frame.
            double t = loop ? ((seconds % length) + length) % length : clamp(seconds, 0, length);
            Map<String, BonePose> out = new LinkedHashMap<>(); bones.forEach((n, b) -> out.put(n, b.at(t))); return new Pose(out);
        }
    }

    /**
     * 4 × 1024 × 1024 characters.
     */
    public static final int MAX_CHARS = 4_194_304;
    /**
     * MAX_KEYS limits one channel; MAX_TOTAL_KEYS limits all keyframed channels of one document
     * together.
     */
    private static final int MAX_KEYS = 2048, MAX_TOTAL_KEYS = 120_000;
    private final Map<String, Clip> clips;
    private NumericPoseSampler(Map<String, Clip> clips) { this.clips = Map.copyOf(clips); }
    public static NumericPoseSampler empty() { return new NumericPoseSampler(Map.of()); }
    public Set<String> names() { return clips.keySet(); }
    public Optional<Clip> clip(String name) { return Optional.ofNullable(clips.get(name)); }
    /**
     * Unknown names give an empty pose and length 0 instead of an error.
     */
    public Pose sample(String name, double seconds) { Clip c = clips.get(name); return c == null ? Pose.empty() : c.at(seconds); }
    public double length(String name) { Clip c = clips.get(name); return c == null ? 0.0 : c.length; }

    public static NumericPoseSampler read(Reader reader) throws IOException { return read(reader, false); }
    public static NumericPoseSampler readAccessory(Reader reader) throws IOException { return read(reader, true); }

    private static NumericPoseSampler read(Reader reader, boolean accessory) throws IOException {
        StringBuilder text = new StringBuilder(); char[] buffer = new char[8192]; int n;
        // The limit is checked before each append, so the buffer never exceeds MAX_CHARS; this
        // IOException is thrown outside the wrapping below.
        while ((n = reader.read(buffer)) != -1) { if (text.length() + n > MAX_CHARS) throw new IOException("Animation resource exceeds 4 MiB text budget"); text.append(buffer, 0, n); }
        // Runtime failures, such as a non-object root, wrong JSON types or an unparsable key time,
        // become IOException with the cause kept.
        try { return parse(JsonParser.parseString(text.toString()).getAsJsonObject(), accessory); }
        catch (RuntimeException error) { throw new IOException("Invalid numeric cosmetics animation", error); }
    }

    /**
     * Unlike read, this entry point throws runtime exceptions directly.
     */
    public static NumericPoseSampler parse(JsonObject root) { return parse(root, false); }
    private static NumericPoseSampler parse(JsonObject root, boolean accessory) {
        JsonObject animations = root.getAsJsonObject("animations"); if (animations == null || animations.size() < 1 || animations.size() > 32) throw new IllegalArgumentException("Expected 1..32 animations");
        // A one-element array lets channel() add to a single running key total across all clips
        // and bones.
        Map<String, Clip> out = new LinkedHashMap<>(); int[] budget = {0};
        for (var entry : animations.entrySet()) {
            // Menu files accept only cosmetics. followed by lowercase letters, digits and
            // underscores; accessory files allow a wider set of up to 96 characters.
            String name = entry.getKey(); if (!name.matches(accessory ? "[a-zA-Z0-9_.:-]{1,96}" : "cosmetics\\.[a-z0-9_]{1,48}")) throw new IllegalArgumentException("Animation namespace");
            // Length must lie in (0, 60] seconds, which also keeps the looping modulo from
            // dividing by zero.
            JsonObject a = entry.getValue().getAsJsonObject(); double length = number(a.get("animation_length")); if (length <= 0 || length > 60) throw new IllegalArgumentException("Animation length");
            // Only a JSON boolean true enables looping; any other value, a string included, means
            // no loop.
            boolean loop = a.has("loop") && a.get("loop").isJsonPrimitive() && a.get("loop").getAsJsonPrimitive().isBoolean() && a.get("loop").getAsBoolean();
            // The bones object is required, with at most 128 entries, and may be empty.
            JsonObject bones = a.getAsJsonObject("bones"); if (bones == null || bones.size() > 128) throw new IllegalArgumentException("Bone budget");
            Map<String, Bone> outBones = new LinkedHashMap<>();
            for (var be : bones.entrySet()) {
                if (!be.getKey().matches("[a-zA-Z0-9_]{1,64}")) throw new IllegalArgumentException("Bone name");
                JsonObject b = be.getValue().getAsJsonObject();
                // A missing channel falls back to zero rotation and position and to unit scale.
                outBones.put(be.getKey(), new Bone(channel(b.get("rotation"), length, new Vec(0,0,0), false, budget),
                    channel(b.get("position"), length, new Vec(0,0,0), false, budget), channel(b.get("scale"), length, new Vec(1,1,1), true, budget)));
            }
            out.put(name, new Clip(length, loop, outBones));
        }
        return new NumericPoseSampler(out);
    }

    // A channel is either a single constant vector or an object of time -> keyframe entries.
    private static Channel channel(JsonElement e, double length, Vec fallback, boolean scale, int[] budget) {
        if (e == null) return new Channel(List.of(new Key(0, fallback)));
        // Constant forms, either a bare array or an object with a vector member, become one key at
        // time 0 and do not count toward the key budget.
        if (e.isJsonArray() || (e.isJsonObject() && e.getAsJsonObject().has("vector"))) return new Channel(List.of(new Key(0, vector(e, scale))));
        JsonObject times = e.getAsJsonObject(); if (times.size() < 1 || times.size() > MAX_KEYS) throw new IllegalArgumentException("Key count");
        budget[0] += times.size(); if (budget[0] > MAX_TOTAL_KEYS) throw new IllegalArgumentException("Total key count");
        List<Key> keys = new ArrayList<>(); Set<Double> seen = new HashSet<>();
        // Key names are parsed as numbers, and each time must be finite, unique and within [0,
        // length] plus a small tolerance.
        for (var en : times.entrySet()) { double t = Double.parseDouble(en.getKey()); if (!Double.isFinite(t) || t < 0 || t > length + 1.0E-5 || !seen.add(t)) throw new IllegalArgumentException("Key time");
            JsonElement value = en.getValue();
            // Only linear keys are accepted, a key with pre is refused, and a key with post is
            // sampled at its post value.
            if (value.isJsonObject()) { JsonObject k = value.getAsJsonObject(); if (k.has("lerp_mode") && !"linear".equals(k.get("lerp_mode").getAsString())) throw new IllegalArgumentException("Bake non-linear interpolation before loading"); if (k.has("pre")) throw new IllegalArgumentException("Discontinuous pre/post key is not supported"); if (k.has("post")) value = k.get("post"); }
            keys.add(new Key(t, vector(value, scale))); }
        // Sorted because JSON member order need not follow time, and Channel.at's binary search
        // depends on it.
        keys.sort(Comparator.comparingDouble(Key::time)); return new Channel(List.copyOf(keys));
    }
    private static Vec vector(JsonElement e, boolean scale) { JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().getAsJsonArray("vector"); if (a == null || a.size() != 3) throw new IllegalArgumentException("Three numeric axes required"); double x = number(a.get(0)), y = number(a.get(1)), z = number(a.get(2));
        // Scale axes must lie in [0.1, 4]; rotation and position axes must stay within ±720.
        for (double v : new double[] { x, y, z }) if (scale ? v < 0.1 || v > 4 : Math.abs(v) > 720) throw new IllegalArgumentException("Axis outside bounded preview range");
        return new Vec(x, y, z); }
    /**
     * Only JSON numbers pass; strings such as expressions are refused, as are values that overflow
     * to infinity.
     */
    private static double number(JsonElement e) { if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Numeric key required; no Molang"); double d = e.getAsDouble(); if (!Double.isFinite(d)) throw new IllegalArgumentException("Non-finite number"); return d; }
    /**
     * Non-finite input throws, because Math.max and Math.min would otherwise pass NaN through.
     */
    private static double clamp(double x, double min, double max) { if (!Double.isFinite(x)) throw new IllegalArgumentException("Non-finite blend"); return Math.max(min, Math.min(max, x)); }
}
