/*
 * Normalizes tiers: id lower-cased and limited to 1 to 32 of a-z, 0-9 or underscore, blank icon
 * replaced by a path built from the id, color made opaque, min at least 0, divisions kept within 1
 * to 5.
 */
package com.melvora.core.api.rank;

import java.util.Locale;

public record ClanRankTier(String id, String name, String icon, int color, long min, int divisions) {
    public ClanRankTier {
        id = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_]{1,32}")) throw new IllegalArgumentException("tier id");
        name = name == null ? "" : name.strip();
        icon = icon == null || icon.isBlank() ? "championscore:textures/gui/rank/" + id + ".png" : icon.strip();
        color |= 0xFF000000;
        min = Math.max(0L, min);
        divisions = Math.max(1, Math.min(5, divisions));
    }

    public String translationKey() { return "championscore.rank.tier." + id; }
}
