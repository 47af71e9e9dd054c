/*
 * Keeps a combo counter per player and per HUD instance id and shows it through HUD instances
 * built on the championscore:combo definition. configure stores a validated style and combo
 * window, and hit feeds committed damage into the instance's ComboAccumulator and marks it dirty.
 * The end-of-tick loop either clears combos whose window plus 350 ms has lapsed, hiding their HUD,
 * or sends a document of style plus totals at most once per 100 ms. HUD instances owned by another
 * definition are reported as CONFLICT or left untouched. State goes away on logout, on reset of
 * that instance, or at server stop.
 */
package com.melvora.core.api;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.hud.ComboAccumulator;
import com.melvora.core.api.hud.ComboHudModel;
import com.melvora.core.api.hud.HudInstanceHandle;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.DeclarativeUiRegistry;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore")
/** Per-player combo HUD state backed by the championscore:combo HUD definition. */
public final class ChampionsComboApi {
    /**
     * Only HUD handles whose definition equals this one are shown, updated or hidden here.
     */
    private static final ResourceLocation DEFINITION = new ResourceLocation("championscore", "combo");
    private static final long SEND_PERIOD_NS = 100_000_000L;
    /**
     * Player UUID to instance id to state; state() caps each player at four instances.
     */
    private static final Map<UUID, Map<ResourceLocation, State>> ACTIVE = new HashMap<>();

    private static final class State {
        final ComboAccumulator combo = new ComboAccumulator();
        JsonObject style = new JsonObject();
        /**
         * Combo window in nanoseconds, 3 s until configure sets it.
         */
        long window = 3_000_000_000L;
        /**
         * nanoTime before which tick will not send again.
         */
        long nextSend;
        boolean resetTarget;
        /**
         * Set when the shown totals are stale; tick clears it after a send or when it skips the
         * instance.
         */
        boolean dirty;
    }

    private ChampionsComboApi() {
    }

    /** Validates a combo model and wraps it in a HUD document; the model's own placement overrides the defaults. */
    public static String document(String model) {
        // A null model gets the same size error as an oversized one; the limit is 8192 characters.
        if (model == null || model.length() > 8 * 1024) {
            throw new IllegalArgumentException("Combo model exceeds 8 KiB");
        }
        // Non-object JSON throws IllegalStateException and bad syntax throws JsonParseException;
        // configure turns both into INVALID.
        JsonObject m = JsonParser.parseString(model).getAsJsonObject();
        ComboHudModel parsed = ComboHudModel.parse(m);
        JsonObject placement = new JsonObject();
        placement.addProperty("anchor", "CENTER_RIGHT");
        placement.addProperty("offsetX", 12);
        placement.addProperty("offsetY", 50);
        placement.addProperty("width", parsed.width());
        placement.addProperty("height", parsed.height());
        placement.addProperty("stackGroup", "combat_combo");
        placement.addProperty("collision", "MOVE");
        placement.addProperty("priority", 10);
        // Keys in the model's own placement replace defaults one by one, so {"anchor":"TOP_LEFT"}
        // still keeps offsetX 12 and stackGroup combat_combo; the model is also embedded whole,
        // placement included.
        if (m.has("placement")) for (Map.Entry<String, JsonElement> e
                : m.getAsJsonObject("placement").entrySet()) placement.add(e.getKey(), e.getValue());
        JsonObject node = new JsonObject();
        node.addProperty("type", "combat_combo");
        node.addProperty("id", "combo");
        node.add("model", m);
        JsonObject root = new JsonObject();
        root.addProperty("version", 2);
        root.add("placement", placement);
        root.add("root", node);
        // Validation runs on the assembled document, and the returned string is the validated
        // document's json(), not the raw root.
        DeclarativeUiDocument validated = DeclarativeUiDocument.parse(root.toString(), Set.of());
        // Its return value is unused; only an exception from it would reach the caller.
        validated.placement();
        return validated.json();
    }

    private static State state(UUID player, ResourceLocation id) {
        // Null for a player for whom m_6846_().m_11259_ gives null, and for a fifth instance id;
        // an id the player already has always gets its state back.
        if (ChampionsCoreServer.get().server().m_6846_().m_11259_(player) == null) return null;
        Map<ResourceLocation, State> values = ACTIVE.computeIfAbsent(player, ignored -> new HashMap<>());
        if (values.size() >= 4 && !values.containsKey(id)) return null;
        return values.computeIfAbsent(id, ignored -> new State());
    }

