/*
 * Keeps, for each tracked target, the exact decimal damage every player attacker has dealt to it,
 * and turns those sums into reward factors and ranked contributor lists. A target must be
 * registered with track before committed hits on it are scored; hits on untracked targets still
 * reach the combat tag API but add no score. TARGETS and SEEN are static collections shared by all
 * methods, and most methods return a neutral value when not called on the server thread.
 */
package com.melvora.core.api;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-target damage contribution ledger. Each committed hit is counted once, keyed by its hit id;
 * self-hits, non-player attackers and non-positive amounts are ignored.
 */
public final class ChampionsCombatLedgerApi {
	/**
	 * track refuses new targets once this many are held; targets already tracked still succeed.
	 */
	private static final int MAX_TRACKED_MOBS = 256;
	/**
	 * When SEEN grows past this, the oldest hit ids are evicted first, so a hit id older than the
	 * last 8192 would be counted again.
	 */
	private static final int MAX_SEEN_TX = 8192;
	/**
	 * Bounds both the length of the raw damage text and the absolute scale of the parsed
	 * BigDecimal.
	 */
	private static final int MAX_DAMAGE_TEXT = 4096;
	/**
	 * Target UUID to attacker UUID to that attacker's summed damage.
	 */
	private static final Map<UUID, Map<UUID, BigDecimal>> TARGETS = new HashMap<>();
	/**
	 * Insertion order makes iterator().next() the oldest remembered hit id.
	 */
	private static final LinkedHashSet<UUID> SEEN = new LinkedHashSet<>();

	private ChampionsCombatLedgerApi() {
	}

	/**
	 * Gates every method here except clear; false whenever no server is running.
	 */
	private static boolean serverThread() {
		var server = ServerLifecycleHooks.getCurrentServer();
		return server != null && server.m_18695_();
	}

	/** Starts tracking a target; false when the id is invalid or the tracking limit is reached. */
	public static boolean track(String target) {
		if (!serverThread()) return false;
		try {
			var id = UUID.fromString(target);
			// Re-tracking keeps the existing scores.
			if (TARGETS.containsKey(id)) return true;
			if (TARGETS.size() >= MAX_TRACKED_MOBS) return false;
			TARGETS.put(id, new HashMap<>());
			return true;
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	public static void untrack(String target) {
		if (!serverThread()) return;
		try {
			TARGETS.remove(UUID.fromString(target));
		} catch (IllegalArgumentException ignored) {
			// Not a UUID; nothing to remove.
		}
	}

	public static void clear() {
		TARGETS.clear();
		SEEN.clear();
	}

	/** Records a committed hit's exact decimal damage, once per hit id. */
	public static void committed(LivingEntity attacker, LivingEntity target,
			String raw, String hitId) {
		if (!serverThread() || !(attacker instanceof ServerPlayer) || target == null || attacker == target) return;
		if (raw == null || raw.length() > MAX_DAMAGE_TEXT || hitId == null) return;
		try {
			var amount = new BigDecimal(raw);
			var hit = UUID.fromString(hitId);
			// SEEN.add runs last, so a rejected amount does not use up its hit id; scale is
			// widened to long so Math.abs cannot overflow on Integer.MIN_VALUE.
			if (amount.signum() <= 0 || Math.abs((long) amount.scale()) > MAX_DAMAGE_TEXT
					|| !SEEN.add(hit)) return;
			while (SEEN.size() > MAX_SEEN_TX) SEEN.remove(SEEN.iterator().next());
			ChampionsCombatTagApi.committed(attacker, target);
			var scores = TARGETS.get(target.m_20148_());
			// Repeated hits add up, e.g. 2.5 then 1.25 gives 3.75.
			if (scores != null) scores.merge(attacker.m_20148_(), amount, BigDecimal::add);
		} catch (IllegalArgumentException ignored) {
			// Malformed amount or hit id is ignored.
		}
	}

	public static String damage(String target, String player) {
		if (!serverThread()) return "0";
		try {
			var scores = TARGETS.get(UUID.fromString(target));
			var v = scores == null ? null : scores.get(UUID.fromString(player));
			// Strips trailing zeros and avoids exponent form: 3.750 becomes "3.75", 1E+2 becomes
			// "100".
			return v == null ? "0" : v.stripTrailingZeros().toPlainString();
		} catch (IllegalArgumentException ignored) {
			return "0";
		}
	}

	/** Reward eligibility/scale from exact ledger decimals and tuning knobs. */
	public static double rewardFactor(String target, String player, double minRatio, double fullRatio) {
		if (!serverThread()) return 0;
		try {
			var scores = TARGETS.get(UUID.fromString(target));
			if (scores == null || scores.isEmpty()) return 0;
			var mine = scores.get(UUID.fromString(player));
			var total = scores.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			return rewardFactor(mine, total, scores.size(), minRatio, fullRatio);
		} catch (IllegalArgumentException ignored) {
			return 0;
		}
	}

	/** Pure eligibility/scale policy used by {@link #rewardFactor}. */
	public static double rewardFactor(BigDecimal mine, BigDecimal total, int contributors,
			double minRatio, double fullRatio) {
		if (mine == null || total == null || mine.signum() <= 0 || total.signum() <= 0 || contributors <= 0) return 0;
		// r compares the share with an equal share: mine 10 of total 100 with 3 contributors gives
		// 0.3, which passes the default minimum 0.1 and scales to 0.3 / 0.5 = 0.6.
		double r = mine.divide(total, MathContext.DECIMAL64).doubleValue() * contributors;
		if (!Double.isFinite(r)) return 0;
		// A non-finite minimum falls back to 0.1 and a negative one becomes 0; a non-finite or
		// non-positive full ratio falls back to 0.5.
		double min = Double.isFinite(minRatio) ? Math.max(0, minRatio) : .1;
		double full = Double.isFinite(fullRatio) && fullRatio > 0 ? fullRatio : .5;
		if (r < min) return 0;
		return Math.max(0, Math.min(1, r / full));
	}

	/** Contributors sorted by descending exact score, then by UUID. */
	public static String[] contributors(String target) {
		if (!serverThread()) return new String[0];
		try {
			var scores = TARGETS.get(UUID.fromString(target));
			if (scores == null) return new String[0];
			// Equal scores are ordered by ascending UUID, so the order is stable between calls.
			return scores.entrySet().stream()
					.sorted(Map.Entry.<UUID, BigDecimal>comparingByValue().reversed()
							.thenComparing(Map.Entry.comparingByKey()))
					.map(entry -> entry.getKey().toString()).toArray(String[]::new);
		} catch (IllegalArgumentException ignored) {
			return new String[0];
		}
	}
}
