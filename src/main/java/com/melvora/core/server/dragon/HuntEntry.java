/*
 * Per-hunt diagnostic row built by DragonTreasures.diagnosis, holding search state and CacheEntry
 * rows.
 */
package com.melvora.core.server.dragon;

import java.util.List;
import java.util.UUID;

record HuntEntry(UUID id, UUID owner, String dimension, String phase, int found, int attempts,
        boolean chunkPending, double borderSize, List<CacheEntry> caches) { }
