/*
 * Keeps duel wallet balances, per-phase cooldowns and match records in memory, mirrored from a
 * SQLite-backed store that is read once at construction and written through a store transaction
 * before the maps change. Construction rejects malformed or duplicate data and cancels any match
 * left in preparing or active phase. Wallet changes go through apply, which saves a receipt per
 * operation id: a repeated request with the same fingerprint returns ok without changing the
 * balance again, and a different request under a used id is refused. Settling a match marks it won
 * and credits the winner in the same transaction as the wallet and receipt.
 */
package com.melvora.core.server.duel;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Durable, validated and current in-memory state for all duel boundaries. */
public final class DuelLedger {

  /**
   * The largest 78-digit number; amount and apply both cap values here, so a stored balance always
   * fits the length that amount accepts when it is reloaded.
   */
  public static final BigInteger MAX_AMOUNT = BigInteger.TEN.pow(78).subtract(BigInteger.ONE);

  private final SqliteStore store;
  private final Map<UUID, BigInteger> wallets = new HashMap<>();
  private final Map<String, JsonObject> matches = new HashMap<>();
  /**
   * Maps a boss UUID to the id of the match that names it, so a boss can be found in only one
   * match.
   */
  private final Map<UUID, String> bossMatches = new HashMap<>();
  /**
   * Keyed by "phase:account" and holding the until value saved with that cooldown.
   */
  private final Map<String, Long> cooldowns = new HashMap<>();

  public DuelLedger(SqliteStore store) throws SQLException {
    this.store = store;
    // A missing balance field, an unparseable id or an invalid amount throws here and aborts
    // construction.
    for (SqliteStore.Document document : store.load("duel_wallet")) {
      wallets.put(UUID.fromString(document.id()),
          amount(document.payload().getAsJsonObject().get("balance").getAsString()));
    }
    for (SqliteStore.Document document : store.load("duel_cooldown")) {
      long until = document.payload().getAsJsonObject().get("until").getAsLong();
      if (until < 0) throw new IllegalStateException("corrupt_duel_cooldown");
      cooldowns.put(document.id(), until);
    }
    for (SqliteStore.Document document : store.load("duel_match")) {
      JsonObject match = document.payload().getAsJsonObject();
      String phase = match.get("phase").getAsString();
      // Only these four phases are accepted; any other value marks the stored match as corrupt.
      if (!Set.of("preparing", "active", "won", "cancelled").contains(phase)) {
        throw new IllegalStateException("corrupt_duel_match");
      }
      matches.put(document.id(), match);
      // Map.put returns the earlier match id for the same boss, so a second match naming that boss
      // fails construction.
      if (match.has("boss") && bossMatches.put(UUID.fromString(match.get("boss").getAsString()), document.id()) != null) {
        throw new IllegalStateException("duplicate_duel_boss");
      }
    }
    for (String type : List.of("duel_wallet", "duel_cooldown", "duel_match")) {
      // Construction also fails when the store reports any invalid document of these three types.
      if (!store.invalidDocuments(type).isEmpty()) throw new IllegalStateException("corrupt_" + type);
    }
    // Matches cut off mid-duel are cancelled in one transaction; the cached objects are changed in
    // place, so the maps already show cancelled.
    store.transaction(tx -> {
      for (Map.Entry<String, JsonObject> entry : matches.entrySet()) {
        JsonObject match = entry.getValue();
        if (Set.of("preparing", "active").contains(match.get("phase").getAsString())) {
          match.addProperty("phase", "cancelled");
          tx.save("duel_match", entry.getKey(), match);
        }
      }
      return null;
    });
  }

  public static BigInteger amount(String raw) {
    // Only plain digit strings pass: "007" becomes 7, while "", "-5" and "1.0" throw; the length
    // check also limits the size parsed.
    if (raw == null || raw.length() > 78 || !raw.matches("[0-9]+")) {
      throw new IllegalArgumentException("invalid_amount");
    }
    BigInteger value = new BigInteger(raw);
    if (value.compareTo(MAX_AMOUNT) > 0) throw new IllegalArgumentException("invalid_amount");
    return value;
  }

  public String balance(UUID account) {
    // An account with no wallet reports "0".
    return wallets.getOrDefault(account, BigInteger.ZERO).toString();
  }

  public long cooldown(String phase, UUID account) {
    return cooldowns.getOrDefault(phase + ":" + account, 0L);
  }

