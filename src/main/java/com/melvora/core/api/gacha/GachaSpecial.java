/*
 * Holds the timing, titles, sounds and tier sets for two levels of special reveals, filling every
 * absent key with a default. GachaPresentation reads tiers to decide a reward's default special
 * flag and tier2Tiers to decide its default level; its timing methods use intro and hold for the
 * matching level.
 */
package com.melvora.core.api.gacha;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Local special-release effects for rewards of selected tiers. */
public record GachaSpecial(boolean enabled, java.util.Set<Integer> tiers, double intro, double hold, String title,
		String chargeSound, String releaseSound, java.util.Set<Integer> tier2Tiers, double tier2Intro, double tier2Hold,
		String tier2Title, String tier2ReleaseSound)
{
	public GachaSpecial {
		// Both sets become immutable, and a null set throws NullPointerException.
		tiers = java.util.Set.copyOf(tiers);
		tier2Tiers = java.util.Set.copyOf(tier2Tiers);
	}

	public static GachaSpecial parse(JsonObject p)
	{
		// A missing special object is treated as empty, so every default applies.
		if (p == null) p = new JsonObject();
		java.util.Set<Integer> tiers = tierSet(p, "tiers", java.util.Set.of(3, 4, 5, 6));
		java.util.Set<Integer> tier2 = tierSet(p, "tier2Tiers", java.util.Set.of(5, 6));
		return new GachaSpecial(
				GachaPresentation.bool(p, "enabled", true),
				tiers,
				GachaPresentation.number(p, "introSeconds", 1.85, 0.60, 3.0),
				GachaPresentation.number(p, "holdSeconds", 0.65, 0.0, 2.0),
				GachaPresentation.text(p, "title", "PODER DESPERTADO", 80),
				GachaPresentation.resource(p, "chargeSound", ""),
				GachaPresentation.resource(p, "releaseSound", "minecraft:entity.player.levelup"),
				tier2,
				GachaPresentation.number(p, "tier2IntroSeconds", 2.50, 0.60, 3.0),
				GachaPresentation.number(p, "tier2HoldSeconds", 1.00, 0.0, 2.0),
				GachaPresentation.text(p, "tier2Title", "LIMITE TRANSCENDIDO", 80),
				GachaPresentation.resource(p, "tier2ReleaseSound",
						"minecraft:entity.firework_rocket.blast"));
	}

	private static java.util.Set<Integer> tierSet(JsonObject p, String key, java.util.Set<Integer> fallback)
	{
		// Returns a mutable HashSet; the record constructor copies it.
		java.util.Set<Integer> tiers = new java.util.HashSet<>();
		if (p.has(key))
		{
			// The key must be an array of at most seven entries, one per tier 0..6. An empty array
			// gives an empty set rather than the fallback.
			if (!p.get(key).isJsonArray() || p.getAsJsonArray(key).size() > 7)
				throw new IllegalArgumentException("special." + key + " requires at most seven tier IDs");
			for (JsonElement e : p.getAsJsonArray(key))
			{
				// Each element is wrapped under a temporary key so that GachaPresentation.integer
				// can enforce a whole number in 0..6; duplicates are rejected through the result
				// of Set.add.
				JsonObject value = new JsonObject();
				value.add("tier", e);
				if (!tiers.add(GachaPresentation.integer(value, "tier", 0, 0, 6)))
					throw new IllegalArgumentException("Duplicate special tier");
			}
		}
		else tiers.addAll(fallback);
		return tiers;
	}
}
