/*
 * Keeps client-side named HUD overlays keyed by ResourceLocation, each tagged with the generation
 * of the packet that built it. accept first asks the HudGenerationGate whether the packet may
 * apply. It then tears the HUD down on HIDE, or parses the UTF-8 JSON document and updates it in
 * place, swaps the layer root, or builds a new layer. localPlacement lets client code move an
 * active layer without a packet, and clear resets all the shared state.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.HudPlacement;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.client.hud.HudLayer;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.network.HudInstancePacket;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-owned retained named HUDs. */
public final class ClientNamedHuds {
    /**
     * The generation is the one the HUD was built or last rebuilt under; a packet with a different
     * generation gets a fresh layer.
     */
    private record Active(long generation,
                          DeclarativeUiFactory.RetainedDocument document,
                          HudLayer layer) {}

    private static final Map<ResourceLocation, Active> ACTIVE = new HashMap<>();
    /**
     * Decides from the id, the operation, and the packet and stored generations whether a packet
     * is applied; a packet it refuses changes nothing in this class.
     */
    private static final HudGenerationGate GENERATIONS = new HudGenerationGate();
    private static final Set<ResourceLocation> FAILED = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/NamedHud");

    private ClientNamedHuds() {}

    public static void accept(HudInstancePacket packet) {
        if (packet == null) return;
        Active previous = ACTIVE.get(packet.id());
        // The stored generation, or null when the id has no active HUD, is what the gate compares
        // the packet against.
        if (!GENERATIONS.accepts(packet.id().toString(), packet.operation(),
                packet.generation(), previous == null ? null : previous.generation())) {
            return;
        }
        if (packet.operation() == HudInstancePacket.Operation.HIDE) {
            // The gate is told about the close so it can judge later packets for this id.
            GENERATIONS.closed(packet.id().toString(), packet.generation());
            ACTIVE.remove(packet.id());
            FAILED.remove(packet.id());
            HudManager.removeOverlay(packet.id());
            return;
        }
        try {
            DeclarativeUiDocument next = DeclarativeUiDocument.parseTransport(
                    new String(packet.document(), StandardCharsets.UTF_8));
            FAILED.remove(packet.id());
            HudPlacement placement = next.placement();
            // In-place updates are only tried within the same generation.
            if (previous != null && packet.generation() == previous.generation()
                    && previous.document().update(next)) {
                previous.layer().placement(placement);
                ACTIVE.put(packet.id(), new Active(
                        previous.generation(), previous.document(), previous.layer()));
                return;
            }
            DeclarativeUiFactory.RetainedDocument created = DeclarativeUiFactory.retained(next);
            // Same generation, but the document could not update in place: the layer is kept and
            // given the new root.
            if (previous != null && packet.generation() == previous.generation()) {
                previous.layer().replaceRoot(created.root());
                previous.layer().placement(placement);
                ACTIVE.put(packet.id(), new Active(
                        packet.generation(), created, previous.layer()));
            } else {
                // A new or changed generation builds a layer ordered at 100 plus the placement's
                // zIndex, so zIndex 5 gives 105, and registers it under the HUD's id.
                HudLayer layer = new HudLayer(packet.id(), 100 + placement.zIndex(),
                        created.root(), client -> client.f_91074_ != null, placement);
                ACTIVE.put(packet.id(), new Active(packet.generation(), created, layer));
                HudManager.registerOverlay(layer);
            }
        } catch (RuntimeException invalid) {
            // Logs once per id until a later parse succeeds, a HIDE arrives or clear runs.
            if (FAILED.add(packet.id())) {
                LOGGER.warn("Rejected invalid named HUD {}", packet.id(), invalid);
            }
        }
    }

    public static void clear() {
        // Copies the keys first; overlays are removed before the maps and the gate are reset.
        for (ResourceLocation id : List.copyOf(ACTIVE.keySet())) {
            HudManager.removeOverlay(id);
        }
        ACTIVE.clear();
        FAILED.clear();
        GENERATIONS.clear();
    }

    /**
     * Does nothing for unknown ids; the next non-HIDE packet for the id sets the placement from
     * its document again, replacing this one.
     */
    public static void localPlacement(ResourceLocation id, HudPlacement placement) {
        Active active = ACTIVE.get(id);
        if (active != null) active.layer().placement(placement);
    }
}
