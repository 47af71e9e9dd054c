/*
 * Holds the client-wide cosmetics state as statics: the newest catalog, one shared controller and
 * a bounded per-player appearance cache. Incoming snapshots update the catalog when not older,
 * cache the player's visible loadout, forward the snapshot to the controller and, on request, call
 * the open callback. Operation receipts go to the controller, and accepted applies also refresh
 * the cache. CosmeticsClientApi.fire is called with a player id when that player's appearance
 * changes or is dropped, and with null when the catalog changes or on disconnect.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

public final class CosmeticClientState {
    private CosmeticClientState() {}

    /**
     * Sends Apply requests through CosmeticsNetwork::apply.
     */
    public static final CosmeticClientController CONTROLLER =
            new CosmeticClientController(CosmeticsNetwork::apply);

    private static Cosmetics.Catalog catalog;
    /**
     * Insertion order drives eviction; putting an existing key again does not move it, so the
     * oldest-first order is kept.
     */
    private static final Map<UUID, Cosmetics.State> WORLD = new LinkedHashMap<>();
    private static final Cosmetics.State EMPTY_APPEARANCE = Cosmetics.State.empty();
    /**
     * A no-op until onOpen, which replaces rather than adds callbacks.
     */
    private static Consumer<Cosmetics.Snapshot> opened = ignored -> {};

    public static void onOpen(Consumer<Cosmetics.Snapshot> callback) {
        opened = Objects.requireNonNull(callback);
    }

    public static void receive(Cosmetics.Snapshot snapshot, boolean open) {
        receive(snapshot, open, "");
    }

    public static void receive(Cosmetics.Snapshot snapshot, boolean open, String balanceLumens) {
        receive(snapshot, open, balanceLumens, List.of());
    }

    /** The snapshot payload with its bundle offers (Cosmetics.SnapshotWire.bundles()). */
    public static void receive(Cosmetics.Snapshot snapshot, boolean open, String balanceLumens,
                               List<CosmeticBundles.Offer> bundles) {
        // An equal revision with different content still replaces the catalog and fires; an equal
        // one with the same content does not.
        if (catalog == null || snapshot.catalog().revision() >= catalog.revision()) {
            boolean changed = catalog == null || !catalog.equals(snapshot.catalog());
            catalog = snapshot.catalog();
            if (changed) {
                CosmeticsClientApi.fire(null);
            }
        }
        // Only unlocked items are shown in the cache, so equipping an unlocked hat and a locked
        // cape caches just the hat.
        HashSet<String> allowed = new HashSet<>();
        for (Cosmetics.ResolvedItem item : snapshot.resolvedItems()) {
            if (item.unlocked()) {
                allowed.add(item.item().id());
            }
        }
        LinkedHashMap<String, Cosmetics.Selection> visible = new LinkedHashMap<>();
        snapshot.state().loadout().equipment().forEach((slot, selection) -> {
            if (allowed.contains(selection.itemId())) {
                visible.put(slot, selection);
            }
        });
        // Runs before the controller sees the snapshot; appearance applies its own revision check,
        // so a stale snapshot cannot roll back the cache.
        appearance(snapshot.player(), snapshot.state().revision(), new Cosmetics.Loadout(visible));
        CONTROLLER.receive(snapshot, balanceLumens, bundles);
        if (open) {
            opened.accept(snapshot);
        }
    }

    public static void receipt(Cosmetics.Result result, String operation) {
        // Any operation other than "apply" is treated as a preset receipt.
        CONTROLLER.receive(result, "apply".equals(operation));
        // Only accepted applies update the cache, using the result's loadout without the unlock
        // filter used in receive.
        if (result.accepted() && "apply".equals(operation) && CONTROLLER.snapshot() != null) {
            appearance(CONTROLLER.snapshot().player(),
                    result.state().revision(), result.state().loadout());
        }
    }

    public static void appearance(UUID player, long revision, Cosmetics.Loadout loadout) {
        Cosmetics.State before = WORLD.get(player);
        // An equal revision overwrites the entry; fire runs only for a new player or a changed
        // loadout.
        if (before == null || revision >= before.revision()) {
            WORLD.put(player, new Cosmetics.State(revision, loadout, Map.of()));
            if (before == null || !before.loadout().equals(loadout)) {
                CosmeticsClientApi.fire(player);
            }
        }
        // Evict the oldest inserted player once the cache grows too large.
        if (WORLD.size() > 2_048) {
            UUID evicted = WORLD.keySet().iterator().next();
            WORLD.remove(evicted);
            CosmeticsClientApi.fire(evicted);
        }
    }

    public static Cosmetics.Catalog catalog() { return catalog; }
    public static Cosmetics.State appearance(UUID player) {
        // Unknown players share the same empty state instance.
        return WORLD.getOrDefault(player, EMPTY_APPEARANCE);
    }
    public static void forget(UUID player) {
        if (WORLD.remove(player) != null) {
            CosmeticsClientApi.fire(player);
        }
    }
    /**
     * The cache and catalog are cleared before the controller reset and the final catalog-wide
     * fire.
     */
    public static void disconnected() {
        WORLD.clear();
        catalog = null;
        CONTROLLER.disconnected();
        CosmeticsClientApi.fire(null);
    }
}
