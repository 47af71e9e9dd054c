/*
 * Keeps each Soul's permanent attribute progression and the purchase orders that pay for it, both
 * held in memory and persisted through SqliteStore. A purchase first writes an open order, then
 * charges the payer through a Payment callback, then commits the new progression and the completed
 * order in one transaction. An order left open by an uncertain charge is finished later by
 * reconcile, which replays the same charge reference. The buying flag and the rule of one open
 * order per Soul stop concurrent purchases, reconciles and direct saves from overwriting one
 * another.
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

/** Creates, atomically charges and reconciles permanent Soul attribute purchases. */
public final class SoulProgressionService {
    private static final Gson JSON = new Gson();
    private final SqliteStore store;
    private final Map<UUID, SoulProgression> values = new HashMap<>();
    private final Map<String, Order> abertas = new LinkedHashMap<>();
    /**
     * Overriding put and remove keeps abertas an exact mirror of the incomplete orders, in the
     * order they were first opened. This holds for every path, load included, so abertas never
     * needs rebuilding.
     */
    private final Map<String, Order> orders = new HashMap<>() {
        @Override public Order put(String id, Order order) {
            if (order.complete()) abertas.remove(id); else abertas.put(id, order);
            return super.put(id, order);
        }
        @Override public Order remove(Object id) { abertas.remove(id); return super.remove(id); }
    };
    /**
     * Set only while a purchase or reconcile is charging and committing, across all Souls. While
     * it is set, new purchases, reconciles and saves return CONFLICT.
     */
    private boolean buying;

    /** Survives restarts so an uncertain provider call never loses its original target. */
    public record Order(UUID soul, UUID payer, SoulProgression.Attribute attribute, int before,
                        long cost, boolean complete, int amount) {
        /**
         * An amount of 0 is taken as 1. The bounds mirror purchase's validation, e.g. before
         * 999_999 with amount 2 reaches 1_000_001 and is rejected.
         */
        public Order { if (amount == 0) amount = 1; Objects.requireNonNull(soul); Objects.requireNonNull(payer); Objects.requireNonNull(attribute); if (before < 0 || before >= 1_000_000 || cost < 1 || amount < 1 || amount > 1_000 || (long) before + amount > 1_000_000) throw new IllegalArgumentException("soul_order"); }
        public Order(UUID soul, UUID payer, SoulProgression.Attribute attribute, int before, long cost, boolean complete) { this(soul, payer, attribute, before, cost, complete, 1); }
        Order completed() { return new Order(soul, payer, attribute, before, cost, true, amount); }
    }

    /** Charges the payer, or looks up an earlier charge, under an operation reference. */
    @FunctionalInterface
    public interface Payment { ResourceDecision charge(UUID payer, long cost, String reference); }

    public SoulProgressionService(SqliteStore store) { this.store = store; }

    /**
     * Orders pass through the overridden put, so abertas is rebuilt from the stored incomplete
     * orders. Valid rows are loaded before any invalid document raises the exception.
     */
    public void load() throws SQLException {
        for (var row : store.load("soul_progression"))
            values.put(UUID.fromString(row.id()), JSON.fromJson(row.payload(), SoulProgression.class));
        for (var row : store.load("soul_purchase"))
            orders.put(row.id(), JSON.fromJson(row.payload(), Order.class));
        if (!store.invalidDocuments("soul_progression").isEmpty() || !store.invalidDocuments("soul_purchase").isEmpty())
            throw new SQLException("Invalid Soul progression document");
    }

    /**
     * A Soul with no stored progression gets a fresh initial value for its function, which is not
     * saved.
     */
    public SoulProgression snapshot(SoulRecord soul) { return values.getOrDefault(soul.id(), SoulProgression.initial(soul.function())); }

    public boolean initialized(UUID soul) { return values.containsKey(soul); }

    /** True while an open purchase order targets this Soul. */
    public boolean pending(UUID soul) {
        return abertas.values().stream().anyMatch(o -> o.soul().equals(soul));
    }

