package com.melvora.core.cosmetics.client;

import java.util.Map;

/** Small presentation policy for the preview height, independent from Minecraft state. */
final class CosmeticsPortraitFit {
    /** Default and minimum preview height. */
    static final float DEFAULT = 2.9F;

    /** Upper bound for the preview height. */
    static final float MAX = 4.6F;

    private CosmeticsPortraitFit() {
    }

    /** Returns the camera size to use for one catalog preview. */
    static float accessoryHeight(Map<String, String> assets) {
        String encoded = assets == null ? null : assets.get("previewHeight");
        // A null map or a missing key gives the default.
        if (encoded == null) return DEFAULT;
        try {
            float value = Float.parseFloat(encoded.trim());
            // The value is clamped to 2.9..4.6: "5" gives 4.6 and "1" gives 2.9. "NaN" and
            // "Infinity" parse, so they are caught by the finite check.
            return Float.isFinite(value) ? Math.max(DEFAULT, Math.min(MAX, value)) : DEFAULT;
        } catch (NumberFormatException ignored) {
            // Malformed data falls back to the default height.
            return DEFAULT;
        }
    }
}
