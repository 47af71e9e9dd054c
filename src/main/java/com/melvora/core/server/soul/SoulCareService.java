/*
 * Keeps each soul's SoulCare, its in-flight senzu heal, a lost mark, and inventory exchange orders
 * keyed by operation id, loaded from four document sets. Changes are written to the store first,
 * and the maps are updated afterwards by running the returned Runnable, so memory changes only
 * after a successful write. An exchange saves an incomplete Order before calling the external
 * Inventory. settle then deletes the order, or marks it complete together with the new stock, and
 * reconcile retries an order left unsettled. A pending heal, an open order or a lost mark makes
 * ordinary saves return CONFLICT.
 */
package com.melvora.core.server.soul;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class SoulCareService {
  private static final Gson JSON = new Gson();
  /**
   * settle passes "soul-care:" plus the operation id as the reference, and reads the result as the
   * outcome of moving delta senzu for the player.
   */
  @FunctionalInterface public interface Inventory {
    ResourceDecision exchange(UUID player, int delta, String reference); }
  /**
   * before records the stock when the order opened; a retry is refused if the stock has since
   * moved. delta must be nonzero, within ±64, and must keep before+delta within 0–64.
   */
  public record Order(UUID soul, UUID payer, int delta, int before, boolean complete) {
    public Order {
      Objects.requireNonNull(soul); Objects.requireNonNull(payer);
      if (delta == 0 || delta < -64 || delta > 64 || before < 0 || before > 64
          || before + delta < 0 || before + delta > 64)
        throw new IllegalArgumentException("care_order");
    }
    Order completed() { return new Order(soul, payer, delta, before, true); }
  }
  /**
   * The operation is a random UUID string that identifies one senzu consumption in the audit.
   */
  public record Heal(UUID entity, String operation) {}
  private final SqliteStore store;
  private final Map<UUID, SoulCare> values = new HashMap<>();
  private final Map<String, Order> orders = new HashMap<>();
  private final Set<UUID> lost = new HashSet<>();
  private final Map<UUID, Heal> heals = new HashMap<>();
  /**
   * Set while an exchange or reconcile runs, so save, exchange and reconcile return CONFLICT until
   * it clears.
   */
  private boolean changing;
  public SoulCareService(SqliteStore store) { this.store = store; }
  /**
   * A heal row missing its entity or operation fails at once. Any invalid document in any of the
   * four sets fails the load after the valid rows are in the maps.
   */
  public void load() throws SQLException {
    for (var row : store.load("soul_care_heal")) {
      var heal = JSON.fromJson(row.payload(), Heal.class);
      if (heal == null || heal.entity() == null || heal.operation() == null)
        throw new SQLException("Invalid Soul heal");
      heals.put(UUID.fromString(row.id()), heal);
    }
    for (var row : store.load("soul_care_loss"))
      lost.add(UUID.fromString(row.id()));
    for (var row : store.load("soul_care")) values.put(
        UUID.fromString(row.id()), JSON.fromJson(row.payload(), SoulCare.class));
    for (var row : store.load("soul_care_order"))
      orders.put(row.id(), JSON.fromJson(row.payload(), Order.class));
    if (!store.invalidDocuments("soul_care").isEmpty()
        || !store.invalidDocuments("soul_care_order").isEmpty()
        || !store.invalidDocuments("soul_care_loss").isEmpty()
        || !store.invalidDocuments("soul_care_heal").isEmpty())
      throw new SQLException("Invalid Soul care document");
  }
  /**
   * An unknown soul gets defaults without anything being stored; initialized tells the two cases
   * apart.
   */
  public SoulCare snapshot(UUID soul) { return values.getOrDefault(soul, SoulCare.defaults()); }
  public boolean initialized(UUID soul) { return values.containsKey(soul); }
  /**
   * True only when the order is complete and the same payer placed it.
   */
  public boolean completedInventoryOperation(UUID payer, String operation) {
    var order = orders.get(operation);
    return order != null && order.complete() && order.payer().equals(payer);
  }
  public boolean pending(UUID soul) {
    return heals.containsKey(soul)
        || orders.values().stream().anyMatch(o -> o.soul().equals(soul) && !o.complete());
  }
  public Heal pendingHeal(UUID soul) { return heals.get(soul); }
  /**
   * consumed takes one senzu and sets the cooldown before the transaction. If stock is zero it
   * throws IllegalArgumentException, which is not caught here.
   */
  public ResultCode beginHeal(UUID soul, UUID entity, long tick, int cooldown) {
    if (pending(soul) || lost.contains(soul)) return ResultCode.CONFLICT;
    var after = snapshot(soul).consumed(tick, cooldown);
    var heal = new Heal(entity, UUID.randomUUID().toString());
    try {
      var publish = store.transaction(tx -> {
        var update = stage(tx, soul, after);
        tx.save("soul_care_heal", soul.toString(), JSON.toJsonTree(heal));
        return update;
      });
      // The heal is recorded in memory only after the store write succeeds, so a failed write
      // leaves no pending heal.
      publish.run(); heals.put(soul, heal); return ResultCode.SUCCESS;
    } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
  }
  /**
   * A refund puts back the senzu that beginHeal took. A lost soul gets no refund, because its
   * stock is meant to stay at zero.
   */
  public ResultCode completeHeal(UUID soul, boolean refund) {
    if (!heals.containsKey(soul)) return ResultCode.NOT_FOUND;
    var before = snapshot(soul);
    try {
      var publish = store.<Runnable>transaction(tx -> {
        tx.delete("soul_care_heal", soul.toString());
        tx.audit(null, refund ? "soul.care.heal_refunded" : "soul.care.healed",
            soul.toString(), heals.get(soul).operation());
        return refund && !lost.contains(soul)
            ? stage(tx, soul, before.stock(before.stock() + 1, 64)) : () -> {};
      });
      publish.run(); heals.remove(soul); return ResultCode.SUCCESS;
    } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
  }
  /**
   * Returns at most 32 incomplete orders as an immutable copy; which 32 depends on HashMap
   * iteration order.
   */
  public Map<String, Order> pendingOrders() {
    Map<String, Order> result = new LinkedHashMap<>();
    orders.entrySet().stream().filter(e -> !e.getValue().complete())
        .limit(32).forEach(e -> result.put(e.getKey(), e.getValue()));
    return Map.copyOf(result);
  }
  /**
   * Package-private so other services can add the care update to their own transactions.
   */
  Runnable stage(SqliteStore.Transaction tx, UUID soul, SoulCare value) throws SQLException {
    tx.save("soul_care", soul.toString(), JSON.toJsonTree(value));
    return () -> values.put(soul, value);
  }
  /**
   * When an inventory order is still open, zeroing the stock is deferred: settle sees the lost
   * mark and writes zero when it closes the order.
   */
  Runnable stageLoss(SqliteStore.Transaction tx, UUID soul) throws SQLException {
    tx.save("soul_care_loss", soul.toString(), JSON.toJsonTree(Map.of("version", 1)));
    tx.delete("soul_care_heal", soul.toString());
    var pendingInventory = orders.values().stream()
        .anyMatch(o -> o.soul().equals(soul) && !o.complete());
    var clear = pendingInventory ? (Runnable) (() -> {})
        : stage(tx, soul, snapshot(soul).stock(0, 64));
    return () -> { lost.add(soul); heals.remove(soul); clear.run(); };
  }
  /** Undoes stageLoss for a soul handed back: the loss row goes now, the lost mark after commit. */
  Runnable stageRestore(SqliteStore.Transaction tx, UUID soul) throws SQLException {
    tx.delete("soul_care_loss", soul.toString());
    return () -> lost.remove(soul);
  }
  /**
   * action is appended to "soul.care." for the audit entry, and a null actor is stored as null.
   */
  public ResultCode save(UUID soul, SoulCare value, UUID actor, String action) {
    if (changing || pending(soul) || lost.contains(soul)) return ResultCode.CONFLICT;
    try { var publish = store.transaction(tx -> {
      var update = stage(tx, soul, value); tx.audit(actor == null ? null : actor.toString(),
          "soul.care." + action, soul.toString(), ""); return update; }); publish.run();
      return ResultCode.SUCCESS; } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
  }
  /**
   * Replaying an operation id with the same soul, payer and delta is idempotent: a completed order
   * returns SUCCESS, and an incomplete one is settled again if the stock still equals its before
   * value.
   */
  public ResultCode exchange(UUID soul, UUID payer, int delta, int nativeLimit,
      String operation, Inventory inventory) {
    if (soul == null || payer == null || delta == 0 || Math.abs((long) delta) > 64
        || nativeLimit < 1
        || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,128}"))
      return ResultCode.INVALID;
    // The operation id must be 1–128 characters from letters, digits and "_.:-".
    if (changing || lost.contains(soul)) return ResultCode.CONFLICT;
    var order = orders.get(operation);
    if (order != null && (!order.soul().equals(soul)
        || !order.payer().equals(payer) || order.delta() != delta))
      return ResultCode.CONFLICT;
    if (order != null && order.complete()) return ResultCode.SUCCESS;
    var before = snapshot(soul);
    // && binds tighter than ||. A new operation is refused while anything is pending for the soul;
    // an existing one is refused if the stock has drifted from before.
    if (order == null && pending(soul) || order != null && order.before() != before.stock())
      return ResultCode.CONFLICT;
    // Stock 60 with delta +8 and nativeLimit 64 gives 68, which exceeds min(64, 64), so the result
    // is LIMIT_REACHED.
    if (order == null && (before.stock() + delta < 0
        || before.stock() + delta > Math.min(64, nativeLimit)))
      return ResultCode.LIMIT_REACHED;
    changing = true;
    try {
      if (order == null) {
        order = new Order(soul, payer, delta, before.stock(), false);
        // The incomplete order is saved on its own before the inventory call, so a stop after the
        // player's items move still leaves a stored order for reconcile.
        store.save("soul_care_order", operation, JSON.toJsonTree(order));
        orders.put(operation, order);
      }
      return settle(operation, order, inventory);
    } catch (SQLException failure) {
      return ResultCode.PERSISTENCE_FAILURE;
    } catch (RuntimeException failure) {
      return ResultCode.PROVIDER_UNAVAILABLE;
    } finally { changing = false; }
  }
  /**
   * receiptLookup stands in for the Inventory, and settle reads its decision the same way.
   */
  public ResultCode reconcile(String operation, Inventory receiptLookup) {
    var order = orders.get(operation);
    if (order == null) return ResultCode.NOT_FOUND;
    if (order.complete()) return ResultCode.SUCCESS;
    if (changing || snapshot(order.soul()).stock() != order.before())
      return ResultCode.CONFLICT;
    changing = true;
    try { return settle(operation, order, receiptLookup); }
    catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
    catch (RuntimeException failure) { return ResultCode.PROVIDER_UNAVAILABLE; }
    finally { changing = false; }
  }
  /**
   * DENIED or INSUFFICIENT deletes the order and, for a lost soul, writes the zero stock that
   * stageLoss deferred. Any other decision except APPROVED keeps the order open.
   */
  private ResultCode settle(String operation, Order order, Inventory inventory) throws SQLException {
    var receipt = inventory.exchange(order.payer(), order.delta(), "soul-care:" + operation);
    if (receipt == ResourceDecision.DENIED || receipt == ResourceDecision.INSUFFICIENT) {
      var publish = store.<Runnable>transaction(tx -> {
        tx.delete("soul_care_order", operation);
        return lost.contains(order.soul())
            ? stage(tx, order.soul(), snapshot(order.soul()).stock(0, 64)) : () -> {};
      });
      publish.run(); orders.remove(operation);
      return receipt == ResourceDecision.INSUFFICIENT
          ? ResultCode.INSUFFICIENT : ResultCode.DENIED;
    }
    if (receipt != ResourceDecision.APPROVED) return ResultCode.PROVIDER_UNAVAILABLE;
    // before 10 with delta -3 gives stock 7; a soul lost in the meantime gets 0 instead.
    var after = snapshot(order.soul()).stock(lost.contains(order.soul())
        ? 0 : order.before() + order.delta(), 64);
    var finished = order.completed();
    // The new stock, the completed order and the audit entry commit together, so a completed order
    // always comes with its stock change.
    var publish = store.transaction(tx -> {
      var update = stage(tx, order.soul(), after);
      tx.save("soul_care_order", operation, JSON.toJsonTree(finished));
      tx.audit(order.payer().toString(), "soul.care.inventory", order.soul().toString(), operation);
      return update;
    });
    publish.run(); orders.put(operation, finished); return ResultCode.SUCCESS;
  }
}
