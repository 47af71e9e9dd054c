/*
 * One player's built-in role, optional custom role name and permission strings.
 */
package com.melvora.core.api.model;

import java.util.Set;
import java.util.UUID;

public record ClanRoleSnapshot(UUID player, ClanRole nativeRole, String customRole,
		Set<String> permissions) {
	public ClanRoleSnapshot {
		// Null permissions become an empty set; otherwise an unmodifiable copy is kept.
		permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
	}
}
