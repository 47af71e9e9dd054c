/*
 * Formats countdown clocks, distances and dimension names for the death interface, and provides an
 * easing curve. Locale.ROOT keeps digits and separators the same whatever the system locale is.
 */
package com.melvora.core.client.death;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;

/** Locale-stable formatting and data-driven names for the resurrection interface. */
final class DeathText {

    private DeathText() {}

    static String clock(long millis) {
        // Rounds up to whole seconds, so 1 ms shows 0:01 and any value of 0 or less shows 0:00.
        // 3_725_000 ms is 3725 s, which prints as 1:02:05.
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    static String distance(double blocks) {
        // 1_500 blocks prints as 1.5 km. Below 1_000 the value is rounded, so 999.6 prints as 1000
        // m.
        return blocks >= 1_000.0
                ? String.format(Locale.ROOT, "%.1f km", blocks / 1_000.0)
                : Math.round(blocks) + " m";
    }

    /**
     * Resolves mod and vanilla dimension translation keys, falling back to a title-cased path.
     */
    static String dimension(String id) {
        if (id == null || id.isBlank()) return "";
        String[] parts = id.split(":", 2);
        // An id without a colon uses the minecraft namespace. The mod-specific key is tried before
        // the plain dimension key.
        String path = parts.length == 2 ? parts[1] : parts[0];
        String namespace = parts.length == 2 ? parts[0] : "minecraft";
        String[] keys = {"championscore.dimension." + namespace + '.' + path,
                "dimension." + namespace + '.' + path};
        for (String key : keys)
            if (I18n.m_118936_(key)) return I18n.m_118938_(key);
        StringBuilder out = new StringBuilder();
        // Without a translation, slashes and underscores become spaces and each word is
        // capitalised, so "deep_caves/lower" becomes "Deep Caves Lower".
        for (String word : path.replace('/', ' ').replace('_', ' ').split(" ")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // A cubic ease-out curve, so an input of 0.5 maps to 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
