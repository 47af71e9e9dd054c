/*
 * Runs clan duels: a clan member opens a match, other clans join it, and a boss defeat settles it.
 * Each match lives in memory as an Arena wrapping a ClanDuelMatch, while DuelLedger holds the
 * persisted record, the start and invasion cooldowns, boss links and clan balances. Most public
 * queries call tick or revalidate first, so players who died or lost their clan are dropped and
 * closed matches are retired before an answer is given. Cancellations are written to the ledger by
 * persistCancellation, and retire clears the per-match maps in one place.
 */
package com.melvora.core.server.duel;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.LongSupplier;

import net.minecraft.server.level.ServerPlayer;

public final class ClanDuelService {
    /**
     * Per-match state: the live match, the coin reward, and the invasion and start cooldown
     * lengths already converted to milliseconds.
     */
    private record Arena(ClanDuelMatch match, BigInteger reward, long invasionMillis, long startMillis) {}

    public interface Players {
        java.util.UUID clan(java.util.UUID action);
        boolean living(java.util.UUID action);

        /** Whether the clan still exists. */
        boolean clanExists(java.util.UUID clan);
    }

    @FunctionalInterface
    public interface Settled { void settled(String match, java.util.UUID winner, java.util.Set<java.util.UUID> others); }
    private final DuelLedger ledger;
    private final Players players;
    private final LongSupplier clock;
    /**
     * 315,360,000 seconds is 3650 days; capping at this keeps seconds * 1000 well inside a long.
     */
    private static final long MAX_SECONDS = 315_360_000L;
    /** Notified when a boss defeat settles a duel. */
    private Settled settled = (match, winner, others) -> {};
    /**
     * A null listener becomes a no-op, so bossDefeated can always call settled without a null
     * check.
     */
    public void onSettled(Settled settled) { this.settled = settled == null ? (a, b, c) -> {} : settled; }
    /**
     * Insertion order makes tick, stop and busy visit matches in creation order.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    /**
     * Entries are removed only with remove(player, id), so retiring one match never clears a
     * player's mapping to another match.
     */
    private final Map<java.util.UUID, String> participantMatches = new HashMap<>();
    /** Previous and granted invasion cooldowns per match and invading clan. */
    private final Map<String, Map<java.util.UUID, long[]>> invasionGrants = new HashMap<>();
    /** Withheld reward kinds per match and clan, with the holders of each kind. */
    private final Map<String, Map<java.util.UUID, Map<String, Set<String>>>> withheld = new HashMap<>();

    public ClanDuelService(ChampionsCoreServer core, SqliteStore store) throws SQLException {
        this(new DuelLedger(store), new Players() {
            @Override public java.util.UUID clan(java.util.UUID action) { return core.clans().clanOf(action); }
            @Override public boolean living(java.util.UUID action) {
                ServerPlayer player = core.server().m_6846_().m_11259_(action);
                return player != null && player.m_6084_() && !player.m_213877_() && !player.m_5833_();
            }
            @Override public boolean clanExists(java.util.UUID clan) { return core.clans().snapshot(clan) != null; }
        }, System::currentTimeMillis);
    }
    /**
     * Collaborators are passed in directly, so the clock and the player lookups can be replaced
     * without a running server.
     */
    ClanDuelService(DuelLedger ledger, Players players, LongSupplier clock) {
        this.ledger = ledger;
        this.players = players;
        this.clock = clock;
    }

    /**
     * Rejects negative or oversized durations by throwing rather than by returning a code; for
     * example, 30 seconds becomes 30,000 ms.
     */
    private static long millis(long seconds) {
        if (seconds < 0 || seconds > MAX_SECONDS) throw new IllegalArgumentException("invalid_duration");
        return seconds * 1000L;
    }

    private static boolean open(ClanDuelMatch match) {
        return match.phase() == ClanDuelMatch.Phase.PREPARING ||
                match.phase() == ClanDuelMatch.Phase.ACTIVE;
    }

