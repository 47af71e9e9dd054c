/*
 * Models one dragon-ball cycle as an immutable state machine: each transition method checks the
 * current phase and returns a new State with a higher revision instead of mutating the old one. A
 * cycle runs from DORMANT to SURGE when seven balls spawn, then to HUNT once every ball has been
 * held by a player or the surge time ends. It moves to RITUAL when the balls are gathered at a
 * shrine, then to SELECTION after the ritual time, and back to DORMANT when a wish is confirmed.
 * Interruption returns the balls to the ground and resumes HUNT. Config and Wish carry the
 * validated wish catalogue, and the signal and heat helpers turn ball positions into tracking
 * hints.
 */
package com.melvora.core.server.dragon;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DragonCycle {
    /**
     * validate lets only DORMANT and PREPARING hold fewer than seven balls, and requires a Ritual
     * exactly in RITUAL and SELECTION.
     */
    public enum Phase { DORMANT, PREPARING, SURGE, HUNT, RITUAL, SELECTION, RECOVERY }

    /**
     * Dimension must look like namespace:path in lowercase; x and z are limited to 30,000,000 in
     * magnitude and y to -2048..4096.
     */
    public record Position(String dimension, int x, int y, int z) {
        public Position {
            // Casting to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative in int arithmetic and would pass the range check.
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                    || y < -2048 || y > 4096) throw new IllegalArgumentException("invalid_position");
        }

        /**
         * Computes in double, so coordinates up to 60,000,000 apart cannot overflow; for example
         * (0,64,0) to (3,68,0) gives 9 + 16 = 25.
         */
        public double distanceSquared(Position other) {
            // Infinity makes every radius test against a ball in another dimension fail, which
            // heat and signal rely on.
            if (!dimension.equals(other.dimension)) return Double.POSITIVE_INFINITY;
            return Math.pow((double) x - other.x, 2) + Math.pow((double) y - other.y, 2)
                    + Math.pow((double) z - other.z, 2);
        }
    }

    /**
     * zeni and essences are kept as digit strings of up to 32 characters, so amounts beyond long
     * range remain representable; Config checks their format.
     */
    public record Wish(String id, String category, String effect, String zeni, String essences,
                       long durationMillis, double multiplier, Map<String, String> params) {
        public Wish(String id, String category, String effect, String zeni, String essences,
                    long durationMillis, double multiplier) {
            this(id, category, effect, zeni, essences, durationMillis, multiplier, Map.of());
        }
        /**
         * A null map becomes empty, and Map.copyOf throws on null keys or values, so the stored
         * params cannot be changed afterwards.
         */
        public Wish { params = params == null ? Map.of() : Map.copyOf(params); }

        public String param(String key, String fallback) {
            String value = params == null ? null : params.get(key);
            // A blank value counts as missing, so "count" mapped to "  " yields the fallback.
            return value == null || value.isBlank() ? fallback : value;
        }

        /**
         * Parses, then clamps to [min, max]; count "22" with max 20 gives 20. Unparseable or
         * out-of-int text returns the fallback without clamping it.
         */
        public int intParam(String key, int fallback, int min, int max) {
            try { return Math.max(min, Math.min(max, Integer.parseInt(param(key, Integer.toString(fallback)).trim()))); }
            catch (NumberFormatException ignored) { return fallback; }
        }

        /**
         * Same clamping rule as intParam for long values; a parse failure returns fallbackSeconds
         * unclamped.
         */
        public long secondsParam(String key, long fallbackSeconds, long min, long max) {
            try { return Math.max(min, Math.min(max, Long.parseLong(param(key, Long.toString(fallbackSeconds)).trim()))); }
            catch (NumberFormatException ignored) { return fallbackSeconds; }
        }

        /**
         * Parses "name:digits" pairs separated by commas; "zeni:150000,essencias:600" yields
         * {zeni=150000, essencias=600} in input order. Malformed pairs are skipped silently, a
         * repeated name keeps its last value, and a missing key yields an empty map.
         */
        public Map<String, String> resourcesParam(String key) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String part : param(key, "").split(",")) {
                String[] kv = part.trim().split(":", 2);
                if (kv.length == 2 && kv[0].trim().matches("[a-z0-9_]{1,32}")
                        && kv[1].trim().matches("[0-9]{1,32}")) out.put(kv[0].trim(), kv[1].trim());
            }
            return out;
        }
    }

    /**
     * Durations are in milliseconds and hour is 0..23; construction fails rather than yielding a
     * partly valid profile.
     */
    public record Config(String id, String dimension, String zone, int hour, long dormancyMillis,
                         long surgeMillis, long ritualMillis, long selectionMillis,
                         double ritualRadius, boolean scheduled, boolean playerShrines, List<Wish> wishes) {
        public Config {
            // Copying first means later checks see an unmodifiable list; List.copyOf throws on a
            // null list or a null element.
            wishes = List.copyOf(wishes);
            // Called only for its side effect: ZoneId.of throws for an unknown or malformed zone
            // id.
            ZoneId.of(zone);
            // Builds a throwaway Position so the dimension is held to the same pattern that
            // Position enforces.
            new Position(dimension, 0, 64, 0);
            // A dormancyMillis of zero is allowed, but every other duration must be positive; a
            // profile holds 1 to 32 wishes and ritualRadius must be between 1 and 64.
            if (id == null || !id.matches("[a-z0-9_]{1,32}") || hour < 0 || hour > 23 || wishes.isEmpty()
                    || wishes.size() > 32 || dormancyMillis < 0 || surgeMillis <= 0
                    || ritualMillis <= 0 || selectionMillis <= 0 || !Double.isFinite(ritualRadius)
                    || ritualRadius < 1 || ritualRadius > 64) throw new IllegalArgumentException("invalid_config");
            // Collects wish ids so that !ids.add rejects a second wish with the same id.
            Set<String> ids = new HashSet<>();
            for (Wish wish : wishes) {
                if (wish.id() == null || !wish.id().matches("[a-z0-9_]{1,48}") || !ids.add(wish.id())
                        || !Set.of("personal", "clan", "world").contains(wish.category())
                        || wish.effect() == null || !wish.effect().matches("[a-z0-9_]{1,48}")
                        || wish.durationMillis() < 0 || !Double.isFinite(wish.multiplier())
                        || wish.multiplier() < 0 || wish.multiplier() > 10
                        || !wish.zeni().matches("[0-9]{1,32}") || !wish.essences().matches("[0-9]{1,32}")
                        || !validParams(wish.params())) {
                    throw new IllegalArgumentException("invalid_wish");
                }
            }
        }

        /**
         * Up to 32 entries, each with a lowercase key of at most 32 characters and a value of at
         * most 256 characters; empty values pass here, and param treats them as missing.
         */
        private static boolean validParams(Map<String, String> params) {
            if (params == null) return true;
            if (params.size() > 32) return false;
            for (var e : params.entrySet()) {
                if (e.getKey() == null || !e.getKey().matches("[a-z0-9_]{1,32}")
                        || e.getValue() == null || e.getValue().length() > 256) return false;
            }
            return true;
        }

        /** Extended wish set appended to the earth profile. */
        public static List<Wish> additions() {
            // Twelve wishes; each params map stays within the 32-entry and key-pattern limits that
            // validParams enforces when earth() builds the Config.
            return List.of(
                new Wish("dragon_shield", "clan", "siege_immunity", "0", "0", 43_200_000L, 1.0),
                new Wish("clan_blessing", "clan", "clan_resources", "0", "0", 0, 1.0,
                        Map.of("resources", "zeni:150000,essencias:600")),
                new Wish("meteor_shower", "world", "caches", "25000", "60", 900_000L, 1.0,
                        Map.of("count", "12", "spacing", "160",
                               "activation_delay", "20", "public_delay", "0")),
                new Wish("rebirth", "personal", "character_recreation", "0", "0", 0L, 1.0),
                new Wish("redistribution", "personal", "attribute_reallocation", "0", "0", 0L, 1.0),
                new Wish("soul_gift", "personal", "random_soul", "0", "0", 0L, 1.0),
                new Wish("weapon_keys", "personal", "script", "0", "0", 0L, 1.0,
                        Map.of("script", "dragon_weapon_keys", "count", "10",
                               "pool", "weapon_key_1,weapon_key_2,weapon_key_3,weapon_key_4,weapon_key_5")),
                new Wish("rift_keys", "personal", "script", "0", "0", 0L, 1.0,
                        Map.of("script", "dragon_rift_keys", "count", "10",
                               "pool", "rift_key_saiyan,rift_key_frieza,rift_key_cell,rift_key_buu")),
                new Wish("world_challenge", "world", "script", "0", "0", 0L, 1.0,
                        Map.of("script", "dragon_world_boss")),
                new Wish("clan_fury", "clan", "clan_tp", "0", "0", 7_200_000L, 1.2),
                new Wish("shenlong_hunt", "world", "crystal_hunt", "500000", "3000", 1_200_000L, 1.0,
                        Map.of("hold_seconds", "180", "clan_head_start", "60")),
                new Wish("soul_keys", "personal", "script", "0", "0", 0L, 1.0,
                        Map.of("script", "dragon_soul_keys", "count", "10", "pool", "110,111,112,113,114"))
            );
        }

        /** Overworld profile. */
        public static Config earth() {
            // A mutable copy is needed so additions() can be appended; with six base wishes the
            // earth roster has 18, under the 32-wish cap.
            var list = new ArrayList<>(List.of(
                    new Wish("fortune", "personal", "resources", "250000", "1000", 0, 1.0),
                    new Wish("potential", "personal", "training", "0", "0", 7_200_000L, 1.2),
                    new Wish("pure_heart", "personal", "cosmetic", "0", "0", 0, 1.0),
                    new Wish("prosperity", "clan", "energy_discount", "0", "0", 86_400_000L, 0.75),
                    new Wish("sanctuary", "clan", "energy_refill", "0", "0", 43_200_000L, 1.0),
                    new Wish("treasures", "world", "caches", "100000", "250", 7_200_000L, 1.0)));
            list.addAll(additions());
            // Values: fires at hour 20 in that zone, 6 h (21,600,000 ms) dormancy, 30 min
            // (1,800,000 ms) surge, 60 s ritual, 30 s selection, so a ritual's selectUntil falls
            // 90,000 ms after it starts.
            return new Config("earth", "minecraft:survival_smp", "America/Sao_Paulo", 20, 6L * 3_600_000L,
                    30L * 60_000L, 60_000L, 30_000L, 8.0, true, false, list);
        }

        /** Core Namek wish set. */
        public static List<Wish> namekBase() {
            // Eleven wishes; entries with more than ten params use Map.ofEntries because Map.of
            // accepts at most ten key-value pairs (namek_hill uses exactly ten).
            return List.of(
                    new Wish("fortune_namek", "personal", "resources", "400000", "1600", 0, 1.0,
                            Map.of("zeni_min", "5000000", "zeni_max", "15000000")),
                    new Wish("guru_awakening", "personal", "training", "0", "0", 10_800_000L, 1.35),
                    new Wish("namek_arsenal", "personal", "script", "0", "0", 0L, 1.0,
                            Map.of("script", "dragon_weapon_keys", "count", "15",
                                   "pool", "weapon_key_1,weapon_key_2,weapon_key_3,weapon_key_4,weapon_key_5")),
                    new Wish("namek_portals", "personal", "script", "0", "0", 0L, 1.0,
                            Map.of("script", "dragon_rift_keys", "count", "15",
                                   "pool", "rift_key_saiyan,rift_key_frieza,rift_key_cell,rift_key_buu")),
                    new Wish("porunga_shield", "clan", "siege_immunity", "0", "0", 86_400_000L, 1.0),
                    new Wish("clan_treasure", "clan", "clan_resources", "0", "0", 0L, 1.0,
                            Map.of("resources", "essencias:800", "pool_zeni_min", "8000000",
                                   "pool_zeni_max", "20000000", "member_cap", "4000000",
                                   "min_online", "3", "clan_age_hours", "24")),
                    new Wish("namek_sanctuary", "clan", "energy_refill", "0", "0", 86_400_000L, 1.0,
                            Map.of("target", "clan_core")),
                    new Wish("namek_rain", "world", "caches", "35000", "90", 1_200_000L, 1.0,
                            Map.of("count", "16", "spacing", "160", "activation_delay", "75",
                                   "public_delay", "60", "zeni_min", "5000000", "zeni_max", "15000000")),
                    new Wish("namek_hill", "world", "namek_hill", "80000", "250", 900_000L, 1.0,
                            Map.of("radius", "12", "head_start", "60", "min_presence_seconds", "180",
                                   "second_share", "50", "clan_age_hours", "24",
                                   "min_distance", "150", "max_distance", "400",
                                   "zeni_min", "5000000", "zeni_max", "10000000")),
                    new Wish("namek_fake_balls", "world", "namek_fake_balls", "500000", "2000",
                            1_800_000L, 1.0,
                            Map.ofEntries(
                                    Map.entry("count", "22"),
                                    Map.entry("min_distance", "200"),
                                    Map.entry("max_distance", "1200"),
                                    Map.entry("spacing", "120"),
                                    Map.entry("fake_zeni", "15000"),
                                    Map.entry("fake_essences", "40"),
                                    Map.entry("fake_max_per_player", "3"),
                                    Map.entry("head_start", "60"),
                                    Map.entry("deliver_radius", "6"),
                                    Map.entry("zeni_min", "10000000"),
                                    Map.entry("zeni_max", "15000000"),
                                    Map.entry("fake_zeni_pct", "3"))),
                    new Wish("ginyu_hunt", "world", "ginyu_hunt", "250000", "1000",
                            900_000L, 1.0,
                            Map.ofEntries(
                                    Map.entry("swap_seconds", "240"),
                                    Map.entry("swap_max", "3"),
                                    Map.entry("swap_radius", "24"),
                                    Map.entry("heal_percent", "25"),
                                    Map.entry("flee_percent", "15"),
                                    Map.entry("min_damage_share", "5"),
                                    Map.entry("top_zeni", "40000"),
                                    Map.entry("top_essences", "100"),
                                    Map.entry("health_base", "20"),
                                    Map.entry("health_per_player", "4"),
                                    Map.entry("health_max_mult", "400"),
                                    Map.entry("min_distance", "150"),
                                    Map.entry("max_distance", "400"),
                                    Map.entry("zeni_min", "7000000"),
                                    Map.entry("zeni_max", "12000000"),
                                    Map.entry("top_zeni_pct", "16"))));
        }

        /**
         * Nine wishes; namek_sanctuary in the base set carries target clan_core, so needsTarget is
         * false for it, while the earth sanctuary has no target param and needs one.
         */
        public static List<Wish> namekExtras() {
            return List.of(
                    new Wish("namek_soul_keys", "personal", "script", "0", "0", 0L, 1.0,
                            Map.of("script", "dragon_soul_keys", "count", "15",
                                   "pool", "110,111,112,113,114")),
                    new Wish("namek_soul_gift", "personal", "random_soul", "0", "0", 0L, 1.0,
                            Map.of("min_rarity", "2")),
                    new Wish("namek_rebirth", "personal", "character_recreation", "0", "0", 0L, 1.0,
                            Map.of("cooldown_key", "rebirth")),
                    new Wish("namek_redistribution", "personal", "attribute_reallocation", "0", "0", 0L, 1.0,
                            Map.of("cooldown_key", "redistribution")),
                    new Wish("namek_pure_heart", "personal", "cosmetic", "0", "0", 0L, 1.0),
                    new Wish("namek_prosperity", "clan", "energy_discount", "0", "0", 172_800_000L, 0.6),
                    new Wish("namek_clan_fury", "clan", "clan_tp", "0", "0", 10_800_000L, 1.35),
                    new Wish("namek_world_challenge", "world", "script", "0", "0", 0L, 1.0,
                            Map.of("script", "dragon_world_boss")),
                    new Wish("porunga_hunt", "world", "crystal_hunt", "800000", "4800", 1_800_000L, 1.0,
                            Map.ofEntries(
                                    Map.entry("hold_seconds", "180"),
                                    Map.entry("clan_head_start", "90"),
                                    Map.entry("min_distance", "200"),
                                    Map.entry("max_distance", "600"),
                                    Map.entry("zeni_min", "10000000"),
                                    Map.entry("zeni_max", "15000000"))));
        }

        /** Full Namek roster: base set plus extras. */
        public static Config namek() {
            // 11 base plus 9 extras gives 20 wishes; combined ids must still be unique or Config
            // throws invalid_wish.
            var list = new ArrayList<>(namekBase());
            list.addAll(namekExtras());
            // Fires at hour 21 with a 45 s selection, so selectUntil is started + 105,000 ms.
            return new Config("namek", "dragonminez:namek", "America/Sao_Paulo", 21, 6L * 3_600_000L,
                    30L * 60_000L, 60_000L, 45_000L, 8.0, true, false, list);
        }
    }

    /**
     * Holder is a string such as "ground", "ritual" or "player:<uuid>"; token identifies one
     * particular placement of the ball.
     */
    public record Ball(int star, UUID token, String holder, Position position,
                       boolean discovered, long movedAt) {
        public Ball {
            if (star < 1 || star > 7 || token == null || holder == null || position == null) {
                throw new IllegalArgumentException("invalid_ball");
            }
        }

        /**
         * Every move issues a fresh token, so anyone holding the old token gets stale_ball from
         * DragonCycle.move. discovered is sticky: once a "player:" holder has carried the ball it
         * stays true, even after moves to "ground" or "ritual".
         */
        public Ball move(String holder, Position position, long now) {
            return new Ball(star, UUID.randomUUID(), holder, position,
                    discovered || holder.startsWith("player:"), now);
        }
    }

    /**
     * selectUntil is the hard deadline for both the ritual and the selection window; tick and
     * confirm compare against it.
     */
    public record Ritual(UUID player, UUID clan, Position shrine, long started, long selectUntil,
                         float facingYaw) {
        public Ritual(UUID player, UUID clan, Position shrine, long started, long selectUntil) {
            this(player, clan, shrine, started, selectUntil, 0.0F);
        }

        /**
         * Keeps the sign of the remainder, so 370 becomes 10 and -370 becomes -10; NaN or infinite
         * yaw becomes 0.
         */
        public Ritual {
            float normalizedYaw = Float.isFinite(facingYaw) ? facingYaw % 360.0F : 0.0F;
            facingYaw = normalizedYaw;
        }
    }

    /** Yaw from the shrine toward the player; reverses the fallback yaw when the player stands on the shrine. */
    public static float facingYaw(Position shrine, double playerX, double playerZ, float fallbackYaw) {
        // Measures from the block centre, hence the +0.5 on the shrine coordinates.
        double dx = playerX - (shrine.x() + 0.5D);
        double dz = playerZ - (shrine.z() + 0.5D);
        // Squared distance under 0.01 means the player is within 0.1 block of the centre, where
        // atan2 is meaningless; the result may exceed 360 until Ritual reduces it.
        if (dx * dx + dz * dz < 0.01D) return fallbackYaw + 180.0F;
        // Player 10 blocks toward +z gives dx=0, dz=10, yaw 0; player 10 blocks toward -x gives
        // dx=-10, dz=0, yaw 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Grants created here always start as "pending"; target is whatever the confirming caller
     * passed.
     */
    public record Grant(UUID id, UUID player, UUID clan, Wish wish, String target,
                        String status, long created) {}

    /**
     * lastScheduleDay is carried unchanged by every transition shown here; grants accumulate
     * across cycles because start and cancel keep them.
     */
    public record State(UUID id, Config config, Phase phase, long started, long dormantUntil,
                        String lastScheduleDay, List<Ball> balls, Ritual ritual,
                        List<Grant> grants, long revision) {
        public State {
            // List.copyOf makes the lists unmodifiable and throws on null, so transitions must
            // pass List.of() rather than null.
            balls = List.copyOf(balls);
            grants = List.copyOf(grants);
        }

        /**
         * dormantUntil 0 lets start run at once, and revision starts at 0.
         */
        public static State empty(Config config) {
            return new State(UUID.randomUUID(), config, Phase.DORMANT, 0, 0,
                    "", List.of(), null, List.of(), 0);
        }

        /**
         * Keeps id, config, started and lastScheduleDay and bumps revision by one; only confirm
         * passes a non-zero dormantUntil.
         */
        public State change(Phase phase, List<Ball> balls, Ritual ritual, List<Grant> grants,
                            long dormantUntil) {
            return new State(id, config, phase, started, dormantUntil, lastScheduleDay,
                    balls, ritual, grants, revision + 1);
        }
    }

    private DragonCycle() {}

    public static void validate(State state) {
        // Checks the fields that every transition relies on without null guards.
        if (state.config == null || state.phase == null || state.id == null || state.revision < 0) {
            throw new IllegalStateException("corrupt_cycle");
        }
        if (state.phase != Phase.DORMANT && state.phase != Phase.PREPARING
                && state.balls.size() != 7) throw new IllegalStateException("seven_balls_required");
        // With seven balls of stars 1..7 and no repeats, each star appears exactly once; repeated
        // tokens are rejected too.
        Set<Integer> stars = new HashSet<>();
        Set<UUID> tokens = new HashSet<>();
        for (Ball ball : state.balls) {
            if (!stars.add(ball.star) || !tokens.add(ball.token)) {
                throw new IllegalStateException("duplicate_ball");
            }
        }
        // Ritual must be present exactly when the phase is RITUAL or SELECTION, matching what
        // begin, tick and interrupt produce.
        if ((state.phase == Phase.RITUAL || state.phase == Phase.SELECTION) != (state.ritual != null)) {
            throw new IllegalStateException("invalid_ritual");
        }
    }

    public static State start(State state, List<Position> spawns, long now) {
        // The HashSet size check rejects two spawns at the same coordinates, because Position
        // equality compares every component.
        if (state.phase != Phase.DORMANT || now < state.dormantUntil || spawns.size() != 7
                || new HashSet<>(spawns).size() != 7) throw new IllegalStateException("cycle_not_ready");
        var balls = new ArrayList<Ball>();
        for (int i = 0; i < 7; i++) {
            // Every spawn must lie in the configured dimension; a mismatch anywhere aborts the
            // start.
            if (!state.config.dimension.equals(spawns.get(i).dimension)) {
                throw new IllegalArgumentException("wrong_dimension");
            }
            // Star i+1 gets spawns[i]; new balls are on the ground and undiscovered, so SURGE
            // lasts until all are found or surgeMillis passes.
            balls.add(new Ball(i + 1, UUID.randomUUID(), "ground", spawns.get(i), false, now));
        }
        // A new cycle id marks a fresh run, while revision continues from the old state so it
        // keeps increasing across cycles.
        return new State(UUID.randomUUID(), state.config, Phase.SURGE, now, 0,
                state.lastScheduleDay, balls, null, state.grants, state.revision + 1);
    }

    /** Moves a ball only if the caller observed the exact current holder and token. */
    public static State move(State state, UUID token, String expectedHolder, String holder,
                             Position position, long now) {
        // Balls are locked once a ritual starts; only SURGE and HUNT allow moves.
        if (state.phase != Phase.SURGE && state.phase != Phase.HUNT) {
            throw new IllegalStateException("ball_reserved");
        }
        var balls = new ArrayList<>(state.balls);
        int index = -1;
        // Tokens are unique per validate, so at most one index matches.
        for (int i = 0; i < balls.size(); i++) if (balls.get(i).token.equals(token)) index = i;
        // Compare-and-set: both the token and the holder the caller last saw must still be
        // current, so a repeated or late call fails instead of overwriting a newer move.
        if (index < 0 || !balls.get(index).holder.equals(expectedHolder)) {
            throw new IllegalStateException("stale_ball");
        }
        // Checked after the staleness test, so a stale call reports stale_ball even when the
        // position is also off-dimension.
        if (!state.config.dimension.equals(position.dimension)) throw new IllegalArgumentException("wrong_dimension");
        balls.set(index, balls.get(index).move(holder, position, now));
        // SURGE ends early only when all seven balls have been discovered; HUNT never moves back
        // to SURGE here.
        Phase next = state.phase == Phase.SURGE && balls.stream().allMatch(Ball::discovered)
                ? Phase.HUNT : state.phase;
        return state.change(next, balls, null, state.grants, 0);
    }

    public static State begin(State state, UUID player, UUID clan, Position shrine, long now) {
        // Delegates with yaw 0, which the Ritual constructor keeps as 0.
        return begin(state, player, clan, shrine, now, 0.0F);
    }

    public static State begin(State state, UUID player, UUID clan, Position shrine, long now, float yaw) {
        if (state.phase != Phase.SURGE && state.phase != Phase.HUNT) {
            throw new IllegalStateException("ritual_unavailable");
        }
        // Must match the holder strings callers pass to move, "player:" followed by the UUID's
        // string form.
        String holder = "player:" + player;
        if (state.balls.size() != 7 || state.balls.stream().anyMatch(ball -> !holder.equals(ball.holder))) {
            throw new IllegalStateException("seven_balls_required");
        }
        // For earth: started = now, and selectUntil = now + 60,000 + 30,000.
        var ritual = new Ritual(player, clan, shrine, now,
                now + state.config.ritualMillis + state.config.selectionMillis, yaw);
        // Moving every ball to "ritual" at the shrine replaces all tokens, so earlier move calls
        // become stale as well as phase-locked.
        var balls = state.balls.stream().map(ball -> ball.move("ritual", shrine, now)).toList();
        return state.change(Phase.RITUAL, balls, ritual, state.grants, 0);
    }

    /** Starts the ritual without requiring the player to hold all seven balls. */
    public static State beginForced(State state, UUID player, UUID clan, Position shrine,
                                    long now, float yaw) {
        if (state.phase != Phase.SURGE && state.phase != Phase.HUNT) {
            throw new IllegalStateException("ritual_unavailable");
        }
        // Only the ball count is checked here; current holders are ignored and every ball is
        // pulled to the shrine.
        if (state.balls.size() != 7) throw new IllegalStateException("seven_balls_required");
        var ritual = new Ritual(player, clan, shrine, now,
                now + state.config.ritualMillis + state.config.selectionMillis, yaw);
        return state.change(Phase.RITUAL,
                state.balls.stream().map(ball -> ball.move("ritual", shrine, now)).toList(),
                ritual, state.grants, 0);
    }

    public static State interrupt(State state, long now) {
        // Returns the same instance without bumping revision when no ritual is active.
        if (state.ritual == null) return state;
        // Balls drop at the shrine position and stay discovered, so the cycle resumes in HUNT, not
        // SURGE.
        var balls = state.balls.stream().map(ball -> ball.move("ground", state.ritual.shrine, now)).toList();
        return state.change(Phase.HUNT, balls, null, state.grants, 0);
    }

    public static State cancel(State state) {
        // Drops the balls and ritual but keeps grants and lastScheduleDay; dormantUntil 0 lets
        // start follow immediately.
        return new State(UUID.randomUUID(), state.config, Phase.DORMANT, 0, 0,
                state.lastScheduleDay, List.of(), null, state.grants, state.revision + 1);
    }

    public static State tick(State state, long now, boolean participantOnline) {
        // Interruption is checked first: an offline participant or a passed deadline ends a ritual
        // in either phase. A late tick at 95,000 ms into an earth ritual skips SELECTION and
        // interrupts.
        if (state.ritual != null && (!participantOnline || now >= state.ritual.selectUntil)) {
            return interrupt(state, now);
        }
        // RITUAL becomes SELECTION once ritualMillis has passed; for earth that is 60,000 ms after
        // started, leaving 30,000 ms to choose.
        if (state.ritual != null && state.phase == Phase.RITUAL
                && now >= state.ritual.started + state.config.ritualMillis) {
            return state.change(Phase.SELECTION, state.balls, state.ritual, state.grants, 0);
        }
        // The surge ends on time even if some balls were never discovered.
        if (state.phase == Phase.SURGE && now >= state.started + state.config.surgeMillis) {
            return state.change(Phase.HUNT, state.balls, null, state.grants, 0);
        }
        // Nothing due: the same instance comes back, so revision only changes on a real
        // transition.
        return state;
    }

    public static State confirm(State state, UUID player, UUID clan, String wishId, String target,
                                long now) {
        // Only the ritual's player may choose, and only strictly before selectUntil.
        if (state.phase != Phase.SELECTION || state.ritual == null
                || !player.equals(state.ritual.player) || now >= state.ritual.selectUntil) {
            throw new IllegalStateException("selection_expired");
        }
        Wish wish = state.config.wishes.stream().filter(candidate -> candidate.id.equals(wishId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown_wish"));
        // Clan wishes require the clan given now to be the one recorded when the ritual began;
        // personal and world wishes skip this check.
        if (wish.category.equals("clan") && (clan == null || !clan.equals(state.ritual.clan))) {
            throw new IllegalStateException("clan_changed");
        }
        var grants = new ArrayList<>(state.grants);
        grants.add(new Grant(UUID.randomUUID(), player, clan, wish, target, "pending", now));
        // Clears the balls and starts dormancy; for earth, the next start is allowed at now +
        // 21,600,000.
        return state.change(Phase.DORMANT, List.of(), null, grants,
                now + state.config.dormancyMillis);
    }

    /** Confirms several wishes at once, adding one pending grant per wish. */
    public static State confirmAll(State state, UUID player, UUID clan, List<String> wishIds,
                                   String target, long now, int maxWishes) {
        if (state.phase != Phase.SELECTION || state.ritual == null
                || !player.equals(state.ritual.player) || now >= state.ritual.selectUntil) {
            throw new IllegalStateException("selection_expired");
        }
        if (wishIds == null || wishIds.isEmpty()) throw new IllegalArgumentException("unknown_wish");
        // A maxWishes of zero or below is treated as 1, so at least one wish is always allowed.
        if (wishIds.size() > Math.max(1, maxWishes)) {
            throw new IllegalArgumentException("too_many_wishes");
        }
        if (new HashSet<>(wishIds).size() != wishIds.size()) {
            throw new IllegalArgumentException("duplicate_wish");
        }
        // Wishes are resolved in request order, and grants are appended in that same order.
        var selected = new ArrayList<Wish>();
        for (String wishId : wishIds) {
            selected.add(state.config.wishes.stream().filter(c -> c.id.equals(wishId))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown_wish")));
        }
        String forbidden = forbiddenCombination(selected);
        if (forbidden != null) throw new IllegalArgumentException(forbidden);
        // Every check runs before any grant is added, so a failure leaves no partial grants.
        for (Wish wish : selected) {
            if (wish.category.equals("clan") && (clan == null || !clan.equals(state.ritual.clan))) {
                throw new IllegalStateException("clan_changed");
            }
        }
        var grants = new ArrayList<>(state.grants);
        for (Wish wish : selected) grants.add(new Grant(UUID.randomUUID(), player, clan,
                wish, target, "pending", now));
        return state.change(Phase.DORMANT, List.of(), null, grants,
                now + state.config.dormancyMillis);
    }

    /** Returns the reason a wish combination is not allowed, or null if it is. */
    public static String forbiddenCombination(List<Wish> wishes) {
        // Checks run in order and the first failure is reported, so [treasures, meteor_shower],
        // both world caches, gives one_world_wish, not same_effect_twice.
        if (wishes.stream().filter(w -> w.category.equals("world")).count() > 1) return "one_world_wish";
        // script and resources effects may repeat, so weapon_keys and rift_keys can be chosen
        // together.
        List<String> effects = wishes.stream().map(w -> w.effect)
                .filter(e -> !e.equals("script") && !e.equals("resources")).toList();
        if (effects.size() != new HashSet<>(effects).size()) return "same_effect_twice";
        // Catches rebirth with redistribution, which have different effects; rebirth with
        // namek_rebirth is already caught as same_effect_twice.
        if (wishes.stream().filter(w -> w.effect.equals("character_recreation")
                || w.effect.equals("attribute_reallocation")).count() > 1) return "one_character_wish";
        return null;
    }

    public static boolean needsTarget(Wish wish) {
        // Only energy_refill wishes need a target, unless their target param is clan_core.
        return wish.effect().equals("energy_refill") && !"clan_core".equals(wish.param("target", ""));
    }

    public static int heat(State state, Position position) {
        // Counts balls within 128 blocks inclusive (squared 16,384); balls in other dimensions
        // never count.
        return (int) state.balls.stream()
                .filter(ball -> ball.position.distanceSquared(position) <= 128.0 * 128.0).count();
    }

    public static Position signal(Ball ball, Position scanner, boolean scouter, long now) {
        // Tier 3 gives a hiding range of 256 × 8 = 2048 blocks.
        return signal(ball, scanner, scouter, now, 3);
    }

    /** Returns the ball position rounded to the allowed signal precision, or null when it
     *  cannot be tracked. Without a scouter, a ball beyond the tier range stays hidden until
     *  six hours after its last move; higher tiers widen that range. */
    public static Position signal(Ball ball, Position scanner, boolean scouter, long now,
                                  int scouterRadius) {
        double d = Math.sqrt(ball.position.distanceSquared(scanner));
        // Infinite distance means another dimension, which is never tracked.
        if (!Double.isFinite(d)) return null;
        // Tiers are clamped to 0..6 for the shift, giving ranges from 256 up to 16,384 blocks;
        // tier 7 or above has no range limit, and negative tiers act as 0.
        int clampedRadius = Math.max(0, Math.min(6, scouterRadius));
        int scouterRange = scouterRadius >= 7 ? Integer.MAX_VALUE : 256 * (1 << clampedRadius);
        // With a scouter, range never hides a ball; without one, a ball beyond range stays hidden
        // only for 6 h (21,600,000 ms) after its last move.
        if (!scouter && d > scouterRange && now - ball.movedAt < 6L * 3_600_000L) return null;
        // Within 24 blocks the exact block is reported, within 128 a 32-block cell; farther away
        // the cell is 512 with a scouter and 128 without.
        int cell = d <= 24 ? 1 : d <= 128 ? 32 : (scouter ? 512 : 128);
        // floorDiv rounds toward negative infinity, so x = -5 in a 32 cell maps to -16 and x = 100
        // maps to 112; y is exact only at cell 1 and otherwise echoes the scanner's y.
        return new Position(ball.position.dimension,
                Math.floorDiv(ball.position.x, cell) * cell + cell / 2,
                cell == 1 ? ball.position.y : scanner.y,
                Math.floorDiv(ball.position.z, cell) * cell + cell / 2);
    }
}
