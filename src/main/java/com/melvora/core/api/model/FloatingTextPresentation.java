/*
 * Validates combat-text styling, builds presets from an impact tier and a base colour, and reads
 * JSON overrides onto a base instance. Colours are kept as 24-bit RGB.
 */
package com.melvora.core.api.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/** Display-only style for combat motion, color accents, and sparks. */
public record FloatingTextPresentation(boolean combatMotion, boolean gradient,
		int topColor, int bottomColor, int outlineColor, float tiltDegrees,
		float spread, int followTicks, int fadeTicks, int sparkCount,
		float sparkScale, int lingerTicks) {
	/**
	 * The bounds allow a followTicks of -1, and this default uses it.
	 */
	public static final FloatingTextPresentation DEFAULT = new FloatingTextPresentation(
		false,false,0xFFFFFF,0xFFFFFF,0x101018,0F,0F,-1,5,0,1F,0);

	public FloatingTextPresentation {
		if (!Float.isFinite(tiltDegrees) || Math.abs(tiltDegrees) > 15F
				|| !Float.isFinite(spread) || spread < 0 || spread > 2
				|| followTicks < -1 || followTicks > 100 || fadeTicks < 1 || fadeTicks > 40
				|| sparkCount < 0 || sparkCount > 12 || !Float.isFinite(sparkScale)
				|| sparkScale < 0 || sparkScale > 2 || lingerTicks < 0 || lingerTicks > 20)
			throw new IllegalArgumentException("floating_presentation_bounds");
		// Masking runs after the checks and drops alpha, so 0xFFAA0000 becomes 0xAA0000.
		topColor &= 0xFFFFFF; bottomColor &= 0xFFFFFF; outlineColor &= 0xFFFFFF;
	}

	public static FloatingTextPresentation combat(String preset, int color) {
		// light and none give tier 0, heavy gives 1, and critical and break give 2. For heavy, the
		// tilt is 4 degrees, spread 0.30, sparks 4 and sparkScale 0.87. The top colour is the base
		// colour blended 72 percent toward white.
		int tier = switch (preset.toLowerCase(Locale.ROOT)) {
			case "light", "none" -> 0; case "heavy" -> 1; case "critical", "break" -> 2;
			default -> throw new IllegalArgumentException("impact_preset");
		};
		return new FloatingTextPresentation(true, true, blend(color, 0xFFFFFF, 0.72F),
			color, 0x181622, 2 + tier * 2, 0.24F + tier * 0.06F, 3, 7, 2 + tier * 2,
			0.75F + tier * 0.12F, 7);
	}

	public static FloatingTextPresentation parse(String json, FloatingTextPresentation base) {
		// Null or blank input returns base unchanged, and keys absent from the object keep the
		// base values.
		if (json == null || json.isBlank()) return base;
		if (json.length() > 4096) throw new IllegalArgumentException("floating_presentation_size");
		// Any runtime failure, including malformed JSON, wrong value types and the constructor's
		// bound checks, is rethrown as floating_presentation_json with the cause attached.
		try {
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			return new FloatingTextPresentation(bool(o,"combatMotion",base.combatMotion),
				bool(o,"gradient",base.gradient),color(o,"topColor",base.topColor),
				color(o,"bottomColor",base.bottomColor),color(o,"outlineColor",base.outlineColor),
				number(o,"tiltDegrees",base.tiltDegrees),number(o,"spread",base.spread),
				integer(o,"followTicks",base.followTicks),integer(o,"fadeTicks",base.fadeTicks),
				integer(o,"sparkCount",base.sparkCount),number(o,"sparkScale",base.sparkScale),
				integer(o,"lingerTicks",base.lingerTicks));
		} catch (RuntimeException invalid) { throw new IllegalArgumentException("floating_presentation_json", invalid); }
	}

	private static boolean bool(JsonObject o,String k,boolean d){return o.has(k)?o.get(k).getAsBoolean():d;}
	private static float number(JsonObject o,String k,float d){return o.has(k)?o.get(k).getAsFloat():d;}
	/**
	 * intValueExact rejects fractions and values outside int, so 2.5 throws.
	 */
	private static int integer(JsonObject o,String k,int d){return o.has(k)?o.get(k).getAsBigDecimal().intValueExact():d;}
	/**
	 * A string starting with # must be exactly seven characters of hex, as in "#FF8800"; any other
	 * value is read as an exact integer.
	 */
	private static int color(JsonObject o,String k,int d){if(!o.has(k))return d;String s=o.get(k).getAsString();if(s.startsWith("#")){if(s.length()!=7)throw new IllegalArgumentException("rgb");return Integer.parseInt(s.substring(1),16);}return o.get(k).getAsBigDecimal().intValueExact();}
	/**
	 * Interpolates blue, green and red separately, with t clamped to 0..1, and drops alpha.
	 * Blending 0x000000 toward 0xFFFFFF at 0.72 gives round(183.6) = 184 per channel, which is
	 * 0xB8B8B8.
	 */
	public static int blend(int from,int to,float t){t=Math.max(0,Math.min(1,t));int result=0;for(int shift=0;shift<=16;shift+=8){int a=from>>shift&255,b=to>>shift&255;result|=Math.round(a*(1-t)+b*t)<<shift;}return result;}
}