    /**
     * Reward and durations are parsed first and may throw before any other check runs. tick runs
     * before the busy check so that finished matches no longer count against the clan. The initial
     * record stores only the phase and the reward; the start cooldown is not reserved here but
     * when a boss is attached.
     */
    public String create(String id, java.util.UUID player, long prep, String reward, long start, long invasion) throws SQLException {
        BigInteger amount = DuelLedger.amount(reward);
        long prepMillis = millis(prep), startMillis = millis(start), invasionMillis = millis(invasion);
        if (id == null || id.isBlank() || id.length() > 128) return "invalid_match";
        if (ledger.match(id) != null) return "match_exists";
        tick();
        if (!players.living(player)) return "not_alive";
        java.util.UUID clan = players.clan(player);
        if (clan == null || !players.clanExists(clan)) return "no_clan";
        if (busy(clan)) return "clan_busy";
        long now = clock.getAsLong();
        if (ledger.cooldown("starts", clan) > now) return "start_cooldown";
        ClanDuelMatch match = new ClanDuelMatch(java.util.UUID.randomUUID(), clan, player, now, prepMillis);
        JsonObject initial = new JsonObject();
        initial.addProperty("phase", "preparing");
        initial.addProperty("reward", amount.toString());
        ledger.saveMatch(id, initial, null, null, 0L);
        arenas.put(id, new Arena(match, amount, invasionMillis, startMillis));
        participantMatches.put(player, id);
        return "ok";
    }

    /**
     * A clan counts as busy only while an open match still holds at least one living member of it;
     * an empty entry does not block.
     */
    private boolean busy(java.util.UUID clan) {
        return arenas.values().stream().anyMatch(a -> open(a.match) &&
                a.match.livingPlayers().containsKey(clan) &&
                !a.match.livingPlayers().get(clan).isEmpty());
    }
    public boolean clanInConflict(java.util.UUID clan) { return clan != null && busy(clan); }

