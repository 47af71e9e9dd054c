/*
 * Holds the client's copies of the clan, core and siege snapshots, which apply feeds from
 * sequenced envelopes. An envelope with a null value starts a newer epoch and wipes everything.
 * Every other envelope must match the current epoch and carry the next sequence number, or it is
 * dropped. Readers get unmodifiable views of the live maps. clear also resets the disarm and toast
 * state.
 */
package com.melvora.core.client;

import com.melvora.core.client.hud.HudToastQueue;
import com.melvora.core.network.StatePackets;
import com.melvora.core.network.StateSyncPackets;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side copy of the clan, core and siege snapshots synchronized by the server.
 */
public final class CoreClientState {

    /**
     * Null means no clan snapshot is held, either because none has arrived or because it was
     * cleared or reset.
     */
    private static StatePackets.ClanSnapshotS2C clan;
    private static final Map<UUID, StatePackets.CoreSnapshotS2C> cores = new ConcurrentHashMap<>();
    private static final Map<UUID, StatePackets.SiegeSnapshotS2C> sieges = new ConcurrentHashMap<>();
    /**
     * These wrap the live maps once, so every reader gets the same instance and sees later puts
     * and removals, but cannot modify the maps.
     */
    private static final Map<UUID, StatePackets.CoreSnapshotS2C> CORES_VIEW = Collections.unmodifiableMap(cores);
    private static final Map<UUID, StatePackets.SiegeSnapshotS2C> SIEGES_VIEW = Collections.unmodifiableMap(sieges);

    private CoreClientState() {
    }

    /**
     * -1 marks "no epoch yet", so the first reset envelope with epoch 0 or higher passes the
     * strictly-newer check in apply.
     */
    private static long epoch = -1;
    private static long sequence = -1;

    public static void apply(StateSyncPackets.Envelope p) {
        if (p.value() == null) {
            // Only a strictly newer epoch resets the state. For example, a reset for epoch 3
            // arriving after epoch 4 is ignored.
            if (p.epoch() <= epoch) return;
            clan = null; cores.clear(); sieges.clear(); TerritoryRenderer.clearGeometry();
            // The reset's sequence becomes the base, so the first delta after it must carry that
            // sequence plus one.
            epoch = p.epoch(); sequence = p.sequence(); return;
        }
        // For example, in epoch 4 with sequence 6, only (4, 7) is accepted. After a gap, sequence
        // stays put, so every later delta is dropped until a new reset arrives.
        if (p.epoch() != epoch || p.sequence() != sequence + 1) return;
        // The sequence advances before dispatch, so a value of an unrecognised type still uses up
        // its number.
        sequence = p.sequence();
        if (p.value() instanceof StatePackets.ClanSnapshotS2C c) setClan(c);
        else if (p.value() instanceof StatePackets.CoreSnapshotS2C c) setCore(c);
        else if (p.value() instanceof StatePackets.SiegeSnapshotS2C s) setSiege(s);
        else if (p.value() instanceof StatePackets.ClanClearedS2C) clearClan();
        else if (p.value() instanceof StatePackets.CoreRemovedS2C r) removeCore(r.id());
        else if (p.value() instanceof StatePackets.SiegeRemovedS2C r) removeSiege(r.id());
    }

    public static void setClan(final StatePackets.ClanSnapshotS2C value) {
        clan = value;
    }

    public static void clearClan() {
        clan = null;
    }

    public static void setCore(final StatePackets.CoreSnapshotS2C value) {
        cores.put(value.id(), value);
    }

    public static void removeCore(final UUID id) {
        // The null check matters because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (id != null) {
            cores.remove(id);
        }
    }

    public static void setSiege(final StatePackets.SiegeSnapshotS2C value) {
        sieges.put(value.id(), value);
    }

    public static void removeSiege(final UUID id) {
        if (id != null) {
            sieges.remove(id);
        }
    }

    public static StatePackets.ClanSnapshotS2C clan() {
        return clan;
    }

    /** Unmodifiable live view of the synchronized cores. */
    public static Map<UUID, StatePackets.CoreSnapshotS2C> cores() {
        return CORES_VIEW;
    }

    public static Map<UUID, StatePackets.SiegeSnapshotS2C> sieges() {
        return SIEGES_VIEW;
    }

    public static void clear() {
        // Returning to -1 lets the next reset envelope of any non-negative epoch be accepted
        // again.
        epoch = -1; sequence = -1;
        clan = null;
        cores.clear();
        sieges.clear();
        DisarmClientState.clearLocal();
        HudToastQueue.clear();
    }
}
