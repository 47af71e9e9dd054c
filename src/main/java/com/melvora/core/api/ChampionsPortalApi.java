/*
 * Builds portal UI documents from JSON portal models, sends them to players through
 * ChampionsUiApi, and validates client intents against the current model. document() wraps a model
 * in a version-2 declarative document. It adds a placement block for reward models and requires a
 * registered action for every other kind. register, update, acknowledge, passActivation and reward
 * all go through document(), so a model that fails parsing or the action check throws before
 * anything is sent. validateIntent returns a normalized result JSON and hands remote-search
 * payloads to validateQuery.
 */
package com.melvora.core.api;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.portal.MarketPresentation;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.RewardTimeline;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.UiRegistration;
import com.melvora.core.api.ui.UiSessionHandle;
import com.melvora.core.api.ui.UiSessionHandler;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.PortalTravelPacket;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class ChampionsPortalApi {
	private ChampionsPortalApi() {}

	public static ResultCode travelPresentation(UUID playerId, String json) {
		// The thread check comes first, so an off-thread call fails before any player lookup or
		// send.
		ChampionsCoreServer.requireServerThreadStatic();
		var packet = new PortalTravelPacket(json);
		var player = ChampionsCoreServer.get().server().m_6846_().m_11259_(playerId);
		// The packet is built before the lookup, but it is only sent when the player list returns
		// a player for the id.
		if (player == null) return ResultCode.NOT_FOUND;
		NetworkHandler.sendTo(player, packet);
		return ResultCode.SUCCESS;
	}

	public static String document(String model, String action) {
		PortalModel parsed = PortalModel.parse(model);
		JsonObject node = new JsonObject();
		node.addProperty("id", "portal");
		node.addProperty("type", "champions_portal");
		node.add("model", JsonParser.parseString(model));
		// Reward models carry no action. Any other kind needs an action string that parses as a
		// ResourceLocation, or an IllegalArgumentException is thrown.
		if (!parsed.kind().equals("reward")) {
			if (action == null || ResourceLocation.m_135820_(action) == null) throw new IllegalArgumentException("Registered intent action required");
			node.addProperty("action", action);
		}
		JsonObject doc = new JsonObject();
		doc.addProperty("version", 2);
		if (parsed.kind().equals("reward")) {
			JsonObject placement = new JsonObject();
			placement.addProperty("anchor", parsed.rewardStyle().anchor().equals("right") ? "TOP_RIGHT" : "TOP_LEFT");
			// offsetY = round(top - (showHeader ? 31 * scale : 0) - 16), floored at 0. For
			// example, top 80 with a header at scale 1 gives 80 - 31 - 16 = 33, while top 40 with
			// a header at scale 2 gives -38, which becomes 0.
			placement.addProperty("offsetY", Math.max(0, (int) Math.round(parsed.rewardStyle().top() - (parsed.rewardStyle().showHeader() ? 31.0 * parsed.rewardStyle().scale() : 0.0) - 16.0)));
			placement.addProperty("width", RewardTimeline.panelWidth(parsed)); placement.addProperty("height", RewardTimeline.panelHeight(parsed));
			placement.addProperty("stackGroup", "reward"); placement.addProperty("collision", "MOVE"); placement.addProperty("priority", 30); doc.add("placement", placement);
		}
		// The document is round-tripped through DeclarativeUiDocument.parseTransport, so the
		// returned string is that parser's output, and a document it rejects never leaves this
		// method.
		doc.add("root", node); return DeclarativeUiDocument.parseTransport(doc.toString()).json();
	}

	/** Diagnostics for a portal model, delegated to PortalModel. */
	public static String diagnoseModel(String model) {
		return PortalModel.diagnose(model);
	}

	/** Adds a back action and navigation block to the model; invalid input throws before anything is sent. */
	public static String withBackNavigation(String model, String action, String label) {
		// The action must be 1 to 64 letters, digits, underscores, dots or hyphens, and the label
		// must be non-blank and at most 120 characters.
		if (model == null || action == null || !action.matches("[a-zA-Z0-9_.-]{1,64}")) {
			throw new IllegalArgumentException("Valid back action required");
		}
		if (label == null || label.isBlank() || label.length() > 120) {
			throw new IllegalArgumentException("Valid back label required");
		}
		JsonObject json = JsonParser.parseString(model).getAsJsonObject();
		JsonArray actions = json.has("actions") ? json.getAsJsonArray("actions") : new JsonArray();
		// An action that already has this id is kept as it is, label included. A default enabled
		// back action with no fields is appended only when none exists, so repeated calls add no
		// duplicates.
		boolean present = false;
		for (JsonElement raw : actions) {
			if (raw.isJsonObject() && raw.getAsJsonObject().has("id")
				&& raw.getAsJsonObject().get("id").getAsString().equals(action)) {
				present = true;
				break;
			}
		}
		if (!present) {
			JsonObject back = new JsonObject();
			back.addProperty("id", action);
			back.addProperty("label", label);
			back.addProperty("confirmation", "");
			back.addProperty("enabled", true);
			back.addProperty("disabledReason", "");
			back.add("fields", new JsonArray());
			back.addProperty("requiresConfirmation", false);
			actions.add(back);
		}
		json.add("actions", actions);
		JsonObject navigation = new JsonObject();
		navigation.addProperty("showBack", true);
		navigation.addProperty("backAction", action);
		navigation.addProperty("backLabel", label);
		json.add("navigation", navigation);
		// Re-parsing the edited model makes an invalid result throw here instead of being
		// returned. The navigation block is overwritten on every call.
		PortalModel.parse(json);
		return json.toString();
	}

	public static UiRegistration register(
		ResourceLocation id, String model, ResourceLocation action, UiSessionHandler handler
	) {
		// A null action yields a document without an action and an empty allowed-action set, which
		// document() accepts only for reward models.
		return ChampionsUiApi.registerDefinition(
			id, document(model, action == null ? null : action.toString()),
			action == null ? Set.of() : Set.of(action), handler);
	}

	public static UiSessionHandle open(UUID player, ResourceLocation definition) {
		return ChampionsUiApi.openMenu(player, definition);
	}

	public static ResultCode acknowledge(
		UUID player, UUID session, String model, String action,
		String requestId, String outcome, String message
	) {
		JsonObject json = JsonParser.parseString(model).getAsJsonObject();
		JsonObject result = new JsonObject();
		result.addProperty("requestId", requestId);
		result.addProperty("outcome", outcome);
		result.addProperty("message", message);
		// Any earlier actionResult in the model is replaced, so only the latest acknowledgement
		// reaches the client.
		json.add("actionResult", result);
		return update(player, session, json.toString(), action);
	}

	/** Updates an owned pass model with an activation event id. */
	public static ResultCode passActivation(UUID player, UUID session, String model, String action, String eventId) {
		PortalModel parsed = PortalModel.parse(model);
		// Only an owned pass model with a non-blank event id is accepted; anything else throws
		// before the update is sent.
		if (!parsed.isPass() || !parsed.pass().owned() || eventId == null || eventId.isBlank()) {
			throw new IllegalArgumentException("Committed active pass required");
		}
		JsonObject json = JsonParser.parseString(model).getAsJsonObject();
		json.addProperty("eventId", eventId);
		return update(player, session, json.toString(), action);
	}

	public static ResultCode update(
		UUID player, UUID session, String model, String action
	) {
		return ChampionsUiApi.updateDocument(player, session, document(model, action));
	}

	/** Duration of a reward model's timeline in seconds. */
	public static double rewardDurationSeconds(String model) {
		PortalModel m = PortalModel.parse(model);
		if (!m.kind().equals("reward")) throw new IllegalArgumentException("Reward model required");
		return RewardTimeline.duration(m);
	}

	/** Shows a reward model in the given HUD slot. */
	public static ResultCode reward(
		UUID player, int slot, ResourceLocation definition, String model
	) {
		if (!PortalModel.parse(model).kind().equals("reward")) {
			throw new IllegalArgumentException("Reward model required");
		}
		return ChampionsUiApi.showHud(player, slot, definition, document(model, null));
	}

	public static String validateIntent(String currentModel, String payload) {
		// The size limit is counted in UTF-8 bytes, not characters, and a null payload is rejected
		// the same way.
		if (payload == null || payload.getBytes(StandardCharsets.UTF_8).length > 4096) {
			throw new IllegalArgumentException("Intent exceeds 4 KiB");
		}
		PortalModel m = PortalModel.parse(currentModel); JsonObject p = JsonParser.parseString(payload).getAsJsonObject();
		// Reward models never accept intents. Revision and kind must equal the current model's, so
		// an intent built against an older model is rejected as stale. A requestId that is not a
		// UUID makes fromString throw.
		if (m.kind().equals("reward") || !p.get("revision").getAsString().equals(m.revision()) || !p.get("kind").getAsString().equals(m.kind())) throw new IllegalArgumentException("Stale intent");
		UUID request = UUID.fromString(p.get("requestId").getAsString());
		if (p.has("operation") && p.get("operation").getAsString().equals("query")) return validateQuery(m, p, request);
		String entry = p.get("entry").getAsString(), id = p.get("action").getAsString();
		// A non-empty entry that doesn't resolve is rejected. When no entry is resolved, the
		// action is looked up among the model's own actions instead of the entry's.
		PortalModel.Entry e = m.entry(entry); if (!entry.isEmpty() && e == null) throw new IllegalArgumentException("Unknown entry");
		PortalModel.Action a = (e == null ? m.actions() : e.actions()).stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown action"));
		if (!m.permitted(e, a)) throw new IllegalArgumentException("Requirements/permission unavailable");
		// The member count must equal the declared field count, and each declared id must be
		// present as a primitive that the field accepts. With distinct field ids, this leaves no
		// room for extra keys.
		JsonObject values = p.getAsJsonObject("fields"); if (values == null || values.size() != a.fields().size()) throw new IllegalArgumentException("Invalid form fields");
		for (PortalModel.Field f : a.fields()) if (!values.has(f.id()) || !values.get(f.id()).isJsonPrimitive() || !f.accepts(values.get(f.id()).getAsString())) throw new IllegalArgumentException("Invalid field " + f.id());
		// The revision and kind are taken from the validated model, and the fields are deep-copied
		// so later changes to the payload object cannot alter the result.
		JsonObject result = new JsonObject(); result.addProperty("requestId", request.toString()); result.addProperty("revision", m.revision()); result.addProperty("kind", m.kind()); result.addProperty("entry", entry); result.addProperty("action", id); result.add("fields", values.deepCopy());
		// A room is read only for Rift models. A blank room of up to 80 characters passes. A
		// non-blank one must also match letters, digits, underscore, dot or hyphen.
		if (m.isRift() && p.has("room")) { String room = p.get("room").getAsString(); if (room.length() > 80 || !room.isBlank() && !room.matches("[a-zA-Z0-9_.-]+")) throw new IllegalArgumentException("Invalid Rift room"); result.addProperty("room", room); }
		return result.toString();
	}

	private static String validateQuery(PortalModel m, JsonObject p, UUID request) {
		// Remote search needs a model that supports server search and is ready.
		if (!m.serverSearch() || !m.ready()) throw new IllegalArgumentException("Remote search unavailable");
		JsonObject result = new JsonObject(); result.addProperty("operation", "query"); result.addProperty("requestId", request.toString()); result.addProperty("revision", m.revision()); result.addProperty("kind", m.kind());
		// A cursor is accepted only when it is empty or equals the model's current next or
		// previous cursor.
		String cursor = GachaPresentation.text(p, "cursor", "", 256); if (!cursor.isEmpty() && !cursor.equals(m.nextCursor()) && !cursor.equals(m.previousCursor())) throw new IllegalArgumentException("Unknown cursor");
		String category = GachaPresentation.text(p, "category", "", 64); if (!category.isEmpty() && m.categories().stream().noneMatch(c -> c.id().equals(category))) throw new IllegalArgumentException("Unknown category");
		String min = GachaPresentation.text(p, "minPrice", "", 48); String max = GachaPresentation.text(p, "maxPrice", "", 48);
		// Each price is parsed once only to make malformed input throw. For example, min "10" with
		// max "5" passes this line but fails the comparison below as an inverted range.
		if (!min.isEmpty()) PortalModel.decimal(min); if (!max.isEmpty()) PortalModel.decimal(max);
		if (!min.isEmpty() && !max.isEmpty() && PortalModel.decimal(min).compareTo(PortalModel.decimal(max)) > 0) throw new IllegalArgumentException("Inverted price range");
		result.addProperty("cursor", cursor); result.addProperty("category", category); result.addProperty("query", GachaPresentation.text(p, "query", "", 64));
		// Filters the model disables are written as "" or -1 whatever the payload holds, so a
		// client cannot filter on a disabled field.
		result.addProperty("seller", m.filters().seller() ? GachaPresentation.text(p, "seller", "", 64) : ""); result.addProperty("minPrice", m.filters().price() ? min : ""); result.addProperty("maxPrice", m.filters().price() ? max : ""); result.addProperty("tier", m.filters().tier() ? GachaPresentation.integer(p, "tier", -1, -1, 6) : -1); result.addProperty("sort", GachaPresentation.integer(p, "sort", 0, 0, 2));
		if (m.kind().equals("market")) {
			// Only market models read group, order, seal and minTier. The group must be lowercase
			// letters, digits or underscores, and the order must be one of
			// MarketPresentation.ORDERS.
			String group = GachaPresentation.text(p, "group", "", 32); if (!group.isEmpty() && !group.matches("[a-z0-9_]{1,32}")) throw new IllegalArgumentException("Invalid market group");
			String order = GachaPresentation.text(p, "order", "", 16); if (!MarketPresentation.ORDERS.contains(order)) throw new IllegalArgumentException("Invalid market order");
			result.addProperty("group", group); result.addProperty("order", order); result.addProperty("seal", GachaPresentation.integer(p, "seal", 0, 0, 3)); result.addProperty("minTier", GachaPresentation.integer(p, "minTier", -1, -1, 6));
		}
		return result.toString();
	}
}
