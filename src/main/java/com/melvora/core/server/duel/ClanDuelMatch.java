/*
 * Runs one clan duel: clans admit players during a timed preparation window and possibly
 * afterwards, players leave or have entries revoked, and the match ends as WON when the only
 * remaining active clan defeats the boss, or as CANCELLED. Most public methods first call
 * advance(now), which switches PREPARING to ACTIVE once now reaches preparationEndsAt. The maps
 * work together: living holds each admitted clan's live players, admittedPlayers maps each
 * admitted player to a clan, and eliminatedClans marks clans still in living that have no live
 * players. Late invasions open only if no rival clan joined during preparation.
 */
package com.melvora.core.server.duel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class ClanDuelMatch {
	public enum Phase { PREPARING, ACTIVE, WON, CANCELLED }
	/**
	 * Results of canJoin, which checks phase, then player state, then clan state, and returns the
	 * first failure.
	 */
	public enum Admission { OK, CLOSED, NO_CLAN, ALREADY_JOINED, PLAYER_ELIMINATED, CLAN_ELIMINATED, CLAN_FULL, INVASIONS_CLOSED }

	private final UUID id;
	private final UUID initiatorClan;
	private final long preparationEndsAt;
	/**
	 * A clan stays here with an empty set after its players leave, and it is listed in
	 * eliminatedClans. Only revokeEntry removes a clan key, once its last admission is undone.
	 */
	private final Map<UUID, Set<UUID>> living = new LinkedHashMap<>();
	/**
	 * Players stay here after leave, so a player who left gets PLAYER_ELIMINATED on a later join.
	 */
	private final Map<UUID, UUID> admittedPlayers = new LinkedHashMap<>();
	private final Map<UUID, Long> admittedAt = new HashMap<>();
	private final Set<UUID> revokedPlayers = new HashSet<>();
	/**
	 * Non-initiator clans that first joined during preparation. Lets revokeEntry recompute
	 * rivalJoinedDuringPreparation when such a clan is withdrawn.
	 */
	private final Set<UUID> preparationRivals = new HashSet<>();
	private final Set<UUID> eliminatedClans = new HashSet<>();
	private Phase phase = Phase.PREPARING;
	private boolean rivalJoinedDuringPreparation;
	private boolean lateInvasionsOpen;
	private UUID winner;
	public static final long ENTRY_UNDO_GRACE_MILLIS = 30_000L;

	public ClanDuelMatch(UUID matchId, UUID initiatorClanId, UUID firstPlayerId,
			long preparationStart, long preparationDuration) {
		id = Objects.requireNonNull(matchId);
		initiatorClan = Objects.requireNonNull(initiatorClanId);
		Objects.requireNonNull(firstPlayerId);
		if (preparationStart < 0 || preparationDuration < 0) {
			throw new IllegalArgumentException("Invalid preparation time");
		}
		// addExact throws ArithmeticException on overflow rather than wrapping to a time in the
		// past.
		preparationEndsAt = Math.addExact(preparationStart, preparationDuration);
		living.put(initiatorClanId, new LinkedHashSet<>(List.of(firstPlayerId)));
		admittedPlayers.put(firstPlayerId, initiatorClanId);
		admittedAt.put(firstPlayerId, preparationStart);
	}

	public void advance(long now) {
		if (phase == Phase.PREPARING && now >= preparationEndsAt) {
			phase = Phase.ACTIVE;
			// Computed once at the transition; later joins or revocations cannot change it.
			lateInvasionsOpen = !rivalJoinedDuringPreparation;
		}
	}

	public Admission canJoin(UUID playerId, UUID clanId, long now) {
		advance(now);
		// WON and CANCELLED admit nobody.
		if (phase != Phase.PREPARING && phase != Phase.ACTIVE) {
			return Admission.CLOSED;
		}
		if (clanId == null || playerId == null) {
			return Admission.NO_CLAN;
		}
		if (revokedPlayers.contains(playerId)) {
			return Admission.PLAYER_ELIMINATED;
		}
		UUID admittedClan = admittedPlayers.get(playerId);
		if (admittedClan != null) {
			// Rejoining the same clan while still alive is ALREADY_JOINED. Having left, or asking
			// for a different clan, is PLAYER_ELIMINATED.
			return admittedClan.equals(clanId) && living.get(admittedClan).contains(playerId)
					? Admission.ALREADY_JOINED
					: Admission.PLAYER_ELIMINATED;
		}
		if (eliminatedClans.contains(clanId)) {
			return Admission.CLAN_ELIMINATED;
		}
		if (!living.containsKey(clanId)) {
			// Eliminated clans still count toward the cap of three. For example, the initiator
			// plus two rivals, one of them eliminated, gives size 3 and CLAN_FULL.
			if (living.size() >= 3) {
				return Admission.CLAN_FULL;
			}
			if (phase == Phase.ACTIVE && !lateInvasionsOpen) {
				return Admission.INVASIONS_CLOSED;
			}
		}
		return Admission.OK;
	}

	/**
	 * Registra a entrada de um jogador pelo seu clan. Um clan rival novo que entra
	 * durante a preparação impede as invasões tardias quando a partida fica ACTIVE.
	 */
	public Admission join(UUID playerId, UUID clanId, long now) {
		Admission admission = canJoin(playerId, clanId, now);
		if (admission != Admission.OK) {
			return admission;
		}
		// Must be read before computeIfAbsent inserts the key.
		boolean newClan = !living.containsKey(clanId);
		living.computeIfAbsent(clanId, unused -> new LinkedHashSet<>()).add(playerId);
		admittedPlayers.put(playerId, clanId);
		admittedAt.put(playerId, now);
		if (newClan && phase == Phase.PREPARING && !clanId.equals(initiatorClan)) {
			rivalJoinedDuringPreparation = true;
			preparationRivals.add(clanId);
		}
		return Admission.OK;
	}

	/**
	 * Desfaz a entrada de um jogador de um clan não iniciador; o jogador não pode
	 * voltar a entrar. Se o clan fica sem jogadores admitidos, ele sai da partida,
	 * e durante a preparação as invasões tardias são recalculadas a partir dos
	 * rivais restantes.
	 */
	public boolean revokeEntry(UUID playerId, long now) {
		advance(now);
		if (phase != Phase.PREPARING && phase != Phase.ACTIVE) return false;
		UUID clanId = admittedPlayers.get(playerId);
		if (clanId == null || clanId.equals(initiatorClan)) return false;
		// Na preparação qualquer entrada pode ser desfeita; depois, só as entradas
		// feitas após o fim da preparação e dentro do prazo de desfazer.
		Long joinedAt = admittedAt.get(playerId);
		// Example with preparationEndsAt 1000: a join at 5000 can be undone until now reaches
		// 35000. Entries made during preparation cannot be undone once ACTIVE, because their
		// joinedAt is below preparationEndsAt.
		boolean quickThirdClanReset = phase == Phase.PREPARING
				|| (joinedAt != null && joinedAt >= preparationEndsAt
				&& now - joinedAt <= ENTRY_UNDO_GRACE_MILLIS);
		if (!quickThirdClanReset) return false;
		admittedPlayers.remove(playerId);
		admittedAt.remove(playerId);
		revokedPlayers.add(playerId);
		Set<UUID> clanPlayers = living.get(clanId);
		if (clanPlayers != null) clanPlayers.remove(playerId);
		// A clan with other admissions, including players who left, stays in living and is
		// eliminated if it has no live players. Otherwise the clan is dropped entirely, which
		// frees its slot.
		if (admittedPlayers.containsValue(clanId)) {
			if (clanPlayers != null && clanPlayers.isEmpty()) eliminatedClans.add(clanId);
		} else {
			living.remove(clanId);
			eliminatedClans.remove(clanId);
			preparationRivals.remove(clanId);
		}
		if (phase == Phase.PREPARING) {
			// Only during preparation, since lateInvasionsOpen is fixed once ACTIVE.
			rivalJoinedDuringPreparation = !preparationRivals.isEmpty();
		}
		if (activeClanCount() == 0) cancel();
		return true;
	}

	/**
	 * Retira um jogador admitido dos jogadores vivos; o clan é eliminado quando
	 * fica sem jogadores vivos, e a partida é cancelada sem clans ativos.
	 */
	public boolean leave(UUID playerId, long now) {
		advance(now);
		if (phase != Phase.PREPARING && phase != Phase.ACTIVE) return false;
		UUID clanId = admittedPlayers.get(playerId);
		// remove returns false for a player who already left, so a second leave returns false and
		// changes nothing.
		if (clanId == null || !living.get(clanId).remove(playerId)) return false;
		if (living.get(clanId).isEmpty()) eliminatedClans.add(clanId);
		if (activeClanCount() == 0) cancel();
		return true;
	}

	/**
	 * Revalida se um jogador registrado continua no clan com o qual entrou;
	 * caso contrário, retira-o da partida.
	 */
	public boolean verifyClan(UUID playerId, UUID clanId, long now) {
		UUID admittedClan = admittedPlayers.get(playerId);
		if (admittedClan == null) return false;
		if (!admittedClan.equals(clanId)) {
			// Any mismatch counts as leaving. The result is always false, even if the player had
			// already left.
			leave(playerId, now);
			return false;
		}
		return living.get(admittedClan).contains(playerId);
	}

	public boolean mayKillBoss(UUID playerId, long now) {
		advance(now);
		// The boss counts only when exactly one clan still has live players.
		if (phase != Phase.ACTIVE || activeClanCount() != 1) {
			return false;
		}
		UUID clanId = admittedPlayers.get(playerId);
		return clanId != null && living.get(clanId).contains(playerId);
	}

	public boolean bossDefeated(UUID playerId, long now) {
		if (!mayKillBoss(playerId, now)) {
			return false;
		}
		// The winner is the killer's clan, not the player.
		winner = admittedPlayers.get(playerId);
		phase = Phase.WON;
		lateInvasionsOpen = false;
		return true;
	}

	public void cancel() {
		// Terminal phases are never overwritten.
		if (phase == Phase.WON || phase == Phase.CANCELLED) {
			return;
		}
		phase = Phase.CANCELLED;
		lateInvasionsOpen = false;
	}

	public UUID id() { return id; }
	public UUID initiatorClan() { return initiatorClan; }
	public UUID winner() { return winner; }
	public Phase phase() { return phase; }
	public long preparationEndsAt() { return preparationEndsAt; }
	public int activeClanCount() { return living.size() - eliminatedClans.size(); }
	public int admittedClanCount() { return living.size(); }
	/**
	 * Invasions also close once three clans have been admitted.
	 */
	public boolean lateInvasionsOpen() { return phase == Phase.ACTIVE && lateInvasionsOpen && living.size() < 3; }
	/**
	 * Immutable snapshots, so callers cannot change match state through them.
	 */
	public Set<UUID> eliminatedClans() { return Set.copyOf(eliminatedClans); }
	public Map<UUID, UUID> admittedPlayers() { return Map.copyOf(admittedPlayers); }
	public Map<UUID, Set<UUID>> livingPlayers() {
		java.util.LinkedHashMap<UUID, Set<UUID>> copy = new java.util.LinkedHashMap<>();
		living.forEach((clanId, players) -> copy.put(clanId, Set.copyOf(players)));
		return Collections.unmodifiableMap(copy);
	}
}
