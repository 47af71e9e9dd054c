/*
 * Reads CoreClientState on every call without caching anything. cores and sieges copy the current
 * values into immutable lists, so later updates don't reach those lists. coreById and siegeById
 * return the live unmodifiable views, which follow every update.
 */
package com.melvora.core.client;

import com.melvora.core.network.StatePackets;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Read-only projection of the synchronized client state. */
public final class CoreMenuViewModel {
    public StatePackets.ClanSnapshotS2C clan() { return CoreClientState.clan(); }
    public List<StatePackets.CoreSnapshotS2C> cores() { return List.copyOf(CoreClientState.cores().values()); }
    public List<StatePackets.SiegeSnapshotS2C> sieges() { return List.copyOf(CoreClientState.sieges().values()); }
    public Map<UUID, StatePackets.CoreSnapshotS2C> coreById() { return CoreClientState.cores(); }
    public Map<UUID, StatePackets.SiegeSnapshotS2C> siegeById() { return CoreClientState.sieges(); }
}
