/*
 * Bounds-checks impact parameters and offers NONE plus four named presets.
 */
package com.melvora.core.api.model;

import java.util.Locale;

/** Optional display-only motion and temporary appearance for one floating text impact. */
public record FloatingTextImpactOptions(float arcX, float rise, float arcZ, float popScale,
                                         int flashTicks, boolean echo, boolean burst3d,
                                         int visualHoldTicks, float screenFlash,
                                         float vignette, float cameraShake,
                                         float fovKick) {
	/**
	 * Neutral options: no motion, popScale 1 and every effect off.
	 */
	public static final FloatingTextImpactOptions NONE = new FloatingTextImpactOptions(0,0,0,1,0,false,false,0,0,0,0,0);

	public FloatingTextImpactOptions {
		// Each float must be finite and inside its range, for example popScale 0.1 to 4 and
		// cameraShake 0 to 2.
		bounded(arcX, -8F, 8F); bounded(rise, -8F, 8F); bounded(arcZ, -8F, 8F);
		bounded(popScale, 0.1F, 4.0F); bounded(screenFlash, 0F, 1F);
		bounded(vignette, 0F, 1F); bounded(cameraShake, 0F, 2F); bounded(fovKick, -10F, 10F);
		// flashTicks may be 0 to 20 and visualHoldTicks 0 to 6.
		if (flashTicks < 0 || flashTicks > 20 || visualHoldTicks < 0 || visualHoldTicks > 6)
			throw new IllegalArgumentException("impact_ticks");
	}

	private static void bounded(float value, float min, float max) {
		if (!Float.isFinite(value) || value < min || value > max)
			throw new IllegalArgumentException("impact_bounds");
	}

	public static FloatingTextImpactOptions preset(String name) {
		// Names match case-insensitively through Locale.ROOT, so "HEAVY" works; a null name throws
		// NullPointerException and an unknown one throws impact_preset. From light to break, arcX,
		// pop scale, flash ticks and hold ticks increase, rise peaks at critical, and arcZ and the
		// screen effects stay 0.
		return switch (name.toLowerCase(Locale.ROOT)) {
			case "none" -> NONE;
			case "light" -> new FloatingTextImpactOptions(0.20F, 0.80F, 0F, 1.15F, 1, false, false, 0, 0F, 0F, 0F, 0F);
			case "heavy" -> new FloatingTextImpactOptions(0.35F, 1.10F, 0F, 1.45F, 2, true, true, 1, 0F, 0F, 0F, 0F);
			case "critical" -> new FloatingTextImpactOptions(0.40F, 1.30F, 0F, 1.70F, 3, true, true, 2, 0F, 0F, 0F, 0F);
			case "break" -> new FloatingTextImpactOptions(0.50F, 1.20F, 0F, 1.90F, 4, true, true, 3, 0F, 0F, 0F, 0F);
			default -> throw new IllegalArgumentException("impact_preset");
		};
	}
}
