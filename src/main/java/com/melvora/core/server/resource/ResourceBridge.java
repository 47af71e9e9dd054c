/*
 * Charges actors for named resources through registered providers, keeping each valid attempt in
 * memory and, when a store is given, saving it to a ledger before and after each provider call.
 * Both charge and chargeIdempotent end in chargeInternal. It records the attempt as uncertain,
 * calls the provider, then stores the decision and posts an event. refund and reconcile act on
 * recorded transactions by id. An id in the uncertain set blocks refunds and idempotent retries
 * until reconcile clears it, and operation ids let a retry return an earlier approved charge
 * instead of charging again.
 */
package com.melvora.core.server.resource;

import com.melvora.core.api.model.ResourceDecision;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.MinecraftForge;

/** In-memory resource transaction ledger with optional persistence and provider refunds. */
public final class ResourceBridge {
    /**
     * Keyed by the lower-cased resource name; every lookup lower-cases too, so "Mana" and "mana"
     * share one provider.
     */
    private final Map<String, ResourceProvider> providers = new ConcurrentHashMap<>();
    /**
     * Holds every recorded transaction, including those loaded from the ledger, until clear is
     * called.
     */
    private final Map<UUID, ResourceTransaction> transactions = new ConcurrentHashMap<>();
    /**
     * The provider each charge went through; refund needs an entry here. Only chargeInternal and
     * bindForRefund fill it, so after a restart a loaded approved charge cannot be refunded until
     * bindForRefund is called.
     */
    private final Map<UUID, ResourceProvider> transactionProviders = new ConcurrentHashMap<>();
    /**
     * Maps an operationKey string (resource|operationId) to the transaction that holds that
     * operation.
     */
    private final Map<String, UUID> operationTransactions = new ConcurrentHashMap<>();
    /**
     * Reverse of operationTransactions; persist receives this value so every later save of the
     * transaction keeps its operation key.
     */
    private final Map<UUID, String> transactionOperationIds = new ConcurrentHashMap<>();
    private final com.melvora.core.server.resource.ResourceTransactionLedger ledger;
    /**
     * Ids whose real outcome is unknown: a provider call in progress, one that threw or returned
     * null, an interrupted refund, or a failed save. persist writes membership as the stored
     * uncertain flag.
     */
    private final java.util.Set<UUID> uncertain = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public ResourceBridge() { this(null); }

    public ResourceBridge(com.melvora.core.server.persistence.SqliteStore store) {
        // Without a store there is no ledger, persist returns at once and all state is lost on
        // restart.
        this.ledger = store == null ? null : new com.melvora.core.server.resource.ResourceTransactionLedger(store);
        if (this.ledger != null) {
            try {
                for (com.melvora.core.server.resource.ResourceTransactionLedger.Entry e : this.ledger.load()) {
                    if (e.uncertain()) uncertain.add(e.id());
                    transactions.put(e.id(), new ResourceTransaction(e.id(), e.actor(), e.resource(), e.amount(), e.reason(), e.decision(), e.refunded()));
                    // Only approved or still-uncertain entries with a key get their operation
                    // mapping back; denied and unavailable ones stay free for a retry, as in
                    // chargeIdempotent.
                    if ((e.decision() == ResourceDecision.APPROVED || e.uncertain()) && e.operationKey() != null && !e.operationKey().isBlank()) {
                        transactionOperationIds.put(e.id(), e.operationKey());
                    }
                    if ((e.decision() == ResourceDecision.APPROVED || e.uncertain()) && e.operationKey() != null && !e.operationKey().isBlank()) {
                        // Stored keys may carry a UUID-and-segment prefix, which is stripped
                        // before the key is rebuilt.
                        operationTransactions.put(operationKey(e.resource(), normalizeOperationId(e.operationKey())), e.id());
                    }
                }
            } catch (java.sql.SQLException exception) {
                // A ledger that cannot be read stops construction, so no charging starts over
                // unknown history.
                throw new IllegalStateException("Could not load resource transaction ledger", exception);
            }
        }
    }

    public void register(String resource, ResourceProvider provider) {
        if (resource == null || resource.isBlank() || provider == null) throw new IllegalArgumentException("Invalid resource provider");
        providers.put(resource.toLowerCase(Locale.ROOT), provider);
    }

    public void unregister(String resource) { if (resource != null) providers.remove(resource.toLowerCase(Locale.ROOT)); }

