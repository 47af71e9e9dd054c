/*
 * Static facade over the server's resource bridge. It registers charge providers by resource name,
 * charges actors and looks up transactions. It also handles refunds and reconciliation of
 * transactions the bridge reports as uncertain. Each method runs the server-thread check and then
 * calls ChampionsCoreServer.get().resources(). Public provider types from the API package are
 * wrapped in adapters that implement the bridge's own provider interfaces. Internal transaction
 * records are copied into public ResourceTransactionSnapshot values by snapshot(), except where
 * the deprecated charge returns the internal record itself.
 */
package com.melvora.core.api;

import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.ResourceTransactionSnapshot;
import com.melvora.core.api.resource.RefundableResourceProvider;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.resource.ResourceBridge;
import com.melvora.core.server.resource.ResourceProvider;

import java.util.Set;
import java.util.UUID;

/** Generic resource-provider registration plus compatible legacy transaction access. */
public final class ChampionsResourceBridgeApi {
    private ChampionsResourceBridgeApi() {}

    /**
     * The set returned is whatever the bridge's uncertainTransactions() yields; the IDs in it are
     * the ones to pass to reconcile().
     */
    public static Set<UUID> pendingReconciliation() {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().resources().uncertainTransactions();
    }
    /**
     * Forwards the caller's final decision and refunded flag for one transaction ID, typically one
     * taken from pendingReconciliation().
     */
    public static void reconcile(UUID id, ResourceDecision decision, boolean refunded) { ChampionsCoreServer.requireServerThreadStatic(); ChampionsCoreServer.get().resources().reconcile(id, decision, refunded); }
    public static void bindForRefund(UUID id, String resource) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().resources().bindForRefund(id, resource);
    }
    public static void register(String resource, ResourceProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().resources().register(resource, provider);
    }
    public static void unregister(String resource) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer.get().resources().unregister(resource);
    }

    /** Unregisters the resource only when the exact provider instance is still registered. */
    public static boolean unregisterIfSame(String resource, ResourceProvider provider) {
        // Returns the bridge's answer, so a caller can tell whether its own provider was removed
        // or a different one had replaced it.
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().resources().unregisterIfSame(resource, provider);
    }

    /**
     * Returns the bridge's internal record rather than a snapshot; chargeSnapshot performs the
     * same charge but exposes only the public type.
     */
    @Deprecated public static ResourceBridge.ResourceTransaction charge(UUID actor, String resource, long amount, String reason) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().resources().charge(actor, resource, amount, reason);
    }
    public static ResourceTransactionSnapshot chargeSnapshot(UUID actor, String resource, long amount, String reason) {
        ChampionsCoreServer.requireServerThreadStatic();
        ResourceBridge.ResourceTransaction value = ChampionsCoreServer.get().resources().charge(actor, resource, amount, reason);
        // A null transaction from the bridge becomes a null snapshot, so callers must check for
        // null.
        return snapshot(value);
    }
    public static ResourceTransactionSnapshot chargeIdempotentSnapshot(UUID actor, String resource, long amount, String reason, String operationId) {
        ChampionsCoreServer.requireServerThreadStatic();
        // Same as chargeSnapshot except that it routes through chargeIdempotent with the caller's
        // operationId.
        return snapshot(ChampionsCoreServer.get().resources().chargeIdempotent(actor, resource, amount, reason, operationId));
    }
    public static boolean refund(UUID transactionId) {
        ChampionsCoreServer.requireServerThreadStatic();
        return ChampionsCoreServer.get().resources().refund(transactionId);
    }
    public static ResourceTransactionSnapshot transaction(UUID transactionId) {
        ChampionsCoreServer.requireServerThreadStatic();
        ResourceBridge.ResourceTransaction value = ChampionsCoreServer.get().resources().transaction(transactionId);
        // An unknown ID yields null from the bridge and therefore a null snapshot.
        return snapshot(value);
    }

    /** Registers a public resource provider. Refundable providers use {@link #registerRefundable}. */
    public static void registerPublic(String resource, com.melvora.core.api.resource.ResourceProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (provider == null) throw new IllegalArgumentException("provider is required");
        // The lambda passes all five arguments in the same order to the public provider; it
        // implements only charge, so no refund path is registered through this method.
        ChampionsCoreServer.get().resources().register(resource, (actor, value, amount, reason, transactionId) ->
            provider.charge(actor, value, amount, reason, transactionId));
    }

    /** Registers a refundable public provider. */
    public static void registerRefundable(String resource, RefundableResourceProvider provider) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (provider == null) throw new IllegalArgumentException("provider is required");
        // The anonymous class implements the bridge's refundable interface, so the bridge can call
        // refund on the public provider through it.
        ChampionsCoreServer.get().resources().register(resource, new ResourceBridge.RefundableResourceProvider() {
            @Override public ResourceDecision charge(UUID actor, String value, long amount, String reason, UUID transactionId) {
                return provider.charge(actor, value, amount, reason, transactionId);
            }

            @Override public boolean refund(ResourceBridge.ResourceTransaction transaction) {
                // The internal record is copied field by field into a snapshot before the public
                // provider sees it; this copy mirrors snapshot() and must change with it if the
                // record's fields change.
                return provider.refund(new ResourceTransactionSnapshot(transaction.id(), transaction.actor(),
                    transaction.resource(), transaction.amount(), transaction.reason(), transaction.decision(),
                    transaction.refunded()));
            }
        });
    }

    /** Converts the internal transaction record to the public snapshot; null stays null. */
    private static ResourceTransactionSnapshot snapshot(ResourceBridge.ResourceTransaction value) {
        // The constructor arguments follow the snapshot's field order of id, actor, resource,
        // amount, reason, decision and refunded.
        return value == null ? null : new ResourceTransactionSnapshot(value.id(), value.actor(), value.resource(),
            value.amount(), value.reason(), value.decision(), value.refunded());
    }
}
