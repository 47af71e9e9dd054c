/*
 * Exposes clan, truce, protection, power and siege operations as static methods that forward to
 * the services reached through ChampionsCoreServer.get(). Nearly every method first calls
 * requireServerThreadStatic and then delegates, returning a ResultCode, snapshot or value straight
 * from ClanService or the core. The String overloads parse text ids with parseId, which turns bad
 * text into null, and report results as plain strings, string arrays, numbers or Gson-built JSON
 * text. No state is kept here: each call reads the services' current data.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.ClanDetails;
import com.melvora.core.api.model.ClanInviteSnapshot;
import com.melvora.core.api.model.ClanRole;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanPowerService;
import com.melvora.core.server.clan.ClanService;
import com.melvora.core.server.clan.TruceService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsClanApi {
	/**
	 * The private constructor blocks instances, so the class is used only through its static
	 * methods.
	 */
	private ChampionsClanApi() {
	}

	public static ResultCode create(UUID owner, String name, String tag) {
		// The thread check comes first in each method that reads or changes clan state, before the
		// service is looked up.
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().create(owner, name, tag);
	}
        public static ResultCode deleteCustomRole(UUID actor, String role, String fallbackRole) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().deleteCustomRole(actor, role, fallbackRole);
        }

        public static ResultCode setRoleTag(UUID actor, String role, String tag) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().setRoleTag(actor, role, tag);
        }

        public static String clanTagOfPlayer(UUID player) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().clanTagOfPlayer(player);
        }

        public static String roleTagOfPlayer(UUID player) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().roleTagOfPlayer(player);
        }

        public static String roleTag(UUID clanId, String role) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().roleTag(clanId, role);
        }

        public static String tagPrefixOfPlayer(UUID player) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().tagPrefixOfPlayer(player);
        }

        /**
         * Returns the toString() of whatever tagsOfPlayer yields for this player.
         */
        public static String tagsJsonOfPlayer(UUID player) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().tagsOfPlayer(player).toString();
        }

        /**
         * In these text-id overloads, a malformed or null string becomes a null UUID and is still
         * passed to the UUID version, so that version's handling of null decides the result.
         */
        public static String clanTagOfPlayer(String player) {
                return clanTagOfPlayer(parseId(player));
        }

        public static String roleTagOfPlayer(String player) {
                return roleTagOfPlayer(parseId(player));
        }

        public static String roleTag(String clanId, String role) {
                return roleTag(parseId(clanId), role);
        }

        public static String tagPrefixOfPlayer(String player) {
                return tagPrefixOfPlayer(parseId(player));
        }

        public static String tagsJsonOfPlayer(String player) {
                return tagsJsonOfPlayer(parseId(player));
        }

        /**
         * UUID.fromString throws NullPointerException for null and IllegalArgumentException for
         * bad text. Catching RuntimeException turns both into null, so callers test for null
         * instead of catching.
         */
        private static UUID parseId(String raw) {
                try {
                        return UUID.fromString(raw);
                } catch (RuntimeException invalid) {
                        return null;
                }
        }

        /**
         * A window in seconds as milliseconds: negative windows are clamped to 0, and windows above
         * Long.MAX_VALUE / 1000 seconds are capped there so the product cannot overflow.
         */
        private static long windowMillis(long seconds) {
                // Example: 90 gives 90000 and -5 gives 0. The clamp runs before the multiply, so
                // even the capped value times 1000 stays within a long.
                return Math.min(Math.max(0L, seconds), Long.MAX_VALUE / 1000L) * 1000L;
        }


	public static ResultCode customize(UUID leader, String name, String tag, String description) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().customize(leader, name, tag, description);
	}

	public static ResultCode setMemberDenied(UUID leader, UUID target, String permission, boolean denied) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().setMemberDenied(leader, target, permission, denied);
	}

	public static Set<String> memberDenied(UUID clanId, UUID member) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().memberDenied(clanId, member);
	}

	public static ResultCode createByName(String owner, String name, String tag) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().createByName(owner, name, tag);
	}

	public static ResultCode leaveByName(String member) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().leaveByName(member);
	}

	public static ResultCode invite(UUID leader, UUID clanId, UUID target, long expiresAt) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().invite(leader, clanId, target, expiresAt);
	}

	/**
	 * Joining goes through accept, the same call joinByName makes once it has a player UUID. The
	 * tick is passed through unchanged.
	 */
	public static ResultCode join(UUID player, UUID clanId, long tick) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().accept(player, clanId, tick);
	}

	public static ResultCode decline(UUID player, UUID clanId) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().decline(player, clanId);
	}

	public static ResultCode joinByName(String player, UUID clanId, long tick) {
		ChampionsCoreServer.requireServerThreadStatic();
		// The name is resolved to a ServerPlayer through the server object. No match returns
		// NOT_FOUND without calling accept; otherwise that player's UUID is used.
		ServerPlayer online = ChampionsCoreServer.get().server().m_6846_().m_11255_(player);
		return online == null ? ResultCode.NOT_FOUND
				: ChampionsCoreServer.get().clans().accept(online.m_20148_(), clanId, tick);
	}

	public static ResultCode kick(UUID leader, UUID target) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().kick(leader, target);
	}

	public static ResultCode setRole(UUID leader, UUID target, ClanRole role) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().setRole(leader, target, role);
	}

	public static ResultCode createCustomRole(UUID leader, String role) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().createCustomRole(leader, role);
	}

	public static ResultCode assignCustomRole(UUID leader, UUID target, String role) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().assignCustomRole(leader, target, role);
	}

	public static ResultCode setCustomPermission(UUID leader, String role, String permission, boolean enabled) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().setCustomPermission(leader, role, permission, enabled);
	}

	public static ResultCode transfer(UUID leader, UUID target) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().transfer(leader, target);
	}

	public static ResultCode dissolve(UUID leader) {
		ChampionsCoreServer.requireServerThreadStatic();
		// Dissolving goes through ChampionsCoreServer.dissolveClan rather than the clan service,
		// unlike the other membership changes in this class.
		return ChampionsCoreServer.get().dissolveClan(leader);
	}


	/**
	 * Alias that returns exactly what clanIdOfPlayer returns for the same player.
	 */
	@Deprecated
	public static UUID instanceOfPlayer(UUID player) {
		return clanIdOfPlayer(player);
	}

        public static long clanAgeSeconds(String clanId) {
                ChampionsCoreServer.requireServerThreadStatic();
                ClanService service = ChampionsCoreServer.get().clans();
                UUID id = parseId(clanId);
                // Returns -1 both for text that is not a UUID and for an id with no snapshot, so
                // -1 means there is no such clan.
                if (id == null || service.snapshot(id) == null) {
                        return -1L;
                }
                long created = service.createdAtMillis(id);
                // A stored creation time of zero or less yields the fixed 315360000 instead of a
                // computed age. Otherwise elapsed milliseconds are divided down to whole seconds,
                // truncating, and floored at 0 if the clock reads earlier than the stored time.
                // Example: created 5500 ms ago gives 5.
                return created <= 0L ? 315360000L : Math.max(0L, (System.currentTimeMillis() - created) / 1000L);
        }

        public static long memberSinceSeconds(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                ClanService service = ChampionsCoreServer.get().clans();
                UUID id = parseId(player);
                // Same scheme as clanAgeSeconds, keyed on the player: -1 when the id is bad or the
                // player has no clan, and the fixed fallback when no join time is stored.
                if (id == null || service.clanOf(id) == null) {
                        return -1L;
                }
                long joined = service.joinedAtMillis(id);
                return joined <= 0L ? 315360000L : Math.max(0L, (System.currentTimeMillis() - joined) / 1000L);
        }

        public static boolean wasMemberWithin(String player, String clanId, long seconds) {
                ChampionsCoreServer.requireServerThreadStatic();
                UUID playerId = parseId(player);
                UUID clan = parseId(clanId);
                // Short-circuits to false if either id fails to parse, so memberWithin is never
                // called with a null id from here. The window is converted by windowMillis first.
                return playerId != null && clan != null
                                && ChampionsCoreServer.get().clans().memberWithin(playerId, clan, windowMillis(seconds));
        }

        public static String[] recentClansOf(String player, long seconds) {
                ChampionsCoreServer.requireServerThreadStatic();
                UUID playerId = parseId(player);
                if (playerId == null) {
                        return new String[0];
                }
                // Only the map's UUID keys are returned, as strings, and its values are dropped.
                // Array order follows the map's key iteration.
                return ChampionsCoreServer.get().clans()
                                .recentClans(playerId, windowMillis(seconds))
                                .keySet().stream().map(UUID::toString).toArray(String[]::new);
        }

        public static long rejoinCooldownSeconds(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                UUID id = parseId(player);
                // Rounds the remaining milliseconds up to whole seconds: 1 gives 1, 1500 gives 2,
                // and 0 gives 0. An unparseable id reports 0.
                return id == null ? 0L : (ChampionsCoreServer.get().clans().rejoinCooldownMillis(id) + 999L) / 1000L;
        }

	public static UUID clanIdOfPlayer(UUID player) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().clanIdOfPlayer(player);
	}

	public static ResultCode inviteForTicks(UUID leader, UUID clanId, UUID target, long ttlTicks) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().inviteForTicks(leader, clanId, target, ttlTicks);
	}

	public static boolean hasPermission(UUID player, String permission) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().hasPermission(player, permission);
	}

        public static ClanSnapshot findByName(String query) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().findByName(query);
        }

        public static ClanSnapshot findByTag(String tag) {
                ChampionsCoreServer.requireServerThreadStatic();
                return ChampionsCoreServer.get().clans().findByTag(tag);
        }

	public static ClanSnapshot info(UUID clanId) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().snapshot(clanId);
	}

	public static ClanSnapshot infoByPlayer(UUID player) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().snapshotOf(player);
	}

	public static ClanDetails details(UUID clanId) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().details(clanId);
	}

	public static Collection<ClanInviteSnapshot> invites(UUID clanId) {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().invites(clanId);
	}

	public static Set<String> permissionCatalog() {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().permissionCatalog();
	}

	public static Collection<ClanSnapshot> list() {
		ChampionsCoreServer.requireServerThreadStatic();
		return ChampionsCoreServer.get().clans().snapshots();
	}

	public static ResultCode addTruce(String a, String b) {
		// Delegates to the three-argument form with an empty reason.
		return addTruce(a, b, "");
	}

	public static ResultCode addTruce(String a, String b, String reason) {
		ChampionsCoreServer.requireServerThreadStatic();
		var core = ChampionsCoreServer.get();
		// Both sides are resolved with resolveClan, and the change is passed on with the actor
		// "api".
		return core.addTruce(core.resolveClan(a), core.resolveClan(b), "api", reason);
	}

	public static ResultCode removeTruce(String a, String b) {
		ChampionsCoreServer.requireServerThreadStatic();
		var core = ChampionsCoreServer.get();
		return core.removeTruce(core.resolveClan(a), core.resolveClan(b), "api");
	}

	public static boolean inTruce(String a, String b) {
		ChampionsCoreServer.requireServerThreadStatic();
		var core = ChampionsCoreServer.get();
		return core.truces().between(core.resolveClan(a), core.resolveClan(b));
	}

        public static boolean playersInTruce(String a, String b) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                UUID left = parseId(a);
                UUID right = parseId(b);
                // First checks the two player ids directly with opposed. Only if that is false are
                // both players' clans looked up and compared with between.
                return core.truces().opposed(left, right)
                                || core.truces().between(core.clans().clanOf(left), core.clans().clanOf(right));
        }

        public static String canProtectClanOf(String player, long seconds, long maxSeconds) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                // Differs from protectClanOf only by passing false as the last argument and always
                // using "api" as the source. Callers receive the name() of the returned value.
                return core.protectClan(core.clans().clanOf(parseId(player)), seconds, maxSeconds, "api", false).name();
        }

        public static String protectClanOf(String player, long seconds, long maxSeconds, String source) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                // A null source falls back to "api".
                return core.protectClan(core.clans().clanOf(parseId(player)), seconds, maxSeconds,
                                source == null ? "api" : source, true).name();
        }

        public static long clanPowerOf(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                return core.clanPowerOf(core.clans().clanOf(parseId(player)));
        }

        /**
         * Pure formatting through ClanPowerService.label, so there is no server-thread check.
         */
        public static String powerLabel(long power) {
                return ClanPowerService.label(power);
        }

        public static String siegeStatusJson(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                var config = core.config();
                UUID clan = core.clans().clanOf(parseId(player));
                JsonObject out = new JsonObject();
                // "clan" is always written, so callers can read it first. When it is false, the
                // object holds nothing else.
                out.addProperty("clan", clan != null);
                if (clan == null) {
                        return out.toString();
                }
                // The player's power is refreshed before the clan total is read, so the figures
                // below include that refresh.
                if (parseId(player) != null) {
                        core.power().refresh(parseId(player));
                }
                long power = core.clanPowerOf(clan);
                double ratio = config.siegeMinPowerRatio;
                var base = core.cores().findForClan(clan);
                out.addProperty("power", power);
                out.addProperty("powerLabel", powerLabel(power));
                // With power 1000 and ratio 0.5, minTargetPowerLabel labels ceil(1000*0.5)=500 and
                // maxAttackerPowerLabel labels floor(1000/0.5)=2000. A ratio or power of zero or
                // less writes "-", which also keeps a zero ratio out of the division.
                out.addProperty("minTargetPowerLabel", ratio > 0.0 && power > 0L ? powerLabel((long) Math.ceil(power * ratio)) : "-");
                out.addProperty("maxAttackerPowerLabel", ratio > 0.0 && power > 0L ? powerLabel((long) Math.floor(power / ratio)) : "-");
                // A clan for which findForClan returns null reports level 0.
                out.addProperty("coreLevel", base == null ? 0 : base.level);
                out.addProperty("maxLevelGap", config.siegeMaxCoreLevelGap);
                // Counts declarations in the rolling last 86,400,000 ms (24 hours), not since
                // midnight. Both the clan id and its member ids are passed.
                out.addProperty("declaredToday", core.sieges().history().declaredSince(
                                clan, core.clans().memberIds(clan), System.currentTimeMillis() - 86_400_000L));
                out.addProperty("maxPerDay", config.siegeMaxDeclarationsPerDay);
                out.addProperty("targetCooldownHours", config.siegeSameTargetCooldownHours);
                // Both durations are written as whole seconds, truncated from milliseconds.
                out.addProperty("shieldSeconds", core.protections().shieldMillis(clan) / 1000L);
                out.addProperty("protectionSeconds", core.protections().remainingMillis(clan) / 1000L);
                return out.toString();
        }

        public static boolean isClanOwnerOf(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                UUID id = parseId(player);
                // clanOf may return null for an unknown or unparsed player. A null snapshot then
                // makes the result false.
                var clan = core.clans().snapshot(core.clans().clanOf(id));
                return clan != null && id != null && id.equals(clan.owner());
        }

        public static long protectionSecondsOf(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                // Looks up protection through the player's clan. protectionSeconds instead
                // resolves a clan from text with resolveClan.
                return core.protections().remainingMillis(core.clans().clanOf(parseId(player))) / 1000L;
        }

        public static long protectionSeconds(String clan) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                return core.protections().remainingMillis(core.resolveClan(clan)) / 1000L;
        }

        public static String[] clanMemberNamesOf(String player) {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                UUID clan = core.clans().clanOf(parseId(player));
                if (clan == null) {
                        return new String[0];
                }
                // Each member id is looked up on the server, and ids with no result are filtered
                // out. The array can therefore be shorter than the clan's member count.
                return core.clans().memberIds(clan).stream()
                                .map(id -> core.server().m_6846_().m_11259_(id))
                                .filter(Objects::nonNull)
                                .map(member -> member.m_36316_().getName())
                                .toArray(String[]::new);
        }

        public static int releaseFromTruces(String player, String actor) {
                ChampionsCoreServer.requireServerThreadStatic();
                // A null actor falls back to "api", and the count comes straight from release.
                return ChampionsCoreServer.get().truces().release(parseId(player), actor == null ? "api" : actor);
        }

        public static String trucesJson() {
                ChampionsCoreServer.requireServerThreadStatic();
                var core = ChampionsCoreServer.get();
                JsonArray out = new JsonArray();
                // sync runs before list, so the rows reflect its outcome.
                core.truces().sync();
                for (TruceService.Truce truce : core.truces().list()) {
                        JsonObject row = new JsonObject();
                        row.addProperty("first", core.clanLabel(truce.first()));
                        row.addProperty("second", core.clanLabel(truce.second()));
                        row.addProperty("firstId", truce.first().toString());
                        row.addProperty("secondId", truce.second().toString());
                        row.addProperty("since", truce.createdAt());
                        row.addProperty("reason", truce.reason());
                        // Each row carries the size of each side's member collection, not the
                        // member names.
                        row.addProperty("firstPlayers", truce.firstMembers().size());
                        row.addProperty("secondPlayers", truce.secondMembers().size());
                        out.add(row);
                }
                return out.toString();
        }
}