    public boolean supportsRefund(String resource) {
        // Checks only the provider registered now; refund uses the provider bound to the
        // transaction, which may be a different one.
        return resource != null && providers.get(resource.toLowerCase(Locale.ROOT)) instanceof RefundableResourceProvider;
    }

    /** Removes the provider only if it is still the registered instance. */
    public boolean unregisterIfSame(String resource, ResourceProvider expected) {
        if (resource == null || expected == null) return false;
        // Map.remove(key, value) leaves a provider registered since then in place.
        return providers.remove(resource.toLowerCase(Locale.ROOT), expected);
    }

    /**
     * With no operation id, every call makes a new transaction and may charge again.
     */
    public ResourceTransaction charge(UUID actor, String resource, long amount, String reason) {
        return chargeInternal(actor, resource, amount, reason, null);
    }

    /** Reuses an existing approved operation or charges anew per operation ID. */
    public synchronized ResourceTransaction chargeIdempotent(UUID actor, String resource, long amount, String reason, String operationId) {
        // A blank operation id falls back to a plain charge with no retry protection.
        if (operationId == null || operationId.isBlank()) return charge(actor, resource, amount, reason);
        if (actor == null || resource == null || resource.isBlank() || amount < 0) {
            return ResourceTransaction.denied(UUID.randomUUID(), "invalid");
        }
        // Example: ("Mana", " op1 ") gives "mana|op1", so case and surrounding spaces do not make
        // a new operation.
        String key = operationKey(resource, operationId);
        UUID existingId = operationTransactions.get(key);
        if (existingId != null) {
            // The earlier attempt may have charged; answering UNAVAILABLE with its id, without
            // calling the provider, keeps a retry from charging twice.
            if (uncertain.contains(existingId)) return ResourceTransaction.unavailable(existingId);
            ResourceTransaction existing = transactions.get(existingId);
            if (existing != null && existing.decision() == ResourceDecision.APPROVED) {
                // Operation ids remain one-use: a refunded operation is not charged again.
                if (existing.refunded()) return ResourceTransaction.denied(existing.id(), "operation_already_refunded");
                // A retry must name the same resource and amount that was charged.
                if (!existing.resource().equals(resource.toLowerCase(Locale.ROOT)) || existing.amount() != amount) {
                    // The conflict denial gets a fresh id and is not recorded, so the approved
                    // charge stays untouched.
                    return ResourceTransaction.denied(UUID.randomUUID(), "operation_conflict");
                }
                return existing;
            }
            // A non-approved attempt is retryable; drop its reservation.
            operationTransactions.remove(key, existingId);
        }
        ResourceTransaction result = chargeInternal(actor, resource, amount, reason, operationId);
        // An uncertain result keeps the reservation chargeInternal made, so the next retry hits
        // the uncertain check.
        if (result.decision() == ResourceDecision.APPROVED) {
            operationTransactions.put(key, result.id());
            transactionOperationIds.put(result.id(), operationId.trim());
        }
        return result;
    }

    /**
     * Not synchronized itself; plain charge calls it without the lock that chargeIdempotent holds.
     */
    private ResourceTransaction chargeInternal(UUID actor, String resource, long amount, String reason, String operationId) {
        if (actor == null || resource == null || resource.isBlank() || amount < 0) return ResourceTransaction.denied(UUID.randomUUID(), "invalid");
        UUID id = UUID.randomUUID();
        // A zero amount is approved without any provider and is never uncertain.
        if (amount == 0) {
            ResourceTransaction free = new ResourceTransaction(id, actor, resource.toLowerCase(Locale.ROOT), 0, reason, ResourceDecision.APPROVED);
            transactions.put(id, free);
            persist(free, operationId);
            post(free, "charge");
            return free;
        }
        String normalized = resource.toLowerCase(Locale.ROOT);
        ResourceProvider provider = providers.get(normalized);
        // With no registered provider the attempt is stored as UNAVAILABLE but not uncertain,
        // since nothing was charged.
        if (provider == null) {
            ResourceTransaction unavailable = new ResourceTransaction(id, actor, normalized, amount, reason, ResourceDecision.UNAVAILABLE);
            transactions.put(id, unavailable);
            persist(unavailable, operationId);
            post(unavailable, "charge");
            return unavailable;
        }
        // Persist the pending transaction as uncertain before calling the provider.
        ResourceTransaction transaction = new ResourceTransaction(id, actor, normalized, amount, reason, ResourceDecision.UNAVAILABLE);
        transactions.put(id, transaction);
        transactionProviders.put(id, provider);
        uncertain.add(id);
        if (operationId != null) {
            operationTransactions.put(operationKey(normalized, operationId), id);
            transactionOperationIds.put(id, operationId);
        }
        // If this save fails, persist throws and the provider is never called, leaving the id
        // uncertain.
        persist(transaction, operationId);
        ResourceDecision decision;
        try {
            // The provider receives the resource as passed, not lower-cased, plus the transaction
            // id.
            decision = provider.charge(actor, resource, amount, reason, id);
        } catch (RuntimeException exception) {
            // The provider may have completed its effect; the transaction stays
            // uncertain until it is reconciled.
            return transaction;
        }
        // A null return is an unknown outcome; leave it uncertain.
        if (decision == null) return transaction;
        transaction = transaction.withDecision(decision == null ? ResourceDecision.UNAVAILABLE : decision);
        transactions.put(id, transaction);
        // Cleared before the save so the stored record reads as settled; the event is posted only
        // after the save.
        uncertain.remove(id);
        persist(transaction, operationId);
        post(transaction, "charge");
        return transaction;
    }

