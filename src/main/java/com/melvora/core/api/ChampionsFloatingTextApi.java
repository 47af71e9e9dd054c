/*
 * Places, edits and removes floating text through FloatingTextService, and forwards combat
 * feedback to CombatFloatingTextService. Each text is stored under a scope string: "g" for the
 * shared scope, privateScope of a player resolved by name, or instanceScope of an instance id.
 * Within that scope it is addressed by id. Show methods build a FloatingText with FloatingText.at
 * and chained with-calls, then pass it to show or hit. Update methods give
 * FloatingTextService.update a function from the stored text to its replacement. Most methods run
 * inside safe, so malformed UUIDs, unknown style names and nulls come back as false.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.FloatingText;
import com.melvora.core.api.model.FloatingTextImpactOptions;
import com.melvora.core.api.model.FloatingTextPresentation;
import com.melvora.core.server.visual.CombatFloatingTextService;
import com.melvora.core.server.visual.FloatingTextService;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.LivingEntity;

public final class ChampionsFloatingTextApi {
  private ChampionsFloatingTextApi() {}

  /**
   * Returns the combat service's own result; this call is not wrapped in safe.
   */
  public static boolean configureCombatFeedback(String policyJson) {
    return CombatFloatingTextService.configure(policyJson);
  }

  public static void disableCombatFeedback() {
    CombatFloatingTextService.disable();
  }

  /** Records the committed hit in the combat ledger and shows its floating text. */
  public static boolean reportCommittedDamage(
      LivingEntity attacker, LivingEntity target, String weaponText, String hitId) {
    // The ledger entry is written first and regardless of the text outcome, so a hit is recorded
    // even when no text is shown; if the ledger call throws, the text is never shown.
    ChampionsCombatLedgerApi.committed(attacker, target, weaponText, hitId);
    return CombatFloatingTextService.committed(attacker, target, weaponText, hitId);
  }

  /**
   * Same ledger step as reportCommittedDamage, but the text goes through the combat service's
   * committedPrivado path.
   */
  public static boolean reportCommittedDamagePrivado(
      LivingEntity attacker, LivingEntity target, String weaponText, String hitId) {
    ChampionsCombatLedgerApi.committed(attacker, target, weaponText, hitId);
    return CombatFloatingTextService.committedPrivado(attacker, target, weaponText, hitId);
  }

  public static boolean showLocalizedByName(
      String playerName,
      String id,
      String englishText,
      String portugueseText,
      String frenchText,
      String dimensionId,
      double x,
      double y,
      double z,
      int color,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // englishText serves as the base text given to at, and withLocalizedTexts then attaches all
    // three languages; the double scale is narrowed to float.
    return safe(
        () ->
            show(
                scope(playerName),
                FloatingText.at(
                        id,
                        englishText,
                        dimensionId,
                        x,
                        y,
                        z,
                        color,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        occlude)
                    .withLocalizedTexts(englishText, portugueseText, frenchText)));
  }

  public static boolean showLocalizedOnEntityByName(
      String playerName,
      String id,
      String entityUuid,
      String englishText,
      String portugueseText,
      String frenchText,
      int color,
      double scale,
      int durationTicks,
      boolean ignoreObstacles) {
    // The position is fixed at the overworld origin, occlude is always false, and the text is
    // bound to entityUuid; a malformed UUID makes fromString throw, which safe turns into false.
    return safe(
        () ->
            show(
                scope(playerName),
                FloatingText.at(
                        id,
                        englishText,
                        "minecraft:overworld",
                        0,
                        0,
                        0,
                        color,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        false)
                    .withLocalizedTexts(englishText, portugueseText, frenchText)
                    .withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean showLocalizedGlobal(
      String id,
      String englishText,
      String portugueseText,
      String frenchText,
      String dimensionId,
      double x,
      double y,
      double z,
      int color,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // Same construction as showLocalizedByName, but stored under the "g" scope instead of a
    // player's private scope.
    return safe(
        () ->
            show(
                "g",
                FloatingText.at(
                        id,
                        englishText,
                        dimensionId,
                        x,
                        y,
                        z,
                        color,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        occlude)
                    .withLocalizedTexts(englishText, portugueseText, frenchText)));
  }

  public static boolean showLocalizedOnEntityGlobal(
      String id,
      String entityUuid,
      String englishText,
      String portugueseText,
      String frenchText,
      int color,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // Unlike the by-name entity variant, occlude comes from the caller here.
    return safe(
        () ->
            show(
                "g",
                FloatingText.at(
                        id,
                        englishText,
                        "minecraft:overworld",
                        0,
                        0,
                        0,
                        color,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        occlude)
                    .withLocalizedTexts(englishText, portugueseText, frenchText)
                    .withEntity(UUID.fromString(entityUuid))));
  }

  /** Runs the call, treating malformed input as failure. */
  private static boolean safe(java.util.function.BooleanSupplier call) {
    // The supplier defers all work until inside the try, so exceptions from scope resolution,
    // FloatingText.at, UUID parsing or the service are caught; exception types other than these
    // two still propagate.
    try {
      return call.getAsBoolean();
    } catch (IllegalArgumentException | NullPointerException ignored) {
      return false;
    }
  }

  private static String scope(String playerName) {
    // Resolves the player by name and derives the private scope key; any exception here becomes
    // false only when the caller runs inside safe.
    return FloatingTextService.privateScope(FloatingTextService.player(playerName));
  }

  public static boolean show(String scope, FloatingText floatingText) {
    // The two trailing flags separate three paths: show passes (false, false), hit passes (true,
    // false) and showPersistentGlobal passes (false, true).
    return FloatingTextService.show(scope, floatingText, false, false);
  }

  public static boolean hit(String scope, FloatingText floatingText) {
    // Every hit method attaches impact options with withImpact before reaching this call.
    return FloatingTextService.show(scope, floatingText, true, false);
  }

  public static void registerAudience(FloatingTextAudienceProvider provider) {
    FloatingTextService.registerAudience(provider);
  }

  public static boolean showByName(
      String playerName,
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z) {
    // Fills in rgb -1, scale 1.0, durationTicks 0 and false for both obstacle flags.
    return showByName(playerName, id, text, dimensionId, x, y, z, -1, 1.0D, 0, false, false);
  }

  public static boolean showByName(
      String playerName,
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // A single private text at an absolute position, with every style value supplied by the
    // caller.
    return safe(
        () ->
            show(
                scope(playerName),
                FloatingText.at(
                    id, text, dimensionId, x, y, z, rgb, (float) scale, durationTicks, ignoreObstacles, occlude)));
  }

  public static boolean showGlobal(
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // Same as showByName, but stored under the "g" scope.
    return safe(
        () ->
            show(
                "g",
                FloatingText.at(
                    id, text, dimensionId, x, y, z, rgb, (float) scale, durationTicks, ignoreObstacles, occlude)));
  }

  public static boolean showPersistentGlobal(
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      boolean ignoreObstacles) {
    // Calls the service directly rather than show so that it can set the fourth flag;
    // durationTicks is fixed at 0 and occlude at false.
    return safe(
        () ->
            FloatingTextService.show(
                "g",
                FloatingText.at(
                    id, text, dimensionId, x, y, z, rgb, (float) scale, 0, ignoreObstacles, false),
                false,
                true));
  }

  public static boolean showInstance(
      String instanceId,
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // instanceScope is evaluated inside the supplier, so errors while deriving the scope also
    // become false.
    return safe(
        () ->
            show(FloatingTextService.instanceScope(instanceId),
                FloatingText.at(id, text, dimensionId, x, y, z, rgb, (float) scale, durationTicks, ignoreObstacles, occlude)));
  }

  public static boolean hitByName(
      String playerName,
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      int durationTicks,
      String preset) {
    // The duration test short-circuits: with durationTicks 0 or below, the method returns false
    // without resolving the player or building a text. ignoreObstacles is fixed at false, occlude
    // at true, and the named preset supplies the impact options.
    return safe(
        () ->
            durationTicks > 0
                && hit(
                    scope(playerName),
                    FloatingText.at(id, text, dimensionId, x, y, z, rgb, (float) scale, durationTicks, false, true)
                        .withImpact(FloatingTextImpactOptions.preset(preset))));
  }

  public static boolean hitGlobal(
      String id,
      String text,
      String dimensionId,
      double x,
      double y,
      double z,
      int rgb,
      double scale,
      int durationTicks,
      String preset) {
    // Same positive-duration rule and fixed flags as hitByName, but under the "g" scope.
    return safe(
        () ->
            durationTicks > 0
                && hit(
                    "g",
                    FloatingText.at(id, text, dimensionId, x, y, z, rgb, (float) scale, durationTicks, false, true)
                        .withImpact(FloatingTextImpactOptions.preset(preset))));
  }

  /** Attaches a private floating text to an entity. */
  public static boolean showOnEntityByName(String playerName, String id, String entityUuid,
      String text) {
    // Fills in rgb -1, scale 1.0, durationTicks 0 and ignoreObstacles false.
    return showOnEntityByName(playerName, id, entityUuid, text, -1, 1.0D, 0, false);
  }

  public static boolean showOnEntityByName(String playerName, String id, String entityUuid,
      String text, int rgb, double scale, int durationTicks, boolean ignoreObstacles) {
    // Like the localized entity variant, the position is the overworld origin, occlude is false,
    // and the entity binding comes from entityUuid.
    return safe(
        () ->
            show(
                scope(playerName),
                FloatingText.at(
                        id,
                        text,
                        "minecraft:overworld",
                        0,
                        0,
                        0,
                        rgb,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        false)
                    .withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean hitOnEntityByName(
      String playerName,
      String id,
      String entityUuid,
      String text,
      int rgb,
      double scale,
      int durationTicks,
      String preset,
      boolean ignoreObstacles) {
    // Requires a positive duration like the other hit methods; occlude is fixed at true,
    // ignoreObstacles comes from the caller, and the preset impact is applied after the entity is
    // bound.
    return safe(
        () ->
            durationTicks > 0
                && hit(
                    scope(playerName),
                    FloatingText.at(
                            id,
                            text,
                            "minecraft:overworld",
                            0,
                            0,
                            0,
                            rgb,
                            (float) scale,
                            durationTicks,
                            ignoreObstacles,
                            true)
                        .withEntity(UUID.fromString(entityUuid))
                        .withImpact(FloatingTextImpactOptions.preset(preset))));
  }

  public static boolean hitCombatOnEntityByName(
      String playerName,
      String id,
      String entityUuid,
      String text,
      int rgb,
      double scale,
      int durationTicks,
      String impactPreset,
      boolean ignoreObstacles) {
    // Forwards every argument unchanged and adds an empty presentationJson.
    return hitCombatStyledOnEntityByName(
        playerName,
        id,
        entityUuid,
        text,
        rgb,
        scale,
        durationTicks,
        impactPreset,
        ignoreObstacles,
        "");
  }

  public static boolean hitCombatStyledOnEntityByName(
      String playerName,
      String id,
      String entityUuid,
      String text,
      int rgb,
      double scale,
      int durationTicks,
      String impactPreset,
      boolean ignoreObstacles,
      String presentationJson) {
    // Builds the same entity-bound hit as hitOnEntityByName, then forces the OUTLINE text style.
    // FloatingTextPresentation.combat(impactPreset, rgb) is passed as the second argument to
    // parse, so the preset and colour feed both the impact and the presentation. Example:
    // durationTicks 0 returns false before any parsing happens.
    return safe(
        () ->
            durationTicks > 0
                && hit(
                    scope(playerName),
                    FloatingText.at(
                            id,
                            text,
                            "minecraft:overworld",
                            0,
                            0,
                            0,
                            rgb,
                            (float) scale,
                            durationTicks,
                            ignoreObstacles,
                            true)
                        .withEntity(UUID.fromString(entityUuid))
                        .withTextStyle(FloatingText.TextStyle.OUTLINE)
                        .withImpact(FloatingTextImpactOptions.preset(impactPreset))
                        .withPresentation(FloatingTextPresentation.parse(
                            presentationJson,
                            FloatingTextPresentation.combat(impactPreset, rgb)))));
  }

  public static boolean setPresentationByName(
      String playerName, String id, String presentationJson) {
    // The stored text's current presentation is the second argument to parse, so the JSON is read
    // against what the text already has rather than against the combat default.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName),
            id,
            old -> old.withPresentation(FloatingTextPresentation.parse(presentationJson, old.presentation()))));
  }

  public static boolean setPresentationGlobal(String id, String presentationJson) {
    // Same presentation update as the by-name form, applied to the "g" scope.
    return safe(
        () -> FloatingTextService.update(
            "g",
            id,
            old -> old.withPresentation(FloatingTextPresentation.parse(presentationJson, old.presentation()))));
  }

  public static boolean setPresentationInstance(String instanceId, String id, String presentationJson) {
    // Same presentation update, applied to the instance scope.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId),
            id,
            old -> old.withPresentation(FloatingTextPresentation.parse(presentationJson, old.presentation()))));
  }

  public static boolean showOnEntityGlobal(
      String id,
      String entityUuid,
      String text,
      int rgb,
      double scale,
      int durationTicks,
      boolean ignoreObstacles,
      boolean occlude) {
    // A global entity-bound text; unlike showOnEntityByName, occlude comes from the caller.
    return safe(
        () ->
            show(
                "g",
                FloatingText.at(
                        id,
                        text,
                        "minecraft:overworld",
                        0,
                        0,
                        0,
                        rgb,
                        (float) scale,
                        durationTicks,
                        ignoreObstacles,
                        occlude)
                    .withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean hitOnEntityGlobal(
      String id,
      String entityUuid,
      String text,
      int rgb,
      double scale,
      int durationTicks,
      String preset,
      boolean ignoreObstacles) {
    // The global counterpart of hitOnEntityByName, with the same positive-duration rule and
    // occlude fixed at true.
    return safe(
        () ->
            durationTicks > 0
                && hit(
                    "g",
                    FloatingText.at(
                            id,
                            text,
                            "minecraft:overworld",
                            0,
                            0,
                            0,
                            rgb,
                            (float) scale,
                            durationTicks,
                            ignoreObstacles,
                            true)
                        .withEntity(UUID.fromString(entityUuid))
                        .withImpact(FloatingTextImpactOptions.preset(preset))));
  }

  public static boolean updateByName(String playerName, String id, String text) {
    // Only the text changes; the result is whatever update reports, or false if an exception is
    // caught.
    return safe(() -> FloatingTextService.update(scope(playerName), id, old -> old.withText(text)));
  }

  public static boolean updateLocalizedByName(
      String playerName, String id, String englishText, String portugueseText, String frenchText) {
    // Replaces all three localized strings together; there is no single-language update.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName),
            id,
            old -> old.withLocalizedTexts(englishText, portugueseText, frenchText)));
  }

  public static boolean updatePositionByName(
      String playerName, String id, String dimensionId, double x, double y, double z) {
    // Moves the text to an absolute position in dimensionId.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName), id, old -> old.withPosition(dimensionId, x, y, z)));
  }

  public static boolean updateEntityByName(String playerName, String id, String entityUuid) {
    // Rebinds the text to another entity; a malformed UUID gives false and leaves the stored text
    // unchanged, because the function throws before returning a replacement.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName), id, old -> old.withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean updateStyleByName(
      String playerName, String id, int rgb, double scale, boolean ignoreObstacles, boolean occlude) {
    // Colour, scale and both obstacle flags are replaced together, with scale narrowed to float.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName),
            id,
            old -> old.withStyle(rgb, (float) scale, ignoreObstacles, occlude)));
  }

  public static boolean setTextStyleByName(String playerName, String id, String textStyle) {
    // The name is upper-cased with Locale.ROOT before valueOf, so "outline" selects OUTLINE under
    // any default locale. An unknown name makes valueOf throw IllegalArgumentException, and a null
    // name throws NullPointerException; both come back as false.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName),
            id,
            old -> old.withTextStyle(
                FloatingText.TextStyle.valueOf(textStyle.toUpperCase(java.util.Locale.ROOT)))));
  }

  public static boolean setImpactByName(
      String playerName,
      String id,
      double arcX,
      double arcY,
      double arcZ,
      double popScale,
      int flashTicks,
      boolean ghost,
      boolean decal,
      int holdTicks,
      double screenFlash,
      double vignette,
      double shake,
      double fovKick) {
    // Builds the impact options field by field in constructor order, narrowing each double to
    // float; unlike the hit methods, no preset is involved.
    return safe(
        () -> FloatingTextService.update(
            scope(playerName),
            id,
            old -> old.withImpact(new FloatingTextImpactOptions(
                (float) arcX,
                (float) arcY,
                (float) arcZ,
                (float) popScale,
                flashTicks,
                ghost,
                decal,
                holdTicks,
                (float) screenFlash,
                (float) vignette,
                (float) shake,
                (float) fovKick))));
  }

  public static boolean existsByName(String playerName, String id) {
    // Not wrapped in safe, so an exception while resolving the player scope reaches the caller
    // instead of becoming false.
    return FloatingTextService.get(scope(playerName), id) != null;
  }

  public static boolean removeByName(String playerName, String id) {
    // Also outside safe; the boolean comes straight from the service.
    return FloatingTextService.remove(scope(playerName), id);
  }

  public static void clearByName(String playerName) {
    // Clears the player's private scope through the service, outside safe.
    FloatingTextService.clear(scope(playerName));
  }

  public static boolean updateGlobal(String id, String text) {
    // The "g"-scope counterpart of updateByName.
    return safe(() -> FloatingTextService.update("g", id, old -> old.withText(text)));
  }

  public static boolean updateLocalizedGlobal(
      String id, String englishText, String portugueseText, String frenchText) {
    // Replaces all three localized strings of a text in the "g" scope.
    return safe(
        () -> FloatingTextService.update(
            "g",
            id,
            old -> old.withLocalizedTexts(englishText, portugueseText, frenchText)));
  }

  public static boolean updatePositionGlobal(
      String id, String dimensionId, double x, double y, double z) {
    // Moves a text in the "g" scope to an absolute position in dimensionId.
    return safe(
        () -> FloatingTextService.update(
            "g", id, old -> old.withPosition(dimensionId, x, y, z)));
  }

  public static boolean updateEntityGlobal(String id, String entityUuid) {
    // Rebinds a text in the "g" scope to another entity; a malformed UUID gives false.
    return safe(
        () -> FloatingTextService.update(
            "g", id, old -> old.withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean updateStyleGlobal(
      String id, int rgb, double scale, boolean ignoreObstacles, boolean occlude) {
    // Replaces the style of a text in the "g" scope, with scale narrowed to float.
    return safe(
        () -> FloatingTextService.update(
            "g", id, old -> old.withStyle(rgb, (float) scale, ignoreObstacles, occlude)));
  }

  public static boolean setTextStyleGlobal(String id, String textStyle) {
    // Uses the same case-insensitive name lookup as setTextStyleByName, applied to the "g" scope.
    return safe(
        () -> FloatingTextService.update(
            "g",
            id,
            old -> old.withTextStyle(
                FloatingText.TextStyle.valueOf(textStyle.toUpperCase(java.util.Locale.ROOT)))));
  }

  public static boolean setImpactGlobal(
      String id,
      double arcX,
      double arcY,
      double arcZ,
      double popScale,
      int flashTicks,
      boolean ghost,
      boolean decal,
      int holdTicks,
      double screenFlash,
      double vignette,
      double shake,
      double fovKick) {
    // Uses the same field-by-field impact construction as setImpactByName, applied to the "g"
    // scope.
    return safe(
        () -> FloatingTextService.update(
            "g",
            id,
            old -> old.withImpact(new FloatingTextImpactOptions(
                (float) arcX,
                (float) arcY,
                (float) arcZ,
                (float) popScale,
                flashTicks,
                ghost,
                decal,
                holdTicks,
                (float) screenFlash,
                (float) vignette,
                (float) shake,
                (float) fovKick))));
  }

  public static boolean existsGlobal(String id) {
    // Outside safe; true only when the service holds a text under this id in the "g" scope.
    return FloatingTextService.get("g", id) != null;
  }

  public static boolean removeGlobal(String id) {
    // Removes by id from the "g" scope without the safe wrapper.
    return FloatingTextService.remove("g", id);
  }

  public static void clearGlobal() {
    // Clears the "g" scope through the service.
    FloatingTextService.clear("g");
  }

  public static boolean updateInstance(String instanceId, String id, String text) {
    // The instance scope is derived inside the supplier, so a failure there yields false.
    return safe(
        () -> FloatingTextService.update(FloatingTextService.instanceScope(instanceId), id, old -> old.withText(text)));
  }

  public static boolean updateLocalizedInstance(
      String instanceId, String id, String englishText, String portugueseText, String frenchText) {
    // Replaces all three localized strings of a text in the instance scope.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId),
            id,
            old -> old.withLocalizedTexts(englishText, portugueseText, frenchText)));
  }

  public static boolean updatePositionInstance(
      String instanceId, String id, String dimensionId, double x, double y, double z) {
    // Moves a text in the instance scope to an absolute position in dimensionId.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId), id, old -> old.withPosition(dimensionId, x, y, z)));
  }

  public static boolean updateEntityInstance(String instanceId, String id, String entityUuid) {
    // Rebinds a text in the instance scope to another entity; a malformed UUID gives false.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId), id, old -> old.withEntity(UUID.fromString(entityUuid))));
  }

  public static boolean updateStyleInstance(
      String instanceId, String id, int rgb, double scale, boolean ignoreObstacles, boolean occlude) {
    // Replaces the style of a text in the instance scope, with scale narrowed to float.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId), id, old -> old.withStyle(rgb, (float) scale, ignoreObstacles, occlude)));
  }

  public static boolean setTextStyleInstance(String instanceId, String id, String textStyle) {
    // Uses the same case-insensitive name lookup, applied to the instance scope.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId),
            id,
            old -> old.withTextStyle(
                FloatingText.TextStyle.valueOf(textStyle.toUpperCase(java.util.Locale.ROOT)))));
  }

  public static boolean setImpactInstance(
      String instanceId,
      String id,
      double arcX,
      double arcY,
      double arcZ,
      double popScale,
      int flashTicks,
      boolean ghost,
      boolean decal,
      int holdTicks,
      double screenFlash,
      double vignette,
      double shake,
      double fovKick) {
    // Uses the same field-by-field impact construction, applied to the instance scope.
    return safe(
        () -> FloatingTextService.update(
            FloatingTextService.instanceScope(instanceId),
            id,
            old -> old.withImpact(new FloatingTextImpactOptions(
                (float) arcX,
                (float) arcY,
                (float) arcZ,
                (float) popScale,
                flashTicks,
                ghost,
                decal,
                holdTicks,
                (float) screenFlash,
                (float) vignette,
                (float) shake,
                (float) fovKick))));
  }

  public static boolean existsInstance(String instanceId, String id) {
    // Outside safe, so an exception while deriving the instance scope propagates.
    return FloatingTextService.get(FloatingTextService.instanceScope(instanceId), id) != null;
  }

  public static boolean removeInstance(String instanceId, String id) {
    // Removes by id from the instance scope without the safe wrapper.
    return FloatingTextService.remove(FloatingTextService.instanceScope(instanceId), id);
  }

  public static void clearInstance(String instanceId) {
    // Clears the instance scope; any error while deriving the scope reaches the caller.
    FloatingTextService.clear(FloatingTextService.instanceScope(instanceId));
  }
}