  public JsonObject match(String id) {
    JsonObject match = matches.get(id);
    // Returns a deep copy, so callers can change matches only through saveMatch or settle.
    return match == null ? null : match.deepCopy();
  }

  public String matchForBoss(UUID boss) {
    return bossMatches.get(boss);
  }

  /**
   * Store writes come first and the maps update only after the transaction returns, so a failing
   * transaction leaves memory unchanged; a null phase skips the cooldown write.
   */
  public void saveMatch(String id, JsonObject value, String phase, UUID account, long until)
      throws SQLException {
    JsonObject match = value.deepCopy();
    store.transaction(tx -> {
      tx.save("duel_match", id, match);
      if (phase != null) {
        JsonObject cooldown = new JsonObject();
        cooldown.addProperty("until", until);
        tx.save("duel_cooldown", phase + ":" + account, cooldown);
      }
      return null;
    });
    matches.put(id, match);
    if (phase != null) cooldowns.put(phase + ":" + account, until);
    if (match.has("boss")) bossMatches.put(UUID.fromString(match.get("boss").getAsString()), id);
  }

  public String mutate(UUID account, String rawAmount, String operationId, String operation)
      throws SQLException {
    // The id must be 1 to 160 non-blank characters; the "wallet:" prefix keeps these receipts
    // apart from the "duel:" receipts of settlements.
    if (operationId == null || operationId.isBlank() || operationId.length() > 160) {
      return "invalid_operation";
    }
    return apply(account, amount(rawAmount), "wallet:" + operationId, operation, null, null);
  }

  public String settle(String id, UUID winner, BigInteger reward) throws SQLException {
    // An empty withheld value means no withheld field is added.
    return settle(id, winner, reward, "");
  }

  public String settle(String id, UUID winner, BigInteger reward, String withheldReward)
      throws SQLException {
    // The copy lets the phase and winner change without touching the cache until apply saves it.
    JsonObject match = match(id);
    if (match == null || "cancelled".equals(match.get("phase").getAsString())) return "closed";
    if ("won".equals(match.get("phase").getAsString())) return "already_settled";
    match.addProperty("phase", "won");
    match.addProperty("winner", winner.toString());
    if (withheldReward != null && !withheldReward.isEmpty()) {
      match.addProperty("withheld", withheldReward);
    }
    // A repeated settle after success stops at already_settled before the receipt is checked.
    return apply(winner, reward, "duel:" + id, "credit", id, match);
  }

  private String apply(UUID account, BigInteger value, String id, String operation, String matchId,
      JsonObject updatedMatch) throws SQLException {
    // A credit of 50 to account A gives "credit:A:50"; the same id with another amount or account
    // gives operation_conflict.
    String fingerprint = operation + ":" + account + ":" + value;
    JsonElement previous = store.loadOne("duel_receipt", id);
    if (previous != null) {
      return fingerprint.equals(previous.getAsJsonObject().get("request").getAsString())
          ? "ok" : "operation_conflict";
    }
    BigInteger previousBalance = wallets.getOrDefault(account, BigInteger.ZERO);
    // With a balance of 30, debit 50 gives -20 and returns insufficient_funds with nothing
    // written; set ignores the old balance.
    BigInteger updated = switch (operation) {
      case "credit" -> previousBalance.add(value);
      case "debit" -> previousBalance.subtract(value);
      case "set" -> value;
      // An unknown operation throws rather than returning a status string.
      default -> throw new IllegalArgumentException("invalid_operation");
    };
    if (updated.signum() < 0) return "insufficient_funds";
    if (updated.compareTo(MAX_AMOUNT) > 0) return "balance_limit";
    JsonObject wallet = new JsonObject();
    wallet.addProperty("balance", updated.toString());
    JsonObject receipt = new JsonObject();
    receipt.addProperty("request", fingerprint);
    receipt.addProperty("balance", updated.toString());
    // Wallet, receipt and match are written atomically, so a receipt never exists without its
    // balance change.
    store.transaction(tx -> {
      tx.save("duel_wallet", account.toString(), wallet);
      tx.save("duel_receipt", id, receipt);
      if (matchId != null) tx.save("duel_match", matchId, updatedMatch);
      return null;
    });
    wallets.put(account, updated);
    if (matchId != null) matches.put(matchId, updatedMatch);
    return "ok";
  }
}
