/*
 * Describes a text label shown in the world, either at coordinates in a dimension or attached to
 * an entity. It carries fallback and per-language texts, colour, scale, lifetime, style, impact
 * motion and presentation. The canonical constructor checks every bound and fills defaults, and
 * each with method builds a fresh instance through it, so a changed copy is validated the same
 * way. A bad value throws IllegalArgumentException, and a missing style or impact throws
 * NullPointerException.
 */
package com.melvora.core.api.model;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record FloatingText(String id,
                           String text,
                           String enUs,
                           String ptBr,
                           String frFr,
                           String dimension,
                           UUID entity,
                           double x,
                           double y,
                           double z,
                           int color,
                           float scale,
                           int durationTicks,
                           boolean throughWalls,
                           boolean shrink,
                           TextStyle style,
                           FloatingTextImpactOptions impact,
                           FloatingTextPresentation presentation) {
	public enum TextStyle {
		NONE,
		NATIVE_SHADOW,
		OUTLINE
	}

	/**
	 * Shorter signature without a presentation, which falls back to
	 * FloatingTextPresentation.DEFAULT.
	 */
	public FloatingText(String id, String text, String enUs, String ptBr, String frFr,
			String dimension, UUID entity, double x, double y, double z, int color,
			float scale, int durationTicks, boolean throughWalls, boolean shrink,
			TextStyle style, FloatingTextImpactOptions impact) {
		this(id, text, enUs, ptBr, frFr, dimension, entity, x, y, z, color, scale,
				durationTicks, throughWalls, shrink, style, impact,
				FloatingTextPresentation.DEFAULT);
	}

	public FloatingText {
		// The id has the form namespace:path, such as "melvora:hit/1". The namespace is 1 to 32
		// lowercase letters, digits, underscores, dots or hyphens and starts with a letter or
		// digit. The path is 1 to 64 characters and also allows slashes.
		if (id == null || id.length() > 96
				|| !id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}"))
			throw new IllegalArgumentException("floating_id");
		checkText(text);
		checkText(enUs);
		checkText(ptBr);
		checkText(frFr);
		// When entity is set, the dimension only has to be non-null and at most 128 characters, so
		// withEntity can pass ""; without an entity, m_135820_ must accept it. Coordinates must be
		// finite and within 30 million, scale must be 0.1 to 8, and duration 0 to 72,000 ticks.
		if (dimension == null || dimension.length() > 128
				|| entity == null && ResourceLocation.m_135820_(dimension) == null
				|| !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| Math.abs(x) > 3.0E7 || Math.abs(y) > 3.0E7 || Math.abs(z) > 3.0E7
				|| !Float.isFinite(scale) || scale < 0.1F || scale > 8.0F
				|| durationTicks < 0 || durationTicks > 72_000)
			throw new IllegalArgumentException("floating_bounds");
		Objects.requireNonNull(style);
		Objects.requireNonNull(impact);
		if (presentation == null) presentation = FloatingTextPresentation.DEFAULT;
		// A colour with a zero alpha byte is made fully opaque, so 0x00FF0000 becomes 0xFFFF0000;
		// a fully transparent colour cannot be stored.
		if ((color & 0xFF000000) == 0) color |= 0xFF000000;
	}


	private static void checkText(String text) {
		// Empty strings pass; null, more than 256 characters or any NUL character throws.
		if (text == null || text.length() > 256 || text.indexOf(0) >= 0)
			throw new IllegalArgumentException("floating_text");
	}

	public static FloatingText at(String id, String text, String dimension, double x, double y,
			double z, int color, float scale, int ticks, boolean walls, boolean shrink) {
		return new FloatingText(id, text, "", "", "", dimension, null, x, y, z, color, scale,
				ticks, walls, shrink, TextStyle.NONE, FloatingTextImpactOptions.NONE);
	}

	public String localized(String language) {
		// Switching on a null language throws NullPointerException.
		String value = switch (language) {
			case "pt_br" -> ptBr;
			case "fr_fr" -> frFr;
			default -> enUs;
		};
		// A blank chosen text falls back to enUs, then to text: fr_fr with frFr "" and enUs "Hit"
		// returns "Hit".
		return value.isBlank() ? enUs.isBlank() ? text : enUs : value;
	}

	/**
	 * Sets both text and enUs to value and clears ptBr and frFr.
	 */
	public FloatingText withText(String value) { return withLocalizedTexts(value, "", ""); }
	public FloatingText withLocalizedTexts(String en,String pt,String fr) {
		return new FloatingText(id,en,en,pt,fr,dimension,entity,x,y,z,color,scale,
			durationTicks,throughWalls,shrink,style,impact,presentation);
	}
	/**
	 * Clears the entity, so dim must now pass the resource-location check in the constructor.
	 */
	public FloatingText withPosition(String dim, double x, double y, double z) {
		return new FloatingText(id, text, enUs, ptBr, frFr, dim, null, x, y, z, color,
				scale, durationTicks, throughWalls, shrink, style, impact, presentation);
	}
	/**
	 * Detaches the label from coordinates: the dimension becomes "" and the position 0, 0, 0.
	 */
	public FloatingText withEntity(UUID target) {
		return new FloatingText(id, text, enUs, ptBr, frFr, "", Objects.requireNonNull(target),
				0, 0, 0, color, scale, durationTicks, throughWalls, shrink, style, impact, presentation);
	}
	public FloatingText withStyle(int argb, float size, boolean walls, boolean smaller) {
		return new FloatingText(id, text, enUs, ptBr, frFr, dimension, entity, x, y, z, argb,
			size, durationTicks, walls, smaller, style, impact, presentation);
	}
	public FloatingText withEntityAnchor(UUID target, String dim, double x, double y, double z) {
		// Checked here because the constructor skips dimension parsing once an entity is set.
		if (ResourceLocation.m_135820_(dim) == null) throw new IllegalArgumentException("floating_dimension");
		return new FloatingText(id,text,enUs,ptBr,frFr,dim,Objects.requireNonNull(target),
			x,y,z,color,scale,durationTicks,throughWalls,shrink,style,impact,presentation);
	}
	public FloatingText withTextStyle(TextStyle value) {
		return new FloatingText(id, text, enUs, ptBr, frFr, dimension, entity, x, y, z, color, scale, durationTicks,
				throughWalls, shrink, value, impact, presentation);
	}

	public FloatingText withImpact(FloatingTextImpactOptions value) {
		return new FloatingText(id, text, enUs, ptBr, frFr, dimension, entity, x, y, z, color, scale,
				durationTicks, throughWalls, shrink, style, value, presentation);
	}

	public FloatingText withPresentation(FloatingTextPresentation value) {
		return new FloatingText(id,text,enUs,ptBr,frFr,dimension,entity,x,y,z,color,scale,
			durationTicks,throughWalls,shrink,style,impact,value);
	}
}