    /** Quanto cada alma já recebeu em atributos permanentes, somando só as compras concluídas. */
    public Map<UUID, Long> tpGastoPorAlma() {
        Map<UUID, Long> total = new HashMap<>();
        // Only completed orders count, e.g. completed costs of 50 and 30 for one Soul give 80, and
        // an open order adds nothing.
        for (Order pedido : orders.values()) if (pedido.complete()) {
            total.merge(pedido.soul(), pedido.cost(), Long::sum);
        }
        return total;
    }

    /** As almas que têm uma compra ainda aberta. */
    public Set<UUID> almasComCompraAberta() {
        Set<UUID> ocupadas = new HashSet<>();
        for (Order aberta : abertas.values()) ocupadas.add(aberta.soul());
        return ocupadas;
    }

    /** Até 32 compras abertas, na ordem em que foram abertas, como cópia imutável. */
    public Map<String, Order> pendingOrders() {
        Map<String, Order> abertos = new LinkedHashMap<>();
        // Takes at most the first 32 open orders from abertas, which iterates in opening order.
        abertas.entrySet().stream().limit(32).forEach(e -> abertos.put(e.getKey(), e.getValue()));
        return Map.copyOf(abertos);
    }

    /** Reconciles an uncertain debit captured during a previous command. */
    public ResultCode reconcile(SoulRecord soul, String operation, Payment receiptLookup) {
        Order order = orders.get(operation);
        if (soul == null || order == null || !order.soul().equals(soul.id())) return ResultCode.NOT_FOUND;
        if (order.complete()) return ResultCode.SUCCESS;
        if (buying) return ResultCode.CONFLICT;
        SoulProgression before = snapshot(soul);
        // The order recorded the invested value it expected. If the Soul changed since then,
        // applying the order again would stack on the wrong base.
        if (before.invested(order.attribute()) != order.before()) return ResultCode.CONFLICT;
        buying = true;
        try {
            // Uses the same reference string as purchase, so the provider can match the earlier
            // charge for this operation.
            var receipt = receiptLookup.charge(order.payer(), order.cost(), "soul-attribute:" + operation);
            // Only DENIED drops the order. Any other non-approved answer keeps it open and reports
            // PROVIDER_UNAVAILABLE, so a later reconcile can retry.
            if (receipt == ResourceDecision.DENIED) { store.delete("soul_purchase", operation); orders.remove(operation); return ResultCode.DENIED; }
            if (receipt != ResourceDecision.APPROVED) return ResultCode.PROVIDER_UNAVAILABLE;
            var after = before.buy(order.attribute(), order.amount());
            Order finished = order.completed();
            store.transaction(tx -> {
                tx.save("soul_progression", soul.id().toString(), JSON.toJsonTree(after));
                tx.save("soul_purchase", operation, JSON.toJsonTree(finished));
                tx.audit(order.payer().toString(), "soul.attribute.reconcile", soul.id().toString(), operation);
                return null;
            });
            // Memory changes only after the transaction commits. A SQLException therefore leaves
            // the order open and the progression unchanged.
            values.put(soul.id(), after); orders.put(operation, finished);
            return ResultCode.SUCCESS;
        } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        catch (RuntimeException failure) { return ResultCode.PROVIDER_UNAVAILABLE; }
        finally { buying = false; }
    }

    /** Grava o valor na transação dada; a memória só é atualizada quando o Runnable devolvido roda. */
    Runnable stage(SqliteStore.Transaction tx, UUID soul, SoulProgression value)
            throws java.sql.SQLException {
        // Writes through the caller's transaction. The caller must run the returned Runnable only
        // after that transaction commits, to keep memory in step with disk.
        tx.save("soul_progression", soul.toString(), JSON.toJsonTree(value));
        return () -> values.put(soul, value);
    }

    public ResultCode save(SoulRecord soul, SoulProgression value, String action) {
        if (soul.state() == SoulRecord.State.CONSUMED) return ResultCode.INVALID_STATE;
        // A Soul with an open order is locked, because a direct write would break the order's
        // before check during reconcile.
        if (buying || pending(soul.id())) return ResultCode.CONFLICT;
        try {
            store.transaction(tx -> { tx.save("soul_progression", soul.id().toString(), JSON.toJsonTree(value)); tx.audit(null, "soul." + action, soul.id().toString(), ""); return null; });
            values.put(soul.id(), value);
            return ResultCode.SUCCESS;
        } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
    }

