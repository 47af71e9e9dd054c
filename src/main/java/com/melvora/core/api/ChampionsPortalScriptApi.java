/*
 * Exposes portal, artifact-inventory and UI operations to scripts as static methods that take and
 * return strings. Artifact calls resolve an online player through artifactPlayer, carry items as
 * Base64 text of UiItemStackCodec bytes, and delegate to ChampionsArtifactInventoryApi. Portal
 * model JSON is rendered by document before any hand-off to ChampionsUiScriptApi, so register,
 * update, acknowledge, passActivation and reward all send rendered documents rather than raw
 * models. Results come back as enum names or JSON text.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.ui.UiItemStackCodec;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;

public final class ChampionsPortalScriptApi {
    /**
     * Fixed size of the boss reward grid; bossRewardRows and bossRewardItems return these values
     * unchanged.
     */
    public static final int BOSS_REWARD_ROWS = 7;
    public static final int BOSS_REWARD_ITEMS = 8;
    private ChampionsPortalScriptApi() {}
    public static int bossRewardRows() { return BOSS_REWARD_ROWS; }
    public static int bossRewardItems() { return BOSS_REWARD_ITEMS; }
    public static ChampionsInboxScriptApi inbox() { return ChampionsInboxScriptApi.INSTANCE; }
    /** Resolves an online player by UUID string, falling back to a lookup by name. */
    private static ServerPlayer artifactPlayer(String playerRef) {
        // The server-thread check runs before the player list is read.
        ChampionsCoreServer.requireServerThreadStatic();
        PlayerList list = ChampionsCoreServer.get().server().m_6846_();
        ServerPlayer player;
        // Text that UUID.fromString rejects, such as a plain player name, falls back to a name
        // lookup; a valid UUID for an offline player is not retried as a name.
        try { player = list.m_11259_(UUID.fromString(playerRef)); } catch (IllegalArgumentException e) { player = list.m_11255_(playerRef); }
        // Because of this, every artifact entry point throws IllegalArgumentException when the
        // referenced player is not online.
        if (player == null) throw new IllegalArgumentException("Online player required"); return player;
    }
    public static String artifactInventory(String playerRef, String kind, String filter) { return ChampionsArtifactInventoryApi.scan(artifactPlayer(playerRef), kind, filter); }
    public static String artifactInventory(String playerRef) { return ChampionsArtifactInventoryApi.scanArtifacts(artifactPlayer(playerRef)); }
    public static String equipArtifact(String playerRef, String inventoryId, String artifactId) { return ChampionsArtifactInventoryApi.equip(artifactPlayer(playerRef), inventoryId, artifactId); }
    public static String unequipArtifact(String playerRef, String slotId) { return ChampionsArtifactInventoryApi.unequip(artifactPlayer(playerRef), slotId); }
    /**
     * Inverse of the encoding in equippedArtifacts: standard Base64 text becomes codec bytes, then
     * an ItemStack; malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    private static ItemStack artifactItem(String encoded) { return UiItemStackCodec.decode(Base64.getDecoder().decode(encoded)); }
    public static String updateInventoryArtifact(String playerRef, String artifactId, String encodedItem) { return ChampionsArtifactInventoryApi.updateInventoryArtifact(artifactPlayer(playerRef), artifactId, artifactItem(encodedItem)); }
    public static String updateEquippedArtifact(String playerRef, String slotId, String encodedItem, String encodedEquipped) { return ChampionsArtifactInventoryApi.updateEquippedArtifact(artifactPlayer(playerRef), slotId, artifactItem(encodedItem), artifactItem(encodedEquipped)); }
    /**
     * Builds one JSON property per equipped slot key, each value being the Base64 of the encoded
     * stack, so the values can be fed back through artifactItem.
     */
    public static String equippedArtifacts(String playerRef) { JsonObject out = new JsonObject(); ChampionsArtifactInventoryApi.equipped(artifactPlayer(playerRef)).forEach((key, stack) -> out.addProperty(key, Base64.getEncoder().encodeToString(UiItemStackCodec.encode(stack)))); return out.toString(); }
    /**
     * Returns NOT_FOUND both when the core server is not running and when no online player has
     * that name; otherwise returns the presentation enum's name for that player.
     */
    public static String travelPresentation(String playerName, String mode) { ChampionsCoreServer core = ChampionsCoreServer.getIfRunning(); if (core == null) return "NOT_FOUND"; ServerPlayer player = core.server().m_6846_().m_11255_(playerName); return player == null ? "NOT_FOUND" : ChampionsPortalApi.travelPresentation(player.m_20148_(), mode).name(); }
    public static String document(String modelJson, String origin) { return ChampionsPortalApi.document(modelJson, origin); }
    public static String diagnoseModel(String modelJson) { return ChampionsPortalApi.diagnoseModel(modelJson); }
    public static String withBackNavigation(String document, String target, String back) { return ChampionsPortalApi.withBackNavigation(document, target, back); }
    public static String acknowledge(String id, String viewId, String modelJson, String origin, String requestId, String outcome, String message) {
        // Adds an actionResult object holding requestId, outcome and message to the raw model,
        // replacing any earlier actionResult, then re-renders through update.
        JsonObject model = JsonParser.parseString(modelJson).getAsJsonObject(), result = new JsonObject(); result.addProperty("requestId", requestId); result.addProperty("outcome", outcome); result.addProperty("message", message); model.add("actionResult", result); return update(id, viewId, model.toString(), origin); }
    public static String passActivation(String id, String viewId, String modelJson, String origin, String eventId) {
        PortalModel model = PortalModel.parse(modelJson);
        // PortalModel is parsed only for this check; the caller's own JSON plus eventId is what
        // gets rendered, not a re-serialised PortalModel.
        if (!model.isPass() || !model.pass().owned() || eventId == null || eventId.isBlank()) throw new IllegalArgumentException("Committed active pass required");
        JsonObject document = JsonParser.parseString(modelJson).getAsJsonObject(); document.addProperty("eventId", eventId); return update(id, viewId, document.toString(), origin); }
    public static String validateIntent(String modelJson, String intent) { return ChampionsPortalApi.validateIntent(modelJson, intent); }
    /**
     * The model is rendered with the origin before registration, and the same origin is also
     * passed to the UI layer.
     */
    public static String register(String id, String modelJson, String origin, ChampionsUiScriptApi.Callback callback) { return ChampionsUiScriptApi.register(id, document(modelJson, origin), origin, callback); }
    public static String open(String id, String viewId) { return ChampionsUiScriptApi.open(id, viewId); }
    /**
     * Origin only shapes the rendered document; the UI update call itself does not receive it.
     */
    public static String update(String id, String viewId, String modelJson, String origin) { return ChampionsUiScriptApi.update(id, viewId, document(modelJson, origin)); }
    public static String reward(String id, int token, String viewId, String modelJson) {
        // Rejects any model whose kind is not reward before it reaches the HUD.
        if (!PortalModel.parse(modelJson).kind().equals("reward")) throw new IllegalArgumentException("Reward model required");
        // Rendered with a null origin and shown as a HUD under the caller's id and token.
        return ChampionsUiScriptApi.showHud(id, token, viewId, document(modelJson, null)); }
    public static String hideReward(String id, int token) { return ChampionsUiScriptApi.hideHud(id, token); }
    public static double rewardDurationSeconds(String modelJson) { return ChampionsPortalApi.rewardDurationSeconds(modelJson); }
    public static String unregister(String id) { return ChampionsUiScriptApi.unregister(id); }
}
