/*
 * Reads the optional passStyle block of a portal payload into a record, passing a built-in
 * texture, level or sound as the default for every field. When the block is missing, an empty
 * object is read in its place.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonObject;

/** Pass artwork, claim-state icons, effect levels and sounds, with built-in defaults. */
public record PassStyle(String arcs, String emblem, String lockedIcon, String availableIcon, String claimedIcon,
                         double effects, double motion, String claimSound, String unlockSound) {
    public static PassStyle parse(JsonObject p, String kind) {
        JsonObject j = p.has("passStyle") ? p.getAsJsonObject("passStyle") : new JsonObject();
        String prefix = "championscore:textures/gui/portals/";
        return new PassStyle(
                GachaPresentation.resource(j, "arcs", prefix + (kind.equals("pass_event")
                        ? "pass_domain_arcs.png" : "pass_ki_arcs.png")),
                GachaPresentation.resource(j, "emblem", prefix + "dmz_active_pass.png"),
                GachaPresentation.resource(j, "lockedIcon", prefix + "dmz_pass.png"),
                GachaPresentation.resource(j, "availableIcon", prefix + "dmz_pass.png"),
                GachaPresentation.resource(j, "claimedIcon", prefix + "dmz_pass_checked.png"),
                GachaPresentation.number(j, "effects", 1.0, 0.0, 1.5),
                GachaPresentation.number(j, "motion", 1.0, 0.0, 1.5),
                GachaPresentation.resource(j, "claimSound", "minecraft:entity.player.levelup"),
                GachaPresentation.resource(j, "unlockSound", "minecraft:block.amethyst_block.chime"));
    }
}