    /**
     * The match's own admission verdict is returned as its lowercase enum name. The player is then
     * refused if their clan is verified or has living members in any other open match. The
     * invasion cooldown is checked only for clans that have no entry in this match yet.
     */
    public String canJoin(String id, java.util.UUID player) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        if (arena == null) return "not_found";
        if (!players.living(player)) return "not_alive";
        java.util.UUID clan = players.clan(player);
        if (clan == null || !players.clanExists(clan)) return "no_clan";
        long now = clock.getAsLong();
        ClanDuelMatch.Admission admission = arena.match.canJoin(player, clan, now);
        if (admission != ClanDuelMatch.Admission.OK) return admission.name().toLowerCase(Locale.ROOT);
        for (Arena other : arenas.values()) {
            if (other != arena && open(other.match) && (other.match.verifyClan(player, clan, now) ||
                    other.match.livingPlayers().getOrDefault(clan, java.util.Set.of()).size() > 0)) return "clan_busy";
        }
        if (!arena.match.livingPlayers().containsKey(clan) && ledger.cooldown("invasions", clan) > now) {
            return "invasion_cooldown";
        }
        return "ok";
    }

    /**
     * A clan entering the match for the first time has its invasion cooldown set to now plus
     * invasionMillis, for example 1,000,000 + 60,000 = 1,060,000. The previous and granted values
     * are kept so the grant can be rolled back. Math.addExact throws on overflow instead of
     * wrapping.
     */
    public String join(String id, java.util.UUID player) throws SQLException {
        String check = canJoin(id, player);
        if (!"ok".equals(check)) return check;
        Arena arena = arenas.get(id);
        java.util.UUID clan = players.clan(player);
        long now = clock.getAsLong();
        if (!arena.match.livingPlayers().containsKey(clan)) {
            long old = ledger.cooldown("invasions", clan);
            long until = Math.addExact(now, arena.invasionMillis);
            ledger.saveMatch(id, ledger.match(id), "invasions", clan, until);
            invasionGrants.computeIfAbsent(id, k -> new HashMap<>()).put(clan, new long[]{old, until});
        }
        String outcome = arena.match.join(player, clan, now).name().toLowerCase(Locale.ROOT);
        // The player is mapped to this match only when the match itself accepted the join.
        if ("ok".equals(outcome)) participantMatches.put(player, id);
        return outcome;
    }

    /** Revokes only the entrant's admission. */
    public boolean revokeEntry(String id, java.util.UUID player) throws SQLException {
        // The clan is read before the revocation so it is still known afterwards for the invasion
        // refund.
        Arena current = arenas.get(id);
        if (current == null || !open(current.match)) return false;
        java.util.UUID clan = current.match.admittedPlayers().get(player);
        if (!current.match.revokeEntry(player, clock.getAsLong())) {
            persistCancellation(id, current.match);
            return false;
        }
        participantMatches.remove(player, id);
        // The invasion cooldown is given back only once the clan has no living entry left in the
        // match.
        if (!current.match.livingPlayers().containsKey(clan)) giveBackInvasion(id, clan);
        // Persist a cancellation caused by the revocation.
        persistCancellation(id, current.match);
        return true;
    }

    /**
     * Index 0 of a grant is the cooldown before joining and index 1 the value granted. The old
     * value is restored only if the ledger still holds exactly the granted value, so a newer
     * cooldown is not overwritten. For example, with a grant {0, 1,060,000} and a stored
     * 1,060,000, the cooldown goes back to 0.
     */
    private void giveBackInvasion(String id, java.util.UUID clan) throws SQLException {
        Map<java.util.UUID, long[]> reservations = invasionGrants.get(id);
        long[] grant = reservations == null ? null : reservations.remove(clan);
        JsonObject stored = ledger.match(id);
        if (grant != null && stored != null && ledger.cooldown("invasions", clan) == grant[1]) {
            ledger.saveMatch(id, stored, "invasions", clan, grant[0]);
        }
    }

    /**
     * Every arena is asked to drop the player, not only the one in participantMatches. Retiring
     * closed matches is left to the next tick or revalidate.
     */
    public boolean leave(java.util.UUID player) throws SQLException {
        boolean changed = false;
        for (Map.Entry<String, Arena> entry : arenas.entrySet()) {
            changed |= entry.getValue().match.leave(player, clock.getAsLong());
            persistCancellation(entry.getKey(), entry.getValue().match);
        }
        return changed;
    }

    public void tick() throws SQLException {
        // The keys are copied because revalidate can retire arenas and remove them from the map
        // during the loop.
        for (String id : List.copyOf(arenas.keySet())) revalidate(id);
    }

    /**
     * A null or unknown id yields null, which lets callers pass a missing participantMatches or
     * boss lookup straight in. A member who is no longer living, or whose clan was deleted, is
     * made to leave; the rest are checked against their current clan. The match is advanced after
     * these checks, and a closed match is retired and reported as null.
     */
    private Arena revalidate(String id) throws SQLException {
        Arena arena = arenas.get(id);
        if (arena == null) return null;
        ClanDuelMatch match = arena.match;
        long now = clock.getAsLong();
        if (open(match)) {
            for (Map.Entry<java.util.UUID, Set<java.util.UUID>> team : match.livingPlayers().entrySet()) {
                for (java.util.UUID action : team.getValue()) {
                    if (!players.living(action) || !players.clanExists(team.getKey())) match.leave(action, now);
                    else match.verifyClan(action, players.clan(action), now);
                }
            }
            match.advance(now);
        }
        persistCancellation(id, match);
        if (!open(match)) {
            retire(id, arena);
            return null;
        }
        return arena;
    }

    /**
     * Clears every per-match map so that withholds and invasion grants do not carry over to a
     * later match with the same id.
     */
    private void retire(String id, Arena arena) {
        arenas.remove(id); withheld.remove(id); invasionGrants.remove(id);
        arena.match.admittedPlayers().keySet().forEach(player -> participantMatches.remove(player, id));
    }

    /**
     * Writes the cancelled phase at most once; a record already marked cancelled is left alone.
     */
    private void persistCancellation(String id, ClanDuelMatch match) throws SQLException {
        if (match.phase() != ClanDuelMatch.Phase.CANCELLED) return;
        JsonObject stored = ledger.match(id);
        if ("cancelled".equals(stored.get("phase").getAsString())) return;
        stored.addProperty("phase", "cancelled");
        ledger.saveMatch(id, stored, null, null, 0L);
    }

    /**
     * The stored record is marked cancelled before the in-memory match is cancelled and retired.
     */
    public void cancel(String id) throws SQLException {
        Arena arena = arenas.get(id);
        if (arena == null || !open(arena.match)) return;
        JsonObject stored = ledger.match(id);
        stored.addProperty("phase", "cancelled");
        ledger.saveMatch(id, stored, null, null, 0L);
        arena.match.cancel();
        retire(id, arena);
    }

    /**
     * The "all" reward applies both coins and rank. Holders are kept sorted in a TreeSet, and
     * releasing the last holder of a kind removes that kind. The method returns true even if the
     * release matched no holder.
     */
    public boolean withhold(String id, java.util.UUID clan, String reward,
                            String holder, boolean hold) {
        Arena arena = arenas.get(id);
        if (arena == null || !open(arena.match) || clan == null || holder == null || holder.isBlank() || holder.length() > 64) return false;
        List<String> kinds = switch (reward == null ? "" : reward) {
            case "coins" -> List.of("coins");
            case "rank" -> List.of("rank");
            case "all" -> List.of("coins", "rank");
            default -> List.of();
        };
        if (kinds.isEmpty()) return false;
        Map<String, Set<String>> holds = withheld.computeIfAbsent(id, k -> new HashMap<>())
                .computeIfAbsent(clan, k -> new HashMap<>());
        for (String kind : kinds) {
            if (hold) holds.computeIfAbsent(kind, k -> new TreeSet<>()).add(holder);
            else {
                Set<String> bound = holds.get(kind);
                if (bound != null) {
                    bound.remove(holder);
                    if (bound.isEmpty()) holds.remove(kind);
                }
            }
        }
        return true;
    }

    /**
     * Gives kind:holder pairs sorted by kind and then by holder, joined with semicolons. For
     * example, coins held by "a" and "b" and rank held by "a" give "coins:a;coins:b;rank:a". It
     * returns an empty string when nothing is held.
     */
    public String withheld(String id, java.util.UUID clan) {
        Map<String, Set<String>> holds = withheld.getOrDefault(id, Map.of())
                .getOrDefault(clan, Map.of());
        StringJoiner out = new StringJoiner(";");
        new TreeMap<>(holds).forEach((kind, holders) -> holders.forEach(holder ->
                out.add(kind + ":" + holder)));
        return out.toString();
    }

    private boolean held(String id, java.util.UUID clan, String kind) {
        Set<String> holders = withheld.getOrDefault(id, Map.of())
                .getOrDefault(clan, Map.of())
                .get(kind);
        return holders != null && !holders.isEmpty();
    }

    /**
     * Cancels every match that is still open and retires it.
     */
    public void stop() throws SQLException {
        for (String id : List.copyOf(arenas.keySet())) cancel(id);
    }

    /**
     * The live phase is preferred; once a match is retired, the persisted phase is returned, or
     * "not_found" if there is no record.
     */
    public String phase(String id) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        if (arena != null) return arena.match.phase().name().toLowerCase(Locale.ROOT);
        JsonObject stored = ledger.match(id);
        return stored == null ? "not_found" : stored.get("phase").getAsString();
    }

    public String winner(String id) {
        JsonObject stored = ledger.match(id);
        return stored == null || !stored.has("winner") ? "" : stored.get("winner").getAsString();
    }
    public int activeClans(String id) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        return arena == null || !open(arena.match) ? 0 : arena.match.activeClanCount();
    }
    /**
     * Rounds the remaining milliseconds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 =
     * 2, and any overdue value is clamped to 0.
     */
    public long remainingPreparation(String id) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        return arena == null || arena.match.phase() != ClanDuelMatch.Phase.PREPARING
                ? 0 : Math.max(0, (arena.match.preparationEndsAt() - clock.getAsLong() + 999) / 1000);
    }
    /**
     * Gives the clan's 1-based position in the match's livingPlayers key order, or 0 for a player
     * who is not a verified participant.
     */
    public int clanSlot(String id, java.util.UUID player) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        if (arena == null || !open(arena.match) ||
                !arena.match.verifyClan(player, players.clan(player), clock.getAsLong())) return 0;
        int slot = 0; java.util.UUID clan = players.clan(player);
        for (java.util.UUID entry : arena.match.livingPlayers().keySet()) {
            slot++; if (entry.equals(clan)) return slot;
        }
        return 0;
    }

    /**
     * A boss already linked to a match succeeds only for that same match, and a match that already
     * has a boss refuses another. Attaching the boss reserves the initiator clan's start cooldown
     * at now plus startMillis.
     */
    public boolean attachBoss(String id, java.util.UUID boss) throws SQLException {
        tick();
        Arena arena = arenas.get(id);
        if (arena == null || !open(arena.match)) return false;
        String existing = ledger.matchForBoss(boss);
        JsonObject stored = ledger.match(id);
        if (existing != null) return id.equals(existing);
        if (stored.has("boss")) return false;
        stored.addProperty("boss", boss.toString());
        // Records the boss and reserves the initiator's start cooldown in one save.
        ledger.saveMatch(id, stored, "starts", arena.match.initiatorClan(), Math.addExact(clock.getAsLong(), arena.startMillis));
        return true;
    }
    public boolean isDuelBoss(java.util.UUID entity) { return ledger.matchForBoss(entity) != null; }
    /**
     * Damage is allowed only in an ACTIVE match and only for a living player verified in one of
     * its clans.
     */
    public boolean bossDamageAllowed(java.util.UUID boss, java.util.UUID player) throws SQLException {
        Arena arena = revalidate(ledger.matchForBoss(boss));
        return arena != null && arena.match.phase() == ClanDuelMatch.Phase.ACTIVE &&
                players.living(player) && arena.match.verifyClan(player, players.clan(player), clock.getAsLong());
    }
    /**
     * Returns false only when the match is ACTIVE and exactly one clan is left; in every other
     * case, including an unknown boss, it returns true.
     */
    public boolean bossHealthFloor(java.util.UUID boss) throws SQLException {
        Arena arena = revalidate(ledger.matchForBoss(boss));
        return arena == null || arena.match.phase() != ClanDuelMatch.Phase.ACTIVE ||
                arena.match.activeClanCount() != 1;
    }
    /**
     * The ledger settles the match first, paying zero when coins are withheld and recording the
     * hold string. Only if that succeeds is the match told the boss fell. A withheld rank returns
     * early and skips the listener. The other clans are the living clans minus the winner, and
     * exceptions from the listener are logged and not passed on.
     */
    public boolean bossDefeated(java.util.UUID boss, java.util.UUID player) throws SQLException {
        if (!bossDamageAllowed(boss, player)) return false;
        String id = ledger.matchForBoss(boss);
        Arena arena = arenas.get(id);
        long now = clock.getAsLong();
        if (!arena.match.mayKillBoss(player, now)) {
            return false;
        }
        java.util.UUID clan = players.clan(player);
        boolean coinsWithheld = held(id, clan, "coins");
        boolean rankWithheld = held(id, clan, "rank");
        String door = withheld(id, clan);
        if (!"ok".equals(ledger.settle(id, clan,
                coinsWithheld ? BigInteger.ZERO : arena.reward, door)))
            return false;
        boolean applied = arena.match.bossDefeated(player, now);
        if (applied) {
            retire(id, arena);
            if (!door.isEmpty()) System.out.println("[ChampionsCore] Duel " + id +
                    " clan reward withheld: clan=" + clan + " holds=" + door);
            // A withheld rank skips the settlement listener.
            if (rankWithheld) return true;
            java.util.UUID winner = arena.match.winner();
            java.util.Set<java.util.UUID> others = new LinkedHashSet<>(arena.match.livingPlayers().keySet());
            others.remove(winner);
            try { settled.settled(id, winner, Set.copyOf(others)); }
            catch (RuntimeException failure) { System.err.println("[ChampionsCore] Duel settle listener failed: " + failure.getClass().getSimpleName()); }
        }
        return applied;
    }
    /**
     * Requires the player's mapped match to still be open, the player to be living, and their clan
     * to verify.
     */
    public boolean isParticipant(java.util.UUID player) throws SQLException {
        Arena arena = revalidate(participantMatches.get(player));
        return arena != null && players.living(player) &&
                arena.match.verifyClan(player, players.clan(player), clock.getAsLong());
    }
    /**
     * Two players who are both outside any duel keep normal combat. Otherwise damage needs both
     * players in the same ACTIVE match, both living and verified, and in different clans. Any
     * mixed case, such as one player in a duel and one outside, is refused.
     */
    public boolean playerDamageAllowed(java.util.UUID attacker, java.util.UUID defender) throws SQLException {
        String attackerMatch = participantMatches.get(attacker);
        String defenderMatch = participantMatches.get(defender);
        Arena attackerArena = revalidate(attackerMatch);
        Arena defenderArena = Objects.equals(attackerMatch, defenderMatch) ?
                attackerArena : revalidate(defenderMatch);
        if (attackerArena == null && defenderArena == null) return true;
        if (attackerArena == null || defenderArena == null || attackerArena != defenderArena ||
                attackerArena.match.phase() != ClanDuelMatch.Phase.ACTIVE ||
                !players.living(attacker) || !players.living(defender)) return false;
        long now = clock.getAsLong();
        return attackerArena.match.verifyClan(attacker, players.clan(attacker), now) &&
                attackerArena.match.verifyClan(defender, players.clan(defender), now) &&
                !Objects.equals(players.clan(attacker), players.clan(defender));
    }

    public String balance(java.util.UUID clan) { return ledger.balance(clan); }

    /**
     * Wallet changes are passed to the ledger only for clans that still exist.
     */
    public String wallet(java.util.UUID clan, String action, String amount, String reference) throws SQLException {
        if (!players.clanExists(clan)) return "no_clan";
        return ledger.mutate(clan, action, amount, reference);
    }
}
