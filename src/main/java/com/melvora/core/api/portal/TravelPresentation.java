/*
 * Parses one travel event from JSON text. Oversized, unidentified or incomplete events are
 * rejected with IllegalArgumentException before the record is built. Optional fields use the
 * defaults and ranges passed to the GachaPresentation readers.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/** Immutable, size-bounded travel lifecycle accepted by the client. */
public record TravelPresentation(
		String eventId,
		String phase,
		String session,
		String title,
		String message,
		String dimension,
		double x,
		double y,
		double z,
		int color,
		double volume,
		double fov,
		boolean muted,
		boolean reducedMotion,
		String departureSound,
		String arrivalSound,
		PresentationMedia media) {
	public static TravelPresentation parse(String json) {
		// The limit counts UTF-8 bytes, not characters, and null text gets the same error.
		if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 8192) {
			throw new IllegalArgumentException("Travel presentation exceeds 8 KiB");
		}
		// Gson throws if the text is malformed or if its root is not an object.
		var p = JsonParser.parseString(json).getAsJsonObject();
		var id = GachaPresentation.text(p, "eventId", "", 128);
		var phase = GachaPresentation.text(p, "phase", "", 12);
		var session = GachaPresentation.text(p, "session", "", 128);
		if (id.isBlank() || !Set.of("begin", "arrive", "cancel").contains(phase)) {
			throw new IllegalArgumentException("Travel event/phase required");
		}
		// The result is discarded; the call only checks the format, and a non-empty session that
		// is not a UUID makes it throw IllegalArgumentException.
		if (!session.isEmpty()) UUID.fromString(session);
		var dimension = GachaPresentation.resource(p, "dimension", "");
		// Arrival only checks that the x, y and z keys exist; their values are then read with the
		// passed ranges, defaulting to 0.
		if (phase.equals("arrive") && (dimension.isEmpty()
				|| !p.has("x") || !p.has("y") || !p.has("z"))) {
			throw new IllegalArgumentException("Arrival requires authoritative destination");
		}
		// fov passes 8 as both its default and its maximum.
		return new TravelPresentation(id, phase, session,
				GachaPresentation.text(p, "title", "VIAGEM INTERPLANETÁRIA", 100),
				GachaPresentation.text(p, "message", "Viagem interrompida", 240), dimension,
				GachaPresentation.number(p, "x", 0, -30_000_000, 30_000_000),
				GachaPresentation.number(p, "y", 0, -2_048, 2_048),
				GachaPresentation.number(p, "z", 0, -30_000_000, 30_000_000),
				GachaPresentation.color(p, "color", "#66E2DC"),
				GachaPresentation.number(p, "volume", .4, 0, 1),
				GachaPresentation.number(p, "fov", 8, 0, 8),
				GachaPresentation.bool(p, "muted", false),
				GachaPresentation.bool(p, "reducedMotion", false),
				GachaPresentation.resource(p, "departureSound", "dragonminez:tp"),
				GachaPresentation.resource(p, "arrivalSound", "dragonminez:tp_short"),
				PresentationMedia.parse(p));
	}
}
