/*
 * Registers thirteen portal demo screens with ChampionsPortalApi, one per kind, and answers their
 * intents with simulated responses that change no game state. Each handler starts from the
 * session's last response or the kind's initial model and validates the payload against it. It
 * then either opens another demo portal or builds a new response with a fresh revision and an
 * actionResult echoing the request id. Responses are stored per session so the next intent
 * validates against what the client was last sent; clear closes every registration and drops those
 * snapshots.
 */
package com.melvora.core.server.ui;

import com.melvora.core.api.ChampionsPortalApi;
import com.melvora.core.api.portal.PortalDemos;
import com.melvora.core.api.ui.UiRegistration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class PortalDemoRegistration {
    /**
     * A non-empty list marks the demos as registered and holds the handles clear must close.
     */
    private static final List<UiRegistration> registrations = new ArrayList<>();
    /**
     * Holds the latest response per session id across all kinds; insertion order lets eviction
     * drop the earliest-inserted session.
     */
    private static final Map<UUID, JsonObject> snapshots = new LinkedHashMap<>();

    /**
     * For example "rtp" becomes championscore:portal_demo_rtp.
     */
    public static ResourceLocation id(String kind) {
        return new ResourceLocation("championscore", "portal_demo_" + kind);
    }

    public static final ResourceLocation INTENT = new ResourceLocation("championscore", "portal_demo_intent");

    private PortalDemoRegistration() {
    }

    public static void register() {
        if (!registrations.isEmpty()) return;
        // "limit" starts from limitReady instead of model, and "reward" registers with no intent
        // action.
        for (String kind : List.of("main", "dungeons", "rifts", "market", "limit", "reward", "rtp", "pass", "pass_event", "duel_shop", "rift_shop", "last_stand", "farms")) {
            JsonObject source = kind.equals("limit") ? PortalDemos.limitReady() : PortalDemos.model(kind);
            registrations.add(ChampionsPortalApi.register(id(kind), source.toString(), kind.equals("reward") ? null : INTENT,
                    (player, session, action, payload) -> {
                JsonObject current = snapshots.getOrDefault(session.id(), source);
                final JsonObject intent;
                // Any RuntimeException from validation or parsing drops the intent silently, with
                // no update and no snapshot change.
                try {
                    intent = JsonParser.parseString(ChampionsPortalApi.validateIntent(current.toString(),
                            new String(payload, StandardCharsets.UTF_8))).getAsJsonObject();
                } catch (RuntimeException invalid) { return; }
                String operation = intent.get("action").getAsString();
                // substring(5) strips "open_", so "open_pass_event" opens portal_demo_pass_event,
                // which is one of the registered kinds; nothing is stored for the main session.
                if (kind.equals("main") && Set.of("open_rtp", "open_pass", "open_pass_event", "open_duel_shop",
                        "open_rift_shop", "open_last_stand", "open_farms").contains(operation)) {
                    ChampionsPortalApi.open(player.m_20148_(), id(operation.substring(5)));
                    return;
                }
                // Copying keeps the stored snapshot and the captured source unchanged while the
                // response is edited.
                JsonObject response = current.deepCopy();
                response.addProperty("revision", java.util.UUID.randomUUID().toString());
                // A claim marks every entry whose id matches the intent's "entry" value as
                // claimed.
                if ((kind.equals("pass") || kind.equals("pass_event")) && operation.equals("claim")) {
                    for (JsonElement raw : response.getAsJsonArray("entries")) {
                        JsonObject entry = raw.getAsJsonObject();
                        if (entry.get("id").getAsString().equals(intent.get("entry").getAsString())) {
                            entry.addProperty("claimState", "claimed");
                        }
                    }
                }
                response.addProperty("message", "Demonstração: solicitação recebida. Nenhuma alteração de jogo realizada.");
                // For "limit" the built response is replaced entirely by limitSuccess plus a new
                // eventId, so its revision and message are dropped.
                if (kind.equals("limit")) response = PortalDemos.limitSuccess();
                if (kind.equals("limit")) response.addProperty("eventId", java.util.UUID.randomUUID().toString());
                JsonObject acknowledgement = new JsonObject();
                acknowledgement.addProperty("requestId", intent.get("requestId").getAsString());
                acknowledgement.addProperty("outcome", "success");
                response.add("actionResult", acknowledgement);
                // At 256 sessions a new session evicts the first key; a known session is
                // overwritten in place and keeps its original insertion position.
                if (snapshots.size() >= 256 && !snapshots.containsKey(session.id())) {
                    snapshots.remove(snapshots.keySet().iterator().next());
                }
                snapshots.put(session.id(), response);
                ChampionsPortalApi.update(player.m_20148_(), session.id(), response.toString(),
                        kind.equals("reward") ? null : INTENT.toString());
            }));
        }
    }

    public static void clear() { registrations.forEach(UiRegistration::close); registrations.clear(); snapshots.clear(); }
}
