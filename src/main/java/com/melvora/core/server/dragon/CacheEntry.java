/*
 * Per-cache diagnostic row that DragonTreasures.diagnosis builds from a cache's stored record and
 * live world checks.
 */
package com.melvora.core.server.dragon;

import java.util.UUID;

record CacheEntry(UUID id, DragonCycle.Position position, UUID winner, String delivery, boolean placementIntent,
        boolean chunkLoaded, boolean chunkLoadPending, boolean retryBackoff, boolean inBorder, boolean owned,
        String blockState, String placementStatus) { }
