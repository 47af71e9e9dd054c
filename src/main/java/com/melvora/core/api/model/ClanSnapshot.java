package com.melvora.core.api.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Read-only view of one clan: identity, owner and each member's built-in role.
 */
public record ClanSnapshot(UUID id, String name, String tag, UUID owner, Map<UUID, ClanRole> members) {
	public ClanSnapshot {
		// The clan's live member map is copied, so a snapshot keeps the membership of the moment it
		// was taken (in join order) and readers cannot change the clan through it.
		members = members == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(members));
	}
}
