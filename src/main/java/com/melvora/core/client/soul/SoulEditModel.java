/*
 * Loads one soul placement from a JSON object and throws if any field is missing, non-finite or
 * out of range; the editable fields stay public so the editor can change them. Points are stored
 * as offsets from origin: world converts one to a world position and setPoint converts back.
 * contains and constrain test and clamp positions against the sphere of radius around origin, cut
 * by the minY..maxY slab. placement and save write the current state back to JSON, echoing the
 * loaded token and revision.
 */
package com.melvora.core.client.soul;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Editor state for one soul placement, validated when it is loaded. */
public final class SoulEditModel {
    public enum Mode { GUARD, FIXED, PATROL }
    public enum Behavior { PASSIVE, AGGRESSIVE, DEFENDER }
    /** Patrol point. Coordinates are stored as a bounded offset from the origin. */
    public record Point(double x, double y, double z, float yaw, int waitTicks, String flight) {
        public Point(double x, double y, double z, float yaw, int waitTicks) {
            this(x, y, z, yaw, waitTicks, null);
        }
        /**
         * Every point, including those built by setPoint, needs finite offsets within 1024 of
         * origin per axis, yaw in -180..180 and waitTicks in 0..1200; flight is not checked.
         */
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || Math.abs(x) > 1024 || Math.abs(y) > 1024
                    || Math.abs(z) > 1024 || yaw < -180 || yaw > 180
                    || waitTicks < 0 || waitTicks > 1200) throw new IllegalArgumentException("Invalid patrol point");
        }
        Vec3 vector() { return new Vec3(x, y, z); }
    }

    public final String token, soulId, dimension, name, profile;
    public final long revision; public final int level;
    public final Vec3 origin; public final double radius, minY, maxY;
    public Mode mode; public Behavior behavior; private String flight = "AUTO";
    public boolean pingPong;
    public double detectionRange, pursuitRange;
    public double movementSpeed;
    public final List<Point> points = new ArrayList<>();
    public int selected;

    public SoulEditModel(JsonObject value) {
        // A missing key makes Gson's get return null, so a required field that is absent fails
        // with a NullPointerException rather than with the messages below.
        token = value.get("token").getAsString(); soulId = value.get("soulId").getAsString();
        revision = value.get("revision").getAsLong(); dimension = value.get("dimension").getAsString();
        name = value.get("name").getAsString(); level = value.get("level").getAsInt();
        final JsonElement rawProfile = value.get("npcProfile");
        // A primitive profile keeps its string value; an object or array keeps its JSON text,
        // capped at 32768 characters below.
        profile = rawProfile.isJsonPrimitive() ? rawProfile.getAsString() : rawProfile.toString();
        JsonObject center = value.getAsJsonObject("origin");
        origin = new Vec3(number(center, "x"), number(center, "y"), number(center, "z"));
        radius = number(value, "radius");
        minY = number(value, "minY"); maxY = number(value, "maxY");
        // Parsed only so that a malformed soulId throws IllegalArgumentException; the result is
        // discarded.
        UUID.fromString(soulId);
        // The origin must lie inside its own slab: with minY 60 and maxY 70, an origin at y 64
        // passes, while y 71 fails, and so does minY equal to maxY.
        if (token.isBlank() || token.length() > 128 || revision < 0 || level < 1 || profile.length() > 32768
                || !finite(origin) || radius <= 0 || radius > 1024 || minY >= maxY
                || origin.f_82480_ < minY || origin.f_82480_ > maxY) throw new IllegalArgumentException("Invalid editor bounds");
        final JsonObject placement = value.getAsJsonObject("placement");
        mode = Mode.valueOf(placement.get("mode").getAsString());
        pingPong = placement.get("pingPong").getAsBoolean();
        // Behavior and movement speed are optional and fall back to defaults when absent.
        behavior = placement.has("behavior")
                ? Behavior.valueOf(placement.get("behavior").getAsString()) : Behavior.AGGRESSIVE;
        detectionRange = number(placement, "detectionRange");
        pursuitRange = number(placement, "pursuitRange");
        movementSpeed = placement.has("movementSpeed") ? number(placement, "movementSpeed") : 1.0;
        // An explicit JSON null keeps the "AUTO" default, the same as an absent key.
        if (placement.has("flight") && !placement.get("flight").isJsonNull()) {
            flight = placement.get("flight").getAsString();
        }
        // The ranges must nest inside the region. With radius 10, detection 4 and pursuit 8 pass,
        // pursuit 12 fails, and pursuit 3 fails for being below detection.
        if (detectionRange < 0 || pursuitRange < detectionRange || pursuitRange > radius
                || movementSpeed < 0.1 || movementSpeed > 2.0) {
            throw new IllegalArgumentException("Invalid detection/pursuit/speed ranges");
        }
        for (final JsonElement element : placement.getAsJsonArray("points")) {
            final JsonObject p = element.getAsJsonObject();
            points.add(new Point(number(p, "x"), number(p, "y"), number(p, "z"),
                    (float) number(p, "yaw"), p.get("waitTicks").getAsInt(),
                    p.has("flight") && !p.get("flight").isJsonNull()
                            ? p.get("flight").getAsString() : null));
        }
        // Between 1 and 16 points are allowed; GUARD and FIXED need exactly one, which the
        // renderer and placement rely on when they read only the first.
        if (points.isEmpty() || points.size() > 16 || (mode != Mode.PATROL && points.size() != 1)) {
            throw new IllegalArgumentException("Invalid patrol points");
        }
    }

    private static double number(JsonObject value, String key) {
        final double result = value.get(key).getAsDouble();
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Nonfinite " + key);
        return result;
    }
    private static boolean finite(Vec3 p) { return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_); }
    /**
     * The 1e-7 slack lets a point put on the surface by constrain still count as inside despite
     * rounding.
     */
    public boolean contains(Vec3 p) { return finite(p) && p.m_82557_(origin) <= radius * radius + 1.0E-7 && p.f_82480_ >= minY && p.f_82480_ <= maxY; }
    /**
     * Clamps y into the slab, pulls a point outside the sphere back onto its surface toward
     * origin, then clamps y again because that pull can change y. With origin (0,64,0), radius 10
     * and slab 60..70, (20,64,0) becomes (10,64,0) and (0,80,0) becomes (0,70,0).
     */
    public Vec3 constrain(Vec3 p) {
        Vec3 clipped = new Vec3(p.f_82479_, clamp(p.f_82480_, minY, maxY), p.f_82481_);
        final Vec3 offset = clipped.m_82546_(origin);
        if (offset.m_82556_() > radius * radius) clipped = origin.m_82549_(offset.m_82541_().m_82490_(radius));
        return new Vec3(clipped.f_82479_, clamp(clipped.f_82480_, minY, maxY), clipped.f_82481_);
    }
    public static double clamp(double value, double low, double high) { return Math.max(low, Math.min(high, value)); }
    public Vec3 world(Point p) { return origin.m_82549_(p.vector()); }
    /**
     * Keeps the old wait time and flight. selected must index points, and an offset beyond 1024 on
     * any axis throws from Point.
     */
    public void setPoint(Vec3 world, float yaw) {
        final Vec3 p = world.m_82546_(origin); final Point old = points.get(selected);
        points.set(selected, new Point(p.f_82479_, p.f_82480_, p.f_82481_, yaw, old.waitTicks, old.flight));
    }
    public JsonObject placement() {
        final JsonObject result = new JsonObject(); result.addProperty("mode", mode.name());
        result.addProperty("pingPong", pingPong); result.addProperty("behavior", behavior.name());
        result.addProperty("movementSpeed", movementSpeed);
        result.addProperty("flight", flight);
        result.addProperty("detectionRange", detectionRange);
        result.addProperty("pursuitRange", pursuitRange);
        final JsonArray nodes = new JsonArray();
        // Outside PATROL only the first point is written, matching the single point accepted on
        // load.
        for (final Point p : (mode == Mode.PATROL ? points : points.subList(0, 1))) {
            final JsonObject node = new JsonObject(); node.addProperty("x", p.x); node.addProperty("y", p.y);
            node.addProperty("z", p.z); node.addProperty("yaw", p.yaw); node.addProperty("waitTicks", p.waitTicks);
            nodes.add(node);
            // Per-point flight is written only when set, while the placement-level flight is
            // always written.
            if (p.flight != null) node.addProperty("flight", p.flight);
        }
        result.add("points", nodes); return result;
    }
    public JsonObject save() {
        final JsonObject value = new JsonObject(); value.addProperty("token", token);
        // Token and revision are sent back unchanged alongside the edited placement.
        value.addProperty("revision", revision); value.add("placement", placement()); return value;
    }
}
