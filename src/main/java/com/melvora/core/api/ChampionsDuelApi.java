/*
 * Static entry points for clan duels, boss checks, wallets and permissions, each turning string
 * identifiers into UUIDs and delegating to the duel service of the running core server. Every
 * public method except cancel goes through safe, which first runs the server-thread check and then
 * maps malformed input to a per-method fallback and SQLException to a per-method failure value.
 * Callers therefore receive status strings, booleans or zeros rather than exceptions. cancel is
 * the one method that reports storage errors by throwing.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.duel.ClanDuelService;
import com.melvora.core.server.duel.DuelPermissions;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsDuelApi {

  private ChampionsDuelApi() {
  }

  /**
   * Lets a lambda throw the checked SQLException, which the java.util.function types cannot
   * declare, so safe can catch it explicitly.
   */
  @FunctionalInterface private interface Call<T> { T run() throws SQLException; }

  /**
   * Asserts the server thread before fetching the service, so every path through here, cancel
   * included, performs that check.
   */
  private static ClanDuelService service() {
    ChampionsCoreServer.requireServerThreadStatic();
    return ChampionsCoreServer.get().duels();
  }

  /** Runs the call on the server thread; bad input yields {@code fallback}, storage errors {@code failure}. */
  private static <T> T safe(Call<T> call, T fallback, T failure) {
    // Called before the try so anything thrown by the thread check reaches the caller instead of
    // becoming the fallback; the lambda calls service() again when it runs.
    service();
    try {
      return call.run();
    } catch (IllegalArgumentException | NullPointerException ignored) {
      // Malformed or null UUID strings and arguments the service rejects all end up here.
      return fallback;
    } catch (SQLException error) {
      return failure;
    }
  }

  /** Parses a UUID and rejects any non-canonical spelling. */
  private static UUID uuid(String value) {
    // fromString accepts shortened groups, so "1-2-3-4-5" parses, but its toString is
    // "00000001-0002-0003-0004-000000000005"; the comparison below rejects it while still allowing
    // upper-case hex. A null value throws NullPointerException, which safe also maps to the
    // fallback.
    UUID parsed = UUID.fromString(value);
    if (!parsed.toString().equalsIgnoreCase(value)) {
      throw new IllegalArgumentException("invalid_uuid");
    }
    return parsed;
  }

  public static String create(
      String ownerId,
      String requestId,
      long bossMaxHp,
      String bossId,
      long preparationTicks,
      long matchTicks) {
    // Only requestId is parsed; ownerId, bossId and the tick and HP values reach the service
    // unchanged.
    return safe(
        () ->
            service().create(ownerId, uuid(requestId), bossMaxHp, bossId, preparationTicks, matchTicks),
        "invalid",
        "persistence_failure");
  }

  public static String join(String clanId, String playerId) {
    return safe(
        () -> service().join(clanId, uuid(playerId)), "invalid", "persistence_failure");
  }


  public static String canJoin(String clanId, String playerId) {
    return safe(() -> service().canJoin(clanId, uuid(playerId)), "invalid", "persistence_failure");
  }

  public static boolean leave(String playerId) {
    // Fallback and failure are both false, so a false result cannot tell bad input from a storage
    // error; the other boolean and numeric wrappers behave the same way, except bossHealthFloor.
    return safe(() -> service().leave(uuid(playerId)), false, false);
  }

  public static boolean revokeEntry(String ownerId, String slotId) {
    return safe(() -> service().revokeEntry(ownerId, uuid(slotId)), false, false);
  }

  public static void cancel(String ownerId) {
    // Not wrapped in safe: argument exceptions from the service propagate, and a storage failure
    // is rethrown as IllegalStateException with the SQLException as cause.
    try {
      service().cancel(ownerId);
    } catch (SQLException error) {
      throw new IllegalStateException("persistence_failure", error);
    }
  }

  public static String phase(String ownerId) {
    // Bad input reads as "not_found", which stays distinct from "persistence_failure".
    return safe(() -> service().phase(ownerId), "not_found", "persistence_failure");
  }

  public static String winner(String ownerId) {
    // Bad input and storage errors both yield the empty string.
    return safe(() -> service().winner(ownerId), "", "");
  }

  public static int activeClans(String ownerId) {
    return safe(() -> service().activeClans(ownerId), 0, 0);
  }

  public static long remainingPreparation(String ownerId) {
    return safe(() -> service().remainingPreparation(ownerId), 0L, 0L);
  }

  public static int clanSlot(String ownerId, String clanId) {
    return safe(() -> service().clanSlot(ownerId, uuid(clanId)), 0, 0);
  }

  public static boolean attachBoss(String playerId, String bossId) {
    return safe(() -> service().attachBoss(playerId, uuid(bossId)), false, false);
  }
  public static boolean bossDamageAllowed(String entityId, String attackerId) {
    return safe(
        () -> service().bossDamageAllowed(uuid(entityId), uuid(attackerId)), false, false);
  }

  public static boolean bossHealthFloor(String entityId) {
    // Unlike the other boolean checks, errors here yield true.
    return safe(() -> service().bossHealthFloor(uuid(entityId)), true, true);
  }

  public static boolean bossDefeated(String entityId, String killerId) {
    return safe(() -> service().bossDefeated(uuid(entityId), uuid(killerId)), false, false);
  }

  public static boolean isDuelBoss(String entityId) {
    return safe(() -> service().isDuelBoss(uuid(entityId)), false, false);
  }

  public static boolean isParticipant(String playerId) {
    return safe(() -> service().isParticipant(uuid(playerId)), false, false);
  }
  public static boolean playerDamageAllowed(String attackerId, String targetId) {
    return safe(() -> service().playerDamageAllowed(uuid(attackerId), uuid(targetId)), false, false);
  }

  public static String balance(String playerId) {
    return safe(
        () -> service().balance(uuid(playerId)), "invalid", "persistence_failure");
  }

  public static String credit(String playerId, String amount, String reason) {
    // The operation string "credit", "debit" or "set" selects the wallet action in the service,
    // and amount is passed as the raw string.
    return wallet(playerId, amount, reason, "credit");
  }

  public static String debit(String playerId, String amount, String reason) {
    return wallet(playerId, amount, reason, "debit");
  }

  public static String setBalance(String playerId, String balance, String reason) {
    return wallet(playerId, balance, reason, "set");
  }

  private static String wallet(String playerId, String amount, String reason, String operation) {
    return safe(
        () -> service().wallet(uuid(playerId), amount, reason, operation),
        "invalid",
        "persistence_failure");
  }

  /** True when the player is online and owns their clan. */
  public static boolean canSpend(String playerId) {
    // The duel service is not consulted here, but safe still runs the server-thread check first.
    return safe(
        () -> {
          ChampionsCoreServer core = ChampionsCoreServer.get();
          UUID parsed = uuid(playerId);
          // The server lookup and the clan snapshot must both be non-null, and the snapshot owner
          // must equal the parsed id; otherwise the result is false.
          ServerPlayer player = core.server().m_6846_().m_11259_(parsed);
          ClanSnapshot clan = core.clans().snapshotOf(parsed);
          return player != null && clan != null && parsed.equals(clan.owner());
        },
        false,
        false);
  }

  public static boolean canAdmin(String playerId) {
    // Like canSpend, this bypasses the duel service apart from the thread check in safe.
    return safe(() -> DuelPermissions.allowed(uuid(playerId)), false, false);
  }

  public static boolean withhold(
      String ownerId, String entityId, String bossId, String reason, boolean enabled) {
    return safe(
        () -> service().withhold(ownerId, uuid(entityId), bossId, reason, enabled), false, false);
  }

  public static String withheld(String ownerId, String entityId) {
    return safe(() -> service().withheld(ownerId, uuid(entityId)), "", "");
  }
}
