/*
 * Bundles a clan snapshot with its invites, role assignments and description; the three-argument
 * constructor uses an empty description.
 */
package com.melvora.core.api.model;

import java.util.List;

public record ClanDetails(ClanSnapshot clan, List<ClanInviteSnapshot> invites,
		List<ClanRoleSnapshot> roles, String description) {
	public ClanDetails(ClanSnapshot clan, List<ClanInviteSnapshot> invites,
			List<ClanRoleSnapshot> roles) {
		this(clan, invites, roles, "");
	}

	public ClanDetails {
		// A null description or list becomes an empty value, and non-null lists are copied into
		// unmodifiable lists.
		description = description == null ? "" : description;
		invites = invites == null ? List.of() : List.copyOf(invites);
		roles = roles == null ? List.of() : List.copyOf(roles);
	}
}
