package com.melvora.core.cosmetics.server.economy;

import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.resource.ResourceBridge;

import java.util.UUID;

/**
 * Lumens through the core's resource bridge: the "lumens" provider registered there takes the
 * debit and the refund, and the bridge's ledger keeps every receipt (durably, with its outcome
 * and its uncertainty). Charges are idempotent on the purchase's operation key.
 */
public final class CoreLumensEconomy implements LumensEconomy {
    public static final String RESOURCE = "lumens";

    private static ResourceBridge bridge() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null) throw new IllegalStateException("core_server_unavailable");
        return core.resources();
    }

    /** Purchases start only when the registered lumens provider can refund. */
    @Override
    public boolean supportsRefund() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core != null && core.resources().supportsRefund(RESOURCE);
    }

    @Override
    public Transaction charge(UUID actor, long amount, String idempotencyKey) {
        // A purchase is never free here: a non-positive amount would be approved by the bridge
        // without asking any provider, so it is refused before reaching it.
        if (actor == null || amount <= 0 || idempotencyKey == null || idempotencyKey.isBlank())
            return new Transaction(UUID.randomUUID(), actor, amount, Decision.DENIED, false, "invalid_charge");
        ResourceBridge.ResourceTransaction receipt = bridge().chargeIdempotent(
                actor, RESOURCE, amount, LumensEconomy.purchaseReason(idempotencyKey), idempotencyKey);
        return receipt == null ? null : transaction(receipt);
    }

    /** Only lumens receipts answer; any other resource's transaction is unknown here. */
    @Override
    public Transaction transaction(UUID transactionId) {
        ResourceBridge.ResourceTransaction receipt = bridge().transaction(transactionId);
        return receipt == null || !RESOURCE.equals(receipt.resource()) ? null : transaction(receipt);
    }

    @Override
    public boolean uncertain(UUID transactionId) {
        return transactionId != null && bridge().uncertainTransactions().contains(transactionId);
    }

    @Override
    public boolean refund(UUID transactionId) {
        return transaction(transactionId) != null && bridge().refund(transactionId);
    }

    /**
     * The bridge's providers only charge and refund; none reports a balance, so the balance is
     * unknown ("") and the charge itself decides whether the player can pay.
     */
    @Override
    public String balance(UUID actor) {
        return "";
    }

    private static Transaction transaction(ResourceBridge.ResourceTransaction receipt) {
        return new Transaction(receipt.id(), receipt.actor(), receipt.amount(), decision(receipt.decision()),
                receipt.refunded(), receipt.reason());
    }

    private static Decision decision(ResourceDecision decision) {
        if (decision == null) return Decision.UNAVAILABLE;
        return switch (decision) {
            case APPROVED -> Decision.APPROVED;
            case INSUFFICIENT -> Decision.INSUFFICIENT;
            case UNAVAILABLE -> Decision.UNAVAILABLE;
            case DENIED -> Decision.DENIED;
        };
    }
}