    /** Commits the Soul and immutable purchase order before charging the economy. */
    public ResultCode purchase(SoulRecord soul, UUID payer, SoulProgression.Attribute attribute,
                               int expected, int cap, long quotedCost, String operation, Payment payment) {
        return purchase(soul, payer, attribute, expected, cap, quotedCost, operation, payment, 1);
    }

    /** Repetir a mesma operação precisa comprar a mesma coisa, inclusive a quantidade. */
    public ResultCode purchase(SoulRecord soul, UUID payer, SoulProgression.Attribute attribute,
                               int expected, int cap, long quotedCost, String operation, Payment payment,
                               int amount) {
        if (soul == null) return ResultCode.NOT_FOUND;
        if (soul.state() == SoulRecord.State.CONSUMED) return ResultCode.INVALID_STATE;
        // The operation id must be 1 to 128 characters from letters, digits and _.:-.
        if (payer == null || attribute == null || quotedCost < 1 || expected < 0
                || expected >= 1_000_000 || amount < 1 || amount > 1_000
                || (long) expected + amount > 1_000_000
                || operation == null || !operation.matches("[a-zA-Z0-9_.:-]{1,128}")) return ResultCode.INVALID;
        if (buying) return ResultCode.CONFLICT;
        Order order = orders.get(operation);
        if (order != null && (!order.soul().equals(soul.id()) || !order.payer().equals(payer)
                || order.attribute() != attribute || order.before() != expected
                || order.amount() != amount)) return ResultCode.CONFLICT;
        // A completed order is answered with SUCCESS without charging again.
        if (order != null && order.complete()) return ResultCode.SUCCESS;
        SoulProgression before = snapshot(soul);
        if (before.invested(attribute) != expected) return ResultCode.CONFLICT;
        // The cap applies only to new orders, e.g. expected 9, amount 2 and cap 10 give 11 > 10,
        // so LIMIT_REACHED.
        if (order == null && (long) expected + amount > cap) return ResultCode.LIMIT_REACHED;
        if (order == null && pending(soul.id())) return ResultCode.CONFLICT;
        buying = true;
        try {
            if (order == null) {
                order = new Order(soul.id(), payer, attribute, expected, quotedCost, false, amount);
                // The open order is saved before the charge. If the process stops after the
                // provider debits, reconcile can still find the target.
                store.save("soul_purchase", operation, JSON.toJsonTree(order));
                orders.put(operation, order);
            }
            var decision = payment.charge(payer, order.cost(), "soul-attribute:" + operation);
            if (decision != ResourceDecision.APPROVED) {
                // A definite refusal removes the order so the Soul is free again. An unclear
                // answer leaves it open for reconcile.
                if (decision == ResourceDecision.DENIED || decision == ResourceDecision.INSUFFICIENT) {
                    store.transaction(tx -> { tx.delete("soul_purchase", operation); return null; });
                    orders.remove(operation);
                }
                return decision == ResourceDecision.INSUFFICIENT ? ResultCode.INSUFFICIENT : decision == ResourceDecision.DENIED ? ResultCode.DENIED : ResultCode.PROVIDER_UNAVAILABLE;
            }
            // Builds on the snapshot already checked against expected.
            var after = before.buy(attribute, order.amount());
            Order finished = order.completed();
            store.transaction(tx -> {
                tx.save("soul_progression", soul.id().toString(), JSON.toJsonTree(after));
                tx.save("soul_purchase", operation, JSON.toJsonTree(finished));
                tx.audit(payer.toString(), "soul.attribute.purchase", soul.id().toString(), operation);
                return null;
            });
            values.put(soul.id(), after); orders.put(operation, finished);
            return ResultCode.SUCCESS;
        } catch (SQLException failure) { return ResultCode.PERSISTENCE_FAILURE; }
        catch (RuntimeException failure) { return ResultCode.PROVIDER_UNAVAILABLE; }
        finally { buying = false; }
    }
}
