/*
 * Keeps one retained HUD overlay per numeric slot on the client, driven by DeclarativeHudPacket
 * messages. accept either removes a slot's overlay on HIDE or parses the packet's UTF-8 JSON into
 * a DeclarativeUiDocument. It then updates the retained document in place, swaps the root of the
 * existing HudLayer, or registers a new layer with HudManager. ACTIVE and FAILED are shared static
 * state that clear resets.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.client.hud.HudLayer;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.network.DeclarativeHudPacket;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-owned retained declarative HUD slots. */
public final class ClientDeclarativeHuds {
    /**
     * Pairs the retained document with the layer that draws it, so later packets for the same slot
     * can update either one.
     */
    private record Active(DeclarativeUiFactory.RetainedDocument document, HudLayer layer) {}

    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    /**
     * Slots whose last packet failed to parse or build, so that each run of failures for a slot is
     * logged once.
     */
    private static final Set<Integer> FAILED = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/DeclarativeHud");

    private ClientDeclarativeHuds() {}

    public static void accept(DeclarativeHudPacket packet) {
        if (packet == null) return;
        ResourceLocation overlayId = id(packet.slot());
        if (packet.operation() == DeclarativeHudPacket.Operation.HIDE) {
            ACTIVE.remove(packet.slot());
            HudManager.removeOverlay(overlayId);
            return;
        }
        try {
            String json = new String(packet.document(), StandardCharsets.UTF_8);
            DeclarativeUiDocument next = DeclarativeUiDocument.parseTransport(json);
            // A successful parse clears the failure mark, so a later bad packet for this slot is
            // logged again.
            FAILED.remove(packet.slot());
            Active existing = ACTIVE.get(packet.slot());
            // When the retained document takes the new one in place, only the placement needs
            // refreshing and the layer keeps its root.
            if (existing != null && existing.document().update(next)) {
                existing.layer().placement(next.placement());
                return;
            }
            DeclarativeUiFactory.RetainedDocument created = DeclarativeUiFactory.retained(next);
            if (existing != null) {
                existing.layer().replaceRoot(created.root());
                existing.layer().placement(next.placement());
                ACTIVE.put(packet.slot(), new Active(created, existing.layer()));
            } else {
                // Layer order is 100 plus the slot, so slot 2 gets 102.
                HudLayer layer = new HudLayer(overlayId, 100 + packet.slot(),
                        created.root(), client -> client.f_91074_ != null, next.placement());
                ACTIVE.put(packet.slot(), new Active(created, layer));
                HudManager.registerOverlay(layer);
            }
        } catch (RuntimeException invalid) {
            // On failure the slot's existing layer, if any, keeps showing its last good document.
            if (FAILED.add(packet.slot())) {
                LOGGER.warn("Rejected invalid declarative HUD slot {}", packet.slot(), invalid);
            }
        }
    }

    public static void clear() {
        ACTIVE.clear();
        FAILED.clear();
        // Removes overlays for slots 0 to 3 by id, whether or not ACTIVE held them.
        for (int slot = 0; slot < 4; slot++) {
            HudManager.removeOverlay(id(slot));
        }
    }

    private static ResourceLocation id(int slot) {
        return new ResourceLocation("championscore", "declarative_hud_" + slot);
    }
}
