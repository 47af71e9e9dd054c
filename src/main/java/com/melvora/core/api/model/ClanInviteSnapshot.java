/*
 * A pending invite of a target player into a clan, expiring at a given tick.
 */
package com.melvora.core.api.model;

import java.util.UUID;

public record ClanInviteSnapshot(UUID clanId, UUID target, long expiresTick) {
}