    public ResourceTransaction transaction(UUID id) { return id == null ? null : transactions.get(id); }

    /**
     * Returns false for null, unknown, uncertain, non-approved or already refunded ids, for a
     * missing bound provider and for a provider that cannot refund.
     */
    public synchronized boolean refund(UUID id) {
        if (id == null || uncertain.contains(id)) return false;
        ResourceTransaction transaction = transactions.get(id);
        if (transaction == null || transaction.decision() != ResourceDecision.APPROVED || transaction.refunded()) return false;
        ResourceProvider provider = transactionProviders.get(id);
        if (provider == null) return false;
        if (provider instanceof RefundableResourceProvider refundable) {
            // Mark the transaction uncertain and persist it before calling the
            // provider, so an interrupted refund requires reconciliation.
            uncertain.add(id);
            // Saved with the uncertain flag set, so a crash mid-refund loads back as uncertain.
            persist(transaction, transactionOperationIds.get(id));
            boolean ok;
            try {
                ok = refundable.refund(transaction);
            } catch (RuntimeException failure) {
                // The id stays uncertain, blocking further refunds until reconcile settles it.
                return false;
            }
            // Cleared before either save below so the stored flag ends false.
            uncertain.remove(id);
            if (ok) {
                ResourceTransaction refunded = transaction.refundedCopy();
                transactions.put(id, refunded);
                persist(refunded, transactionOperationIds.get(id));
                post(refunded, "refund");
            } else {
                // The provider declined the refund; persist the cleared uncertain flag.
                persist(transaction, transactionOperationIds.get(id));
            }
            return ok;
        }
        return false;
    }

    /**
     * Only memory is cleared; registered providers and ledger records remain.
     */
    public void clear() {
        uncertain.clear();
        transactions.clear();
        transactionProviders.clear();
        operationTransactions.clear();
        transactionOperationIds.clear();
    }

    /**
     * The operation id is stored as operationKey, and the uncertain flag is read at save time, so
     * callers must update the set first.
     */
    private void persist(ResourceTransaction transaction, String operationId) {
        if (ledger == null || transaction == null) return;
        try {
            ledger.save(new com.melvora.core.server.resource.ResourceTransactionLedger.Entry(
                    transaction.id(), transaction.actor(), transaction.resource(), transaction.amount(),
                    transaction.reason(), transaction.decision(), transaction.refunded(), operationId,
                    uncertain.contains(transaction.id())));
        } catch (java.sql.SQLException exception) {
            // Refuse instead of mutating an untracked charge/refund.
            uncertain.add(transaction.id());
            // The id was marked uncertain just above, so the charge or refund cannot be retried
            // until reconcile.
            throw new IllegalStateException(
                    "Resource transaction requires reconciliation: " + transaction.id(), exception);
        }
    }