    public static String configure(String player, String instance, String json) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
            // Null or more than 4096 characters is refused before parsing.
            if (json == null || json.length() > 4096) return "INVALID";
            JsonObject style = JsonParser.parseString(json).getAsJsonObject();
            // Reads windowSeconds with default 3.0 and bounds 0.5 to 10.0, and resetOnTargetChange
            // with default false.
            double window = GachaPresentation.number(style, "windowSeconds", 3.0D, 0.5D, 10.0D);
            boolean reset = GachaPresentation.bool(style, "resetOnTargetChange", false);
            // The style must also pass as a full combo document, and this runs before state(), so
            // a rejected style never creates an instance.
            document(style.toString()); // reject malformed model before storing.
            State state = state(UUID.fromString(player), new ResourceLocation(instance));
            if (state == null) return "UNAVAILABLE";
            // Stored as a copy, so the parsed object is not shared.
            state.style = style.deepCopy();
            // 2.5 seconds becomes 2,500,000,000 ns; the new window applies to later hits and
            // expiry checks without clearing current hits.
            state.window = (long) (window * 1_000_000_000.0D);
            state.resetTarget = reset;
            // An instance with no hits stays quiet; one in the middle of a combo is resent with
            // the new style.
            state.dirty = state.combo.hits() > 0;
            return "SUCCESS";
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException | ResourceLocationException invalid) {
            return "INVALID";
        }
    }

    public static String hit(String player, String instance, String committedDamage, String target) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
            UUID uuid = UUID.fromString(player);
            ResourceLocation id = new ResourceLocation(instance);
            HudInstanceHandle handle = ChampionsHudApi.current(uuid, id);
            // Rejected before any state is created when this instance id is already shown under
            // another definition.
            if (handle != null && !handle.definition().equals(DEFINITION)) return "CONFLICT";
            State state = state(uuid, id);
            if (state == null) return "UNAVAILABLE";
            // The accumulator gets the raw damage and target strings plus the current time, window
            // and reset flag; a false return means it refused the input.
            if (!state.combo.add(committedDamage, target, System.nanoTime(), state.window, state.resetTarget)) {
                return "INVALID";
            }
            state.dirty = true;
            return "SUCCESS";
        } catch (IllegalArgumentException | ResourceLocationException invalid) {
            return "INVALID";
        }
    }

    public static String reset(String player, String instance) {
        ChampionsCoreServer.requireServerThreadStatic();
        try {
            UUID uuid = UUID.fromString(player);
            ResourceLocation id = new ResourceLocation(instance);
            // Local state is dropped even when the result below is NOT_FOUND or CONFLICT, and an
            // emptied player map is removed with it.
            Map<ResourceLocation, State> values = ACTIVE.get(uuid);
            if (values != null) {
                values.remove(id);
                if (values.isEmpty()) ACTIVE.remove(uuid);
            }
            HudInstanceHandle handle = ChampionsHudApi.current(uuid, id);
            // Only an instance on the combo definition is hidden; the result is the name of hide's
            // result code.
            return handle == null ? "NOT_FOUND"
                    : !handle.definition().equals(DEFINITION) ? "CONFLICT"
                    : ChampionsHudApi.hide(handle).name();
        } catch (IllegalArgumentException | ResourceLocationException invalid) {
            return "INVALID";
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Does no work unless in the END phase, with active state and a running core server.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty() || ChampionsCoreServer.getIfRunning() == null) return;
        long now = System.nanoTime();
        for (Map.Entry<UUID, Map<ResourceLocation, State>> player : ACTIVE.entrySet()) {
            for (Map.Entry<ResourceLocation, State> entry : player.getValue().entrySet()) {
                State s = entry.getValue();
                if (s.combo.hits() == 0) continue;
                HudInstanceHandle handle = ChampionsHudApi.current(player.getKey(), entry.getKey());
                // Expiry allows 350 ms beyond the window, e.g. 3.35 s for the default, so the HUD
                // lingers briefly; on expiry the counter clears and only a combo-definition HUD is
                // hidden.
                if (s.combo.expired(now, s.window + 350_000_000L)) {
                    if (handle != null && handle.definition().equals(DEFINITION)) ChampionsHudApi.hide(handle);
                    s.combo.clear();
                    s.dirty = false;
                    continue;
                }
                // Throttle: nothing is sent unless something changed and at least 100 ms have
                // passed since the previous send.
                if (!s.dirty || now < s.nextSend) continue;
                // Another definition holds this instance id, so the update is dropped rather than
                // overwriting it; the next hit marks it dirty again.
                if (handle != null && !handle.definition().equals(DEFINITION)) {
                    s.dirty = false;
                    continue;
                }
                // The payload is the stored style plus live fields, built on a copy so the stored
                // style never carries them.
                JsonObject p = s.style.deepCopy();
                p.addProperty("total", s.combo.total().toPlainString());
                p.addProperty("hits", s.combo.hits());
                p.addProperty("epoch", s.combo.epoch());
                // Seconds left in the window: a 3 s window with the last hit 1.2 s ago gives 1.8;
                // the value is clamped at 0 during the grace period.
                p.addProperty("remaining", Math.max(0.0D, (s.window - (now - s.combo.last())) / 1_000_000_000.0D));
                String doc = document(p.toString());
                // The definition is registered on first send, using that first document and an
                // action callback that does nothing.
                if (DeclarativeUiRegistry.find(DEFINITION).isEmpty()) {
                    ChampionsHudApi.register(DEFINITION, doc, Set.of(),
                            (session, playerId, action, payload) -> { });
                }
                // A missing handle means a new instance is shown; otherwise the existing one is
                // updated in place.
                if (handle == null) ChampionsHudApi.show(player.getKey(), DEFINITION, entry.getKey(), doc);
                else ChampionsHudApi.update(handle, doc);
                s.dirty = false;
                s.nextSend = now + SEND_PERIOD_NS;
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the stored combo state for the player is dropped here.
        ACTIVE.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        ACTIVE.clear();
    }
}
