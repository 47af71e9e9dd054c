/*
 * Builds the theme's opaque colors, backdrop and burst textures, font, and exactly seven rarity
 * tiers, each overridable from JSON. Absent values come from parallel default arrays indexed by
 * tier. GachaPresentation looks up a reward's style by tier index and uses tierFromLabel to turn a
 * rarity label into that index.
 */
package com.melvora.core.api.gacha;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Local gacha appearance with seven ordered rarity tiers. */
public record GachaTheme(int background, int panel, int text, int mutedText, int accent, int secondary, String backdrop,
                         String burst, double backdropOpacity, List<Tier> tiers, String font) {
    /**
     * Default resource ids; parse validates them with the same local-resource check as supplied
     * values.
     */
    public static final String BACKDROP = "championscore:textures/gui/gacha/lookout_pixel.png";
    public static final String BURST = "championscore:textures/gui/gacha/ki_burst_pixel.png";
    public static final String FONT_MINECRAFT = "championscore:minimal_minecraft";
    public static final String FONT_MINIMALISTIC = "championscore:minimalistic";

    /**
     * The style for one rarity tier: hold is in seconds, and color is opaque ARGB.
     */
    public record Tier(String label, int color, String icon, double hold, String sound) {}

    public GachaTheme {
        // Makes the tier list immutable, so GachaPresentation can index it 0..6 safely after
        // parsing.
        tiers = List.copyOf(tiers);
    }

    /**
     * LABELS, COLORS and ICONS are parallel arrays indexed by tier 0..6, and each must keep seven
     * entries to match the loop in parse.
     */
    private static final String[] LABELS = {"COMUM", "INCOMUM", "RARO", "ÉPICO", "LENDÁRIO", "MÍTICO",
            "EXÓTICO"};
    private static final String[] COLORS = {"#BAC4C9", "#79E14F", "#51B5FF", "#D773FF", "#FFB942", "#FF586D",
            "#4FF3E3"};
    private static final String[] ICONS = {"minecraft:textures/item/quartz.png",
            "dragonminez:textures/item/champions/unusual_gem.png",
            "dragonminez:textures/item/champions/rare_gem.png",
            "dragonminez:textures/item/champions/epic_gem.png",
            "dragonminez:textures/item/champions/legendary_gem.png",
            "dragonminez:textures/item/champions/mystic_gem.png",
            "dragonminez:textures/item/champions/cristal_exotico.png"};

    public static GachaTheme parse(JsonObject json) {
        JsonObject p = json == null ? new JsonObject() : json;
        List<Tier> tiers = new ArrayList<>();
        // When tiers is supplied it must list all seven in order; there is no partial override by
        // index.
        if (p.has("tiers") && (!p.get("tiers").isJsonArray() || p.getAsJsonArray("tiers").size() != 7))
            throw new IllegalArgumentException("theme.tiers requires all seven tiers, 0..6");
        for (int i = 0; i < 7; i++) {
            // Each supplied element must be a JSON object, and an absent array gives an empty
            // object per tier, so only defaults apply.
            JsonObject t = p.has("tiers") ? p.getAsJsonArray("tiers").get(i).getAsJsonObject() :
                    new JsonObject();
            tiers.add(new Tier(
                    GachaPresentation.text(t, "label", LABELS[i], 40),
                    GachaPresentation.color(t, "color", COLORS[i]),
                    GachaPresentation.resource(t, "icon", ICONS[i]),
                    GachaPresentation.number(t, "holdSeconds", 0.45 + i * 0.11, 0.20, 2.0),
                    GachaPresentation.resource(t, "sound", "minecraft:block.amethyst_block.chime")));
        }
        return new GachaTheme(
                GachaPresentation.color(p, "background", "#0A111C"),
                GachaPresentation.color(p, "panel", "#101B27"),
                GachaPresentation.color(p, "text", "#E4EDF3"),
                GachaPresentation.color(p, "mutedText", "#8C9DAC"),
                GachaPresentation.color(p, "accent", "#94CFE2"),
                GachaPresentation.color(p, "secondary", "#88D5BC"),
                GachaPresentation.resource(p, "backdrop", BACKDROP),
                GachaPresentation.resource(p, "burst", BURST),
                GachaPresentation.number(p, "backdropOpacity", 0.65, 0, 1),
                tiers,
                font(p));
    }

    private static String font(JsonObject p) {
        String id = GachaPresentation.resource(p, "font", FONT_MINIMALISTIC);
        // An explicit empty string passes the resource check but is refused here, because
        // rendering requires a font. The font is not limited to builtInFonts.
        if (id.isEmpty()) throw new IllegalArgumentException("theme.font must identify a local font");
        return id;
    }

    /** Fontes embutidas. */
    public static List<String> builtInFonts() {
        // Immutable list with the two packaged fonts plus the vanilla default.
        return List.of(FONT_MINECRAFT, FONT_MINIMALISTIC, "minecraft:default");
    }

    /** Maps a Portuguese or English rarity label, accents ignored, to its tier; unknown labels give 0. */
    public static int tierFromLabel(String label) {
        // NFD splits accented letters, and removing the combining marks turns "ÉPICO" into
        // "EPICO", which gives "epico" and tier 3. Surrounding spaces are not trimmed, so " raro"
        // gives 0.
        String n = java.text.Normalizer.normalize(label, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // The ROOT locale keeps lowercasing independent of the server's language, for example the
        // Turkish dotless i.
        return switch (n.toLowerCase(java.util.Locale.ROOT)) {
            case "incomum", "uncommon" -> 1;
            case "raro", "rare" -> 2;
            case "epico", "epic" -> 3;
            case "lendario", "legendary" -> 4;
            case "mitico", "mythic" -> 5;
            case "exotico", "exotic" -> 6;
            default -> 0;
        };
    }
}