    /** Resolves a transaction's state once the provider's outcome is known. */
    public synchronized void reconcile(UUID id, ResourceDecision decision, boolean refunded) {
        ResourceTransaction previous = transactions.get(id);
        // Any known transaction may be reconciled, uncertain or not; refunded=true is accepted
        // only with APPROVED.
        if (previous == null || decision == null || refunded && decision != ResourceDecision.APPROVED) {
            throw new IllegalArgumentException("Invalid reconciliation");
        }
        ResourceTransaction resolved = new ResourceTransaction(id, previous.actor(), previous.resource(),
                previous.amount(), previous.reason(), decision, refunded);
        uncertain.remove(id);
        // Saved before the in-memory update, so a failed save leaves the old transaction in place
        // and the id uncertain again. No event is posted here.
        persist(resolved, transactionOperationIds.get(id));
        transactions.put(id, resolved);
    }

    /** Binds the registered provider for the resource to a recovered charge. */
    public synchronized void bindForRefund(UUID id, String resource) {
        ResourceTransaction transaction = transactions.get(id);
        ResourceProvider provider = resource == null ? null : providers.get(resource.toLowerCase(Locale.ROOT));
        // Needs a registered provider whose resource matches the transaction's ignoring case, and
        // a settled id.
        if (transaction == null || provider == null || !transaction.resource().equalsIgnoreCase(resource)
                || uncertain.contains(id)) throw new IllegalArgumentException("Transaction cannot be bound");
        transactionProviders.put(id, provider);
    }

    /**
     * Returns a copy, so callers see a snapshot that later changes do not affect.
     */
    public java.util.Set<UUID> uncertainTransactions() { return java.util.Set.copyOf(uncertain); }
    private static String operationKey(String resource, String operationId) {
        return resource.toLowerCase(Locale.ROOT) + "|" + operationId.trim();
    }

    /** Strips a leading "uuid|segment|" prefix from a stored operation key. */
    private static String normalizeOperationId(String value) {
        // Example: "<uuid>|seg|op1" gives "op1"; "abc|op1" stays as is because "abc" is not a
        // UUID; a leading '|' also keeps the value whole.
        String trimmed = value == null ? "" : value.trim();
        int first = trimmed.indexOf('|');
        if (first <= 0) return trimmed;
        try {
            UUID.fromString(trimmed.substring(0, first));
            int second = trimmed.indexOf('|', first + 1);
            return second > first ? trimmed.substring(second + 1) : trimmed;
        } catch (IllegalArgumentException ignored) {
            return trimmed;
        }
    }
    /**
     * Runs after the outcome is stored; a listener exception is printed to stderr and swallowed,
     * not passed on.
     */
    private static void post(ResourceTransaction transaction, String cause) {
        try {
            MinecraftForge.EVENT_BUS.post(new com.melvora.core.api.event.ResourceTransactionEvent(
                    new com.melvora.core.api.model.ResourceTransactionSnapshot(transaction.id(),
                            transaction.actor(), transaction.resource(), transaction.amount(),
                            transaction.reason(), transaction.decision(), transaction.refunded()), cause));
        } catch (RuntimeException exception) {
            // Observers cannot roll back an already resolved resource charge/refund.
            System.err.println("[ChampionsCore] Resource event listener failed: " + exception.getMessage());
        }
    }
    /**
     * Snapshot of one charge; the with- and copy methods return new records.
     */
    public record ResourceTransaction(UUID id, UUID actor, String resource, long amount, String reason, ResourceDecision decision, boolean refunded) {
        public ResourceTransaction(UUID id, UUID actor, String resource, long amount, String reason, ResourceDecision decision) {
            this(id, actor, resource, amount, reason, decision, false);
        }
        ResourceTransaction withDecision(ResourceDecision value) { return new ResourceTransaction(id, actor, resource, amount, reason, value, refunded); }
        ResourceTransaction refundedCopy() { return new ResourceTransaction(id, actor, resource, amount, reason, decision, true); }
        /**
         * Denied and unavailable results from these factories carry no actor, a zero amount and
         * are not stored in the transaction map.
         */
        static ResourceTransaction denied(UUID id, String reason) { return new ResourceTransaction(id, null, "", 0, reason, ResourceDecision.DENIED); }
        static ResourceTransaction unavailable(UUID id) { return new ResourceTransaction(id, null, "", 0, "provider", ResourceDecision.UNAVAILABLE); }
    }

    /**
     * refund calls this only when the provider bound to an approved, settled transaction
     * implements it.
     */
    public interface RefundableResourceProvider extends ResourceProvider {
        /** Reverses an approved charge; returns whether the refund succeeded. */
        boolean refund(ResourceTransaction transaction);
    }
}
