/*
 * Smooths a per-player companion cosmetic so it trails its player at a configured side, back and
 * height offset. Each tick a caller passes update the player's observed position, the yaw and a
 * time in seconds. The companion's position, facing and a 0..1 movement level then ease toward the
 * target by exponential smoothing. The last two states are kept so samples can interpolate between
 * ticks for rendering. Tracks live in an insertion-ordered map capped at MAX_PLAYERS. A
 * discontinuity restarts a track at its target instead of smoothing across it: a new item,
 * dimension, entity or settings, a time jump, or a large position jump.
 */
package com.melvora.core.cosmetics.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class CosmeticCompanionFollow {
    public static final int MAX_PLAYERS = 64;

    /**
     * Immutable point whose compact constructor rejects NaN and infinities, so any arithmetic here
     * that yields one throws IllegalArgumentException instead of spreading it.
     */
    public record Position(double x, double y, double z) {
        public Position {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("non_finite_companion_position");
            }
        }

        /**
         * Linear interpolation where alpha 0 gives this point and 1 gives target; for example, x
         * going from 0 to 10 with alpha 0.25 gives 2.5.
         */
        public Position mix(Position target, double alpha) {
            return new Position(
                    x + (target.x - x) * alpha,
                    y + (target.y - y) * alpha,
                    z + (target.z - z) * alpha
            );
        }

        public double distance(Position other) {
            return Math.sqrt((x - other.x) * (x - other.x)
                    + (y - other.y) * (y - other.y)
                    + (z - other.z) * (z - other.z));
        }
    }

    public record Settings(
            double scale,
            double side,
            double back,
            double height,
            double followSpeed,
            double teleportDistance
    ) {
        /**
         * The ranges match the clamps in read, so read always produces accepted settings; summing
         * all six fields first catches any NaN or infinite field in one test.
         */
        public Settings {
            if (!Double.isFinite(scale + side + back + height + followSpeed + teleportDistance)
                    || scale < 0.25
                    || scale > 2.0
                    || side < -3.0
                    || side > 3.0
                    || back < -2.0
                    || back > 3.0
                    || height < 0.0
                    || height > 3.0
                    || followSpeed < 1.0
                    || followSpeed > 20.0
                    || teleportDistance < 2.0
                    || teleportDistance > 16.0) {
                throw new IllegalArgumentException("invalid_companion_settings");
            }
        }

        /**
         * Missing keys take the default shown here, and unparseable or non-finite text also falls
         * back to it. Finite values out of range are clamped, so followSpeed "50" becomes 20.0.
         */
        public static Settings read(Map<String, String> values) {
            return new Settings(
                    value(values, "scale", 1.0, 0.25, 2.0),
                    value(values, "side", 1.05, -3.0, 3.0),
                    value(values, "back", -0.55, -2.0, 3.0),
                    value(values, "height", 0.72, 0.0, 3.0),
                    value(values, "followSpeed", 5.5, 1.0, 20.0),
                    value(values, "teleportDistance", 6.0, 2.0, 16.0)
            );
        }
    }

    /**
     * One renderable frame for a player, with position, yaw and movement already interpolated by
     * samples.
     */
    public record Sample(
            UUID player,
            String itemId,
            int entityId,
            Settings settings,
            Position position,
            double yaw,
            double movement
    ) {
    }

    /**
     * Per-player smoothing state. observed is the player's own last position. previous and
     * current, and the yaw and movement pairs, hold the companion state from the last two updates.
     */
    private static final class Track {
        final String item;
        final String dimension;
        final int entityId;
        final Settings settings;
        Position observed;
        Position previous;
        Position current;
        double time;
        double yaw;
        double previousYaw;
        double movement;
        double previousMovement;

        Track(String item, String dimension, int entityId, Settings settings, Position observed, double playerYaw, double time) {
            this.item = item;
            this.dimension = dimension;
            this.entityId = entityId;
            this.settings = settings;
            this.observed = observed;
            this.time = time;
            // Both values of each pair start equal, so the first sample shows the companion
            // already at its target with no interpolation.
            yaw = previousYaw = CosmeticCompanionFollow.wrap(180.0 - playerYaw);
            current = previous = CosmeticCompanionFollow.target(observed, playerYaw, settings);
        }
    }

    /**
     * Insertion order decides eviction; re-putting an existing player keeps its place in the
     * order.
     */
    private final Map<UUID, Track> tracks = new LinkedHashMap<>();

    public void update(
            UUID player,
            String itemId,
            String dimension,
            int entityId,
            Position observed,
            double playerYaw,
            double seconds,
            Settings settings,
            boolean active
    ) {
        // Inactive or non-finite input drops the track, so the next active update starts fresh at
        // the target.
        if (!active || !Double.isFinite(seconds) || !Double.isFinite(playerYaw)) {
            tracks.remove(player);
            return;
        }
        Objects.requireNonNull(player);
        Objects.requireNonNull(itemId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(observed);
        Track track = tracks.get(player);
        // Smoothing from the old state is abandoned on any of these: a different cosmetic or
        // entity, changed settings, time going backwards, a gap over one second, or the player
        // moving further than teleportDistance since the last update.
        if (track == null
                || !track.item.equals(itemId)
                || !track.dimension.equals(dimension)
                || track.entityId != entityId
                || !track.settings.equals(settings)
                || seconds < track.time
                || seconds - track.time > 1.0
                || observed.distance(track.observed) > settings.teleportDistance()) {
            tracks.put(player, new Track(itemId, dimension, entityId, settings, observed, playerYaw, seconds));
            // Only a newly added player can push the map past the cap, and then the first key in
            // iteration order, the oldest inserted, is evicted.
            if (tracks.size() > MAX_PLAYERS) {
                tracks.remove(tracks.keySet().iterator().next());
            }
            return;
        }
        double dt = seconds - track.time;
        // Earlier times already reset above, so only a repeated timestamp reaches here; it is
        // skipped so dt is never zero in the division below.
        if (dt <= 0.0) {
            return;
        }
        Position target = target(observed, playerYaw, settings);
        // Easing that does not depend on tick length. With followSpeed 5.5 and dt 0.05, alpha = 1
        // - e^-0.275 ≈ 0.24, and two 0.025 steps close the same total gap.
        double alpha = 1.0 - Math.exp(-settings.followSpeed() * dt);
        track.previous = track.current;
        track.current = track.current.mix(target, alpha);
        track.previousYaw = track.yaw;
        // The inner wrap picks the shortest turn, so going from 170 to -170 moves 20 degrees
        // through 180 rather than 340 degrees the other way.
        track.yaw = wrap(track.yaw + wrap(180.0 - playerYaw - track.yaw) * alpha);
        // Motion takes the larger of the player's own speed and the remaining gap times
        // followSpeed, so a companion still catching up keeps animating after the player stops.
        double motion = movementTarget(observed.distance(track.observed) / dt, track.current.distance(target), settings.followSpeed());
        track.previousMovement = track.movement;
        track.movement = advanceMovement(track.movement, motion, dt);
        // observed and time are updated last because the reset check and the speed above both
        // compare against the old values.
        track.observed = observed;
        track.time = seconds;
    }

    public List<Sample> samples(double alpha) {
        // NaN becomes 0 and other alphas are clamped to 0..1 before blending each track's last two
        // updates.
        double t = Double.isFinite(alpha) ? Math.max(0.0, Math.min(1.0, alpha)) : 0.0;
        var result = new ArrayList<Sample>();
        tracks.forEach((player, track) -> result.add(new Sample(
                player,
                track.item,
                track.entityId,
                track.settings,
                track.previous.mix(track.current, t),
                wrap(track.previousYaw + wrap(track.yaw - track.previousYaw) * t),
                track.previousMovement + (track.movement - track.previousMovement) * t
        )));
        // The returned list is unmodifiable and follows the map's insertion order.
        return List.copyOf(result);
    }

    public void retain(Set<UUID> active) {
        tracks.keySet().retainAll(active);
    }

    public void remove(UUID player) {
        tracks.remove(player);
    }

    public void clear() {
        tracks.clear();
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Maps a speed measure to 0..1: values at or below 0.12 give 0 and values at or above 2.40
     * give 1, with a smoothstep curve between. For example, a measured 1.26 gives linear 0.5 and a
     * result of 0.5. Negative inputs count as 0, and any non-finite input returns 0.
     */
    public static double movementTarget(double positionSpeed, double followOffset, double followSpeed) {
        if (!Double.isFinite(positionSpeed) || !Double.isFinite(followOffset) || !Double.isFinite(followSpeed)) {
            return 0.0;
        }
        double speed = Math.max(0.0, positionSpeed);
        double offset = Math.max(0.0, followOffset);
        double catchUp = Math.max(0.0, followSpeed);
        double measured = Math.max(speed, offset * catchUp);
        double linear = Math.max(0.0, Math.min(1.0, (measured - 0.12) / 2.28));
        return linear * linear * (3.0 - 2.0 * linear);
    }

    /**
     * Both values are clamped to 0..1, and a non-finite or non-positive delta returns the current
     * value unchanged. Rising uses rate 7.5 and falling uses 4.0, so over 0.1 seconds a rise
     * closes about 53 percent of the gap and a fall about 33 percent.
     */
    public static double advanceMovement(double current, double target, double deltaSeconds) {
        double active = Double.isFinite(current) ? Math.max(0.0, Math.min(1.0, current)) : 0.0;
        double desired = Double.isFinite(target) ? Math.max(0.0, Math.min(1.0, target)) : 0.0;
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            return active;
        }
        double rate = desired > active ? 7.5 : 4.0;
        return active + (desired - active) * (1.0 - Math.exp(-rate * deltaSeconds));
    }

    /**
     * Unrotated offset, with x the negated side, y the height and z the back value; target rotates
     * it by the player's yaw.
     */
    public static Position preview(Settings settings) {
        return new Position(-settings.side(), settings.height(), settings.back());
    }

    /**
     * Rotates the offset about the vertical axis by 180 - playerYaw and adds it to the player's
     * position. With yaw 0 and default settings this gives +1.05 in x, +0.72 in y and +0.55 in z.
     */
    public static Position target(Position player, double playerYaw, Settings settings) {
        double radians = Math.toRadians(180.0 - playerYaw);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        Position offset = preview(settings);
        return new Position(
                player.x() + cosine * offset.x() + sine * offset.z(),
                player.y() + offset.y(),
                player.z() - sine * offset.x() + cosine * offset.z()
        );
    }

    /**
     * Brings any finite angle into [-180, 180): 190 gives -170 and -190 gives 170, and the added
     * 360 handles Java's negative remainders.
     */
    public static double wrap(double degrees) {
        return (((degrees + 180.0) % 360.0) + 360.0) % 360.0 - 180.0;
    }

    public static double value(Map<String, String> values, String key, double fallback, double minimum, double maximum) {
        try {
            // A missing key sends the fallback through the parser, so missing keys and bad text
            // both end at fallback.
            double parsed = Double.parseDouble(values.getOrDefault(key, Double.toString(fallback)));
            return Double.isFinite(parsed) ? Math.max(minimum, Math.min(maximum, parsed)) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
