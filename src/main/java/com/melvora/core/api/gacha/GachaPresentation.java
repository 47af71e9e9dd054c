/*
 * Turns a JSON document of at most 60 KiB into an immutable gacha presentation and then derives
 * its animation timeline. Parsing reads the theme and special settings first, because each
 * reward's defaults (label, color, icon, hold, sound, special level) come from the style of its
 * tier. Every field goes through shared helpers that return a default when the key is absent and
 * throw IllegalArgumentException on a wrong type or range; GachaTheme and GachaSpecial reuse these
 * helpers. The timing methods then lay out charge and flight up to impact, the reveal of each
 * reward, and a closing summary.
 */
package com.melvora.core.api.gacha;

import com.melvora.core.api.portal.PresentationMedia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Versioned gacha presentation; all resources must be local. */
public record GachaPresentation(String revealId, String title, String subtitle, String cost, String balance,
		String pity, String odds, int accent, double charge, double flight, double reveal, double stagger,
		int particles, double intensity, double volume, boolean reducedMotion, boolean muted, String ritual,
		String chargeSound, String shotSound, String revealSound, List<Reward> rewards, GachaTheme theme,
		boolean sequential, double summarySeconds, GachaSpecial special,
		GachaControls controls, PresentationMedia media) {
	/**
	 * One revealed reward: tier indexes the seven theme tiers (0..6), specialLevel is 0..2, and
	 * hold is the seconds the reward stays on screen after it opens.
	 */
	public record Reward(
			String id,
			String title,
			String rarity,
			String detail,
			String icon,
			String item,
			int quantity,
			int color,
			double emphasis,
			int tier,
			String tierIcon,
			double hold,
			String sound,
			boolean special,
			int specialLevel) {
	}

	public GachaPresentation {
		// List.copyOf makes the list immutable and throws NullPointerException on a null list or
		// null element, so the timing methods can index rewards without further checks.
		rewards = List.copyOf(rewards);
	}

	public double intensity() {
		// Returns the parsed intensity scaled by the media motion style, so a style factor of 0.5
		// turns the default 0.75 into 0.375.
		return intensity * media.motionStyle().effects();
	}

	public int particles() {
		// Scales the count by the same factor and then caps it again at 96, so 80 particles at a
		// factor of 1.5 give 96, not 120.
		return Math.min(96, (int) Math.round(particles * media.motionStyle().effects()));
	}

	public static GachaPresentation parse(String json) {
		// The limit counts UTF-8 bytes rather than chars, so multi-byte text fills the 60 KiB
		// sooner than its length suggests.
		if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 60 * 1024)
			throw new IllegalArgumentException("Gacha presentation exceeds 60 KiB");
		try {
			return parse(JsonParser.parseString(json).getAsJsonObject());
		} catch (RuntimeException exception) {
			// Gson errors and cast failures are wrapped here, so callers of this overload only
			// ever see IllegalArgumentException.
			throw new IllegalArgumentException("Invalid gacha presentation", exception);
		}
	}

	public static GachaPresentation parse(JsonObject p) {
		// The version is only validated (an integer 1..2 when present); its value does not change
		// parsing.
		integer(p, "version", 1, 1, 2);
		// The theme must be parsed before the rewards, because each reward reads its tier's style
		// from theme.tiers().
		GachaTheme theme = GachaTheme.parse(p.has("theme") ? p.getAsJsonObject("theme") : null);
		GachaSpecial special = GachaSpecial.parse(p.has("special") ? p.getAsJsonObject("special") : null);
		List<Reward> rewards = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		if (p.has("rewards")) {
			JsonArray array = p.getAsJsonArray("rewards");
			if (array.size() > 10)
				throw new IllegalArgumentException("At most 10 rewards per presentation");
			for (JsonElement element : array) {
				JsonObject r = element.getAsJsonObject();
				String id = text(r, "id", "", 128);
				if (id.isBlank() || !ids.add(id))
					throw new IllegalArgumentException("Unique reward instance id required");
				// An explicit tier wins; otherwise it comes from the rarity label, and a missing
				// rarity yields "", which tierFromLabel maps to 0.
				int tier = integer(r, "tier", GachaTheme.tierFromLabel(text(r, "rarity", "", 40)), 0, 6);
				GachaTheme.Tier style = theme.tiers().get(tier);
				// The default level is 2 for tiers in tier2Tiers and 1 otherwise; an explicit
				// value may be 0..2.
				int level = integer(r, "specialLevel", special.tier2Tiers().contains(tier) ? 2 : 1, 0, 2);
				// Emphasis defaults to 0.35 + tier*0.10 (tier 6 gives 0.95). A reward's sound
				// falls back to the top-level revealSound and then to the tier sound. An explicit
				// specialLevel decides the special flag (level > 0); without one, the flag is true
				// when the tier is in special.tiers().
				rewards.add(new Reward(
						id,
						text(r, "title", "Recompensa", 128),
						text(r, "rarity", style.label(), 40),
						text(r, "detail", "", 160),
						resource(r, "icon", ""),
						item(r),
						integer(r, "quantity", 1, 1, 999999),
						color(r, "color", String.format("#%06X", style.color() & 0xFFFFFF)),
						number(r, "emphasis", 0.35 + tier * 0.10, 0, 1),
						tier,
						resource(r, "tierIcon", style.icon()),
						number(r, "holdSeconds", style.hold(), 0.20, 2.0),
						resource(r, "sound", resource(p, "revealSound", style.sound())),
						bool(r, "special", r.has("specialLevel") ? level > 0 : special.tiers().contains(tier)),
						level));
			}
		}
		String id = text(p, "revealId", "", 128);
		// A presentation with rewards must carry a revealId; an empty, idle presentation may leave
		// it blank.
		if (!rewards.isEmpty() && id.isBlank()) throw new IllegalArgumentException("Committed rewards require revealId");
		// The accent defaults to the theme accent, and PresentationMedia receives the whole
		// top-level object, not a sub-object.
		return new GachaPresentation(
				id,
				text(p, "title", "CONVERGÊNCIA", 128),
				text(p, "subtitle", "Escolha sua invocação", 160),
				text(p, "cost", "", 160),
				text(p, "balance", "", 160),
				text(p, "pity", "", 160),
				text(p, "odds", "", 512),
				color(p, "accent", String.format("#%06X", theme.accent() & 0xFFFFFF)),
				number(p, "chargeSeconds", 3.4, 0.4, 6.0),
				number(p, "flightSeconds", 1.4, 0.25, 3.0),
				number(p, "revealSeconds", 1.45, 0.5, 3.0),
				number(p, "staggerSeconds", 0.28, 0.12, 1.0),
				integer(p, "particles", 48, 0, 96),
				number(p, "intensity", 0.75, 0, 1),
				number(p, "volume", 0.55, 0, 1),
				bool(p, "reducedMotion", false),
				bool(p, "muted", false),
				text(p, "ritual", "souls", 24),
				resource(p, "chargeSound", "minecraft:block.beacon.activate"),
				resource(p, "shotSound", "minecraft:block.beacon.power_select"),
				resource(p, "revealSound", "minecraft:block.amethyst_block.chime"),
				rewards,
				theme,
				bool(p, "sequential", true),
				number(p, "summarySeconds", 0.60, 0.20, 2.0),
				special,
				GachaControls.parse(p.has("controls") ? p.getAsJsonObject("controls") : null),
				PresentationMedia.parse(p));
	}

	public boolean idle() {
		return rewards.isEmpty();
	}

	public double impactTime() {
		// With the defaults this gives 3.4 + 1.4 = 4.8 seconds.
		return charge + flight;
	}

	public double rewardStart(int index) {
		// The index is clamped to 0..size. In the non-sequential mode the starts are evenly
		// staggered: with the defaults, index 2 starts at 4.8 + 2*0.28 = 5.36. In the sequential
		// mode the start is the sum of the durations of all earlier rewards, so rewardStart(size)
		// is the end of the last one.
		if (!sequential) return impactTime() + Math.max(0, Math.min(index, rewards.size())) * stagger;
		double start = impactTime();
		for (int i = 0; i < Math.min(index, rewards.size()); i++) start += rewardDuration(i);
		return start;
	}

	public int specialLevel(int index) {
		// A reward counts as special only in the sequential mode with specials enabled; otherwise
		// the level is 0 even when the reward is flagged. An out-of-range index throws from
		// rewards.get.
		return sequential && special.enabled() && rewards.get(index).special()
				? rewards.get(index).specialLevel()
				: 0;
	}

	public boolean isSpecial(int index) {
		return specialLevel(index) > 0;
	}

	public String specialTitle(int index) {
		// Any level other than 2, including 0, returns the level-1 title.
		return specialLevel(index) == 2 ? special.tier2Title() : special.title();
	}

	public String specialSound(int index) {
		return specialLevel(index) == 2 ? special.tier2ReleaseSound() : special.releaseSound();
	}

	public double revealTime(int index) {
		return rewardStart(index);
	}

	public double openingDuration(int index) {
		// A special reward's opening lasts at least the reveal time, stretched to the intro of its
		// level: reveal 1.45 with intro 1.85 gives 1.85, and at level 2 it gives 2.50.
		return isSpecial(index) ? Math.max(reveal, specialLevel(index) == 2 ? special.tier2Intro() : special.intro())
				: reveal;
	}

	public double accentTime(int index) {
		// The accent falls 40% into the opening, capped at 0.58 s: an opening of 1.0 gives +0.40,
		// and an opening of 1.85 gives +0.58.
		return revealTime(index) + Math.min(0.58, openingDuration(index) * 0.40);
	}

	public double rewardDuration(int index) {
		// With the defaults, a non-special tier-0 reward lasts 1.45 + 0.45 + 0.28 = 2.18 s; a
		// special reward adds the hold of its level.
		return openingDuration(index) + rewards.get(index).hold() + stagger
				+ (isSpecial(index) ? specialLevel(index) == 2 ? special.tier2Hold() : special.hold() : 0);
	}

	public double summaryStart() {
		// In the sequential mode the summary starts when the last reward ends. Otherwise it starts
		// one reveal after the last staggered start, and with no rewards it starts at impact +
		// reveal.
		return sequential ? rewardStart(rewards.size()) : impactTime() + reveal + Math.max(0, rewards.size() - 1) * stagger;
	}

	public double duration() {
		return summaryStart() + summarySeconds;
	}

	public int activeReward(double time) {
		// Returns -1 when idle, before impact, or once the summary has begun.
		if (idle() || time < impactTime() || time >= summaryStart()) return -1;
		// The index comes from the elapsed time divided by the stagger and is capped at the last
		// reward, since the last reveal outlasts one stagger step.
		if (!sequential) return Math.min(rewards.size() - 1, (int) ((time - impactTime()) / stagger));
		// Each step recomputes rewardStart from zero, so the scan takes quadratic work in the
		// reward count, which is at most 10.
		for (int i = 0; i < rewards.size(); i++) if (time < rewardStart(i + 1)) return i;
		return -1;
	}

	private static String item(JsonObject r) {
		// About 11000 Base64 characters decode to roughly 8 KiB. Malformed Base64 throws
		// IllegalArgumentException from the decoder, and the value is returned still encoded.
		String encoded = text(r, "item", "", 11000);
		if (!encoded.isEmpty() && Base64.getDecoder().decode(encoded).length > 8 * 1024)
			throw new IllegalArgumentException("Item exceeds 8 KiB");
		return encoded;
	}

	public static String text(JsonObject o, String k, String fallback, int max) {
		// A fallback is returned without the length or character checks below.
		if (!o.has(k)) return fallback;
		if (!o.get(k).isJsonPrimitive() || !o.getAsJsonPrimitive(k).isString())
			throw new IllegalArgumentException("Expected text: " + k);
		String value = o.get(k).getAsString();
		// Length counts UTF-16 units. Control characters below 32 and the section sign (0x00A7)
		// are rejected.
		if (value.length() > max || value.chars().anyMatch(c -> c < 32 || c == 0x00a7))
			throw new IllegalArgumentException("Invalid text: " + k);
		return value;
	}

	public static boolean bool(JsonObject o, String k, boolean fallback) {
		if (!o.has(k)) return fallback;
		// The check is strict: the string "true" is rejected.
		if (!o.get(k).isJsonPrimitive() || !o.getAsJsonPrimitive(k).isBoolean())
			throw new IllegalArgumentException("Expected boolean: " + k);
		return o.get(k).getAsBoolean();
	}

	public static double number(JsonObject o, String k, double fallback, double min, double max) {
		// The fallback is not range-checked, which lets callers pass defaults outside min..max.
		if (!o.has(k)) return fallback;
		if (!o.get(k).isJsonPrimitive() || !o.getAsJsonPrimitive(k).isNumber())
			throw new IllegalArgumentException("Expected number: " + k);
		double value = o.get(k).getAsDouble();
		// Bounds are inclusive, and NaN or infinity is always rejected.
		if (!Double.isFinite(value) || value < min || value > max)
			throw new IllegalArgumentException("Out of range: " + k);
		return value;
	}

	public static int integer(JsonObject o, String k, int fallback, int min, int max) {
		double value = number(o, k, fallback, min, max);
		// 2.0 is accepted as 2, while 2.5 is rejected; the range was already checked by number.
		if (value != Math.rint(value)) throw new IllegalArgumentException("Expected integer: " + k);
		return (int) value;
	}

	public static long longInteger(JsonObject o, String k, long fallback, long min, long max) {
		if (!o.has(k)) return fallback;
		if (!o.get(k).isJsonPrimitive() || !o.getAsJsonPrimitive(k).isNumber())
			throw new IllegalArgumentException("Expected number: " + k);
		try {
			// Reading the literal text into BigDecimal avoids the double rounding that would
			// corrupt values beyond 2^53. The range is checked before longValueExact, and a
			// fraction such as 1.5 raises ArithmeticException, which is reported as "Expected
			// integer".
			BigDecimal value = new BigDecimal(o.get(k).getAsString());
			if (value.compareTo(BigDecimal.valueOf(min)) < 0 || value.compareTo(BigDecimal.valueOf(max)) > 0)
				throw new IllegalArgumentException("Out of range: " + k);
			return value.longValueExact();
		} catch (NumberFormatException | ArithmeticException invalid) {
			throw new IllegalArgumentException("Expected integer: " + k, invalid);
		}
	}

	public static String resource(JsonObject o, String k, String fallback) {
		String value = text(o, k, fallback, 256);
		// Unlike text, this check also applies to fallbacks, because text returns the fallback
		// first. The empty string is allowed; anything containing "://", or anything for which
		// ResourceLocation.m_135820_ returns null, is rejected.
		if (!value.isEmpty() && (value.contains("://") || ResourceLocation.m_135820_(value) == null))
			throw new IllegalArgumentException("Local resource required: " + k);
		return value;
	}

	public static int color(JsonObject o, String k, String fallback) {
		String value = text(o, k, fallback, 7);
		if (!value.matches("#[0-9a-fA-F]{6}"))
			throw new IllegalArgumentException("Expected #RRGGBB: " + k);
		// Alpha is forced to opaque, so "#51B5FF" becomes 0xFF51B5FF; the fallback must also match
		// #RRGGBB.
		return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
	}

}
