/*
 * Reads a JSON array of {id, weight, pityEligible} entries, validates it, and drops zero weights
 * and, in pity mode, the non-eligible entries. pick draws one id with probability weight/total
 * using exact integer arithmetic, and odds reports each share as a decimal percent. Both go
 * through entries, so they see the same filtered list in the same order.
 */
package com.melvora.core.api.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;

/** Exact weighted lottery over a JSON list of reward weights. */
public final class GachaWeights
{
	/**
	 * A shared default source, used when no RandomGenerator is passed.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private record Entry(String id, BigDecimal weight) { }

	private GachaWeights() { }

	public static String pick(String json, boolean pityOnly)
	{
		return pick(json, pityOnly, RANDOM);
	}

	public static String pick(String json, boolean pityOnly, RandomGenerator random)
	{
		List<Entry> entries = entries(json, pityOnly);
		// The largest number of decimal places turns every weight into an integer: 1.5 and 2 at
		// scale 1 become 15 and 20, with a total of 35. Negative scales from stripTrailingZeros
		// (1000 becomes 1E+3) are raised to 0.
		int scale = entries.stream().mapToInt(e -> Math.max(0, e.weight.scale())).max().orElse(0);
		List<BigInteger> units = entries.stream()
				.map(e -> e.weight.movePointRight(scale).toBigIntegerExact()).toList();
		BigInteger total = units.stream().reduce(BigInteger.ZERO, BigInteger::add);
		int bits = total.bitLength();
		int bytes = (bits + 7) / 8;
		byte[] buffer = new byte[bytes];
		BigInteger draw;
		do
		{
			random.nextBytes(buffer);
			// The mask keeps exactly bitLength(total) bits. For a total of 35 (6 bits), 0xFF >>> 2
			// leaves 0..63, and values of 35 or more are drawn again, so the result is uniform
			// over 0..34. Each try succeeds with probability above one half.
			buffer[0] &= (byte) (0xFF >>> (bytes * 8 - bits));
			draw = new BigInteger(1, buffer);
		}
		while (draw.compareTo(total) >= 0);
		// Walks the cumulative ranges. A draw of 20 against 15 and 20 fails the first (20 >= 15)
		// and leaves 5, which is below 20, so the second id wins.
		for (int i = 0; i < entries.size(); i++)
		{
			if (draw.compareTo(units.get(i)) < 0)
				return entries.get(i).id();
			draw = draw.subtract(units.get(i));
		}
		throw new IllegalStateException("Invalid weight total");
	}

	/** Returns each eligible entry's chance in percent as a JSON array. */
	public static String odds(String json, boolean pityOnly)
	{
		List<Entry> entries = entries(json, pityOnly);
		BigDecimal sum = entries.stream().map(Entry::weight).reduce(BigDecimal.ZERO, BigDecimal::add);
		JsonArray result = new JsonArray();
		for (Entry e : entries)
		{
			JsonObject row = new JsonObject();
			row.addProperty("id", e.id());
			row.addProperty("percent", e.weight().multiply(BigDecimal.valueOf(100))
					.divide(sum, MathContext.DECIMAL128).stripTrailingZeros().toPlainString());
			result.add(row);
		}
		return result.toString();
	}

	private static List<Entry> entries(String json, boolean pityOnly)
	{
		// The limit counts chars, not bytes, and is slightly below the presentation's 60 KiB.
		if (json == null || json.length() > 60_000)
			throw new IllegalArgumentException("Invalid weight document");

		JsonArray values = JsonParser.parseString(json).getAsJsonArray();
		if (values.size() == 0 || values.size() > 512)
			throw new IllegalArgumentException("Expected 1..512 entries");

		List<Entry> result = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (JsonElement el : values)
		{
			JsonObject value = el.getAsJsonObject();
			String id = value.get("id").getAsString();
			if (id.isBlank() || id.length() > 128 || !ids.add(id))
				throw new IllegalArgumentException("Invalid entry id");

			// Reading the weight as text accepts both JSON numbers and numeric strings and keeps
			// their exact decimal value for BigDecimal.
			String raw = value.get("weight").getAsString();
			if (raw.length() > 40)
				throw new IllegalArgumentException("Weight too large");
			// Stripping trailing zeros makes "2.500" count as scale 1, so padded decimals neither
			// trip the 12-place limit nor inflate the integer scale in pick.
			BigDecimal weight = new BigDecimal(raw).stripTrailingZeros();

			// Weights must be non-negative, have at most 12 decimal places and not exceed 10^12.
			if (weight.signum() < 0 || weight.scale() > 12
					|| weight.compareTo(new BigDecimal("1000000000000")) > 0)
				throw new IllegalArgumentException("Weight out of range");
			// A present pity flag must be a boolean.
			if (value.has("pityEligible") && (!value.get("pityEligible").isJsonPrimitive()
					|| !value.getAsJsonPrimitive("pityEligible").isBoolean()))
				throw new IllegalArgumentException("Invalid pity flag");
			// Zero weights are validated and then skipped. In pity mode only entries whose flag is
			// explicitly true remain; an absent flag excludes the entry.
			if (weight.signum() == 0 || pityOnly && (!value.has("pityEligible")
					|| !value.get("pityEligible").getAsBoolean()))
				continue;

			result.add(new Entry(id, weight));
		}

		// Also fails when every entry was filtered out, which guarantees pick a positive total.
		if (result.isEmpty())
			throw new IllegalArgumentException("No eligible positive-weight rewards");

		return result;
	}
}
