/*
 * Keeps every soul transfer offer in an in-memory map keyed by offer id, filled by load from the
 * store's "soul_transfer" documents, so load must run before lookups return anything. Each state
 * change goes through stage inside a store transaction, which saves and audits the offer and
 * returns a callback that puts it in the map. expire runs those callbacks only after
 * store.transaction returns, so if the transaction throws, the map keeps the old states.
 */
package com.melvora.core.server.soul;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SoulTransferService {

    public enum State {PENDING, ACCEPTED, CANCELLED, EXPIRED}

    public record Offer(UUID id, UUID soul, UUID claim, UUID origin, UUID destination, UUID sender,
                        long expiresAt, State state, UUID recipient) {
        public Offer {
            // Origin and destination must differ, and an ACCEPTED offer must name a recipient;
            // other states may have a null recipient.
            if (id == null || soul == null || claim == null || origin == null || destination == null
                    || sender == null || origin.equals(destination) || expiresAt < 0 || state == null
                    || state == State.ACCEPTED && recipient == null) throw new IllegalArgumentException("soul_transfer_invalid");
        }
        public Offer accepted(UUID player) { return new Offer(id, soul, claim, origin, destination, sender, expiresAt, State.ACCEPTED, player); }
        /**
         * Cancelled and expired copies drop the recipient and keep every other field.
         */
        public Offer cancelled() { return new Offer(id, soul, claim, origin, destination, sender, expiresAt, State.CANCELLED, null); }
        public Offer expired() { return new Offer(id, soul, claim, origin, destination, sender, expiresAt, State.EXPIRED, null); }
    }

    private static final Gson JSON = new Gson();
    private final SqliteStore store;
    /**
     * Finished offers stay here too, so queries filter on state and expiry.
     */
    private final Map<UUID, Offer> offers = new HashMap<>();

    public SoulTransferService(SqliteStore store) { this.store = store; }

    public void load() throws SQLException {
        for (var row : store.load("soul_transfer")) {
            Offer offer = JSON.fromJson(row.payload(), Offer.class);
            // The row key must equal the id inside the payload, or loading stops.
            if (!row.id().equals(offer.id().toString())) throw new SQLException("transfer_identity_mismatch");
            offers.put(offer.id(), offer);
        }
        // This check runs after the rows are added, so offers loaded before the throw remain in
        // the map.
        if (!store.invalidDocuments("soul_transfer").isEmpty()) throw new SQLException("Invalid Soul transfers");
    }

    public Offer find(UUID id) { return offers.get(id); }

    /**
     * Uses now >= expiresAt, so an offer with expiresAt 100 expires at now 100. At most 32 offers
     * are handled per call, all in one transaction, and the expired copies are returned.
     */
    public List<Offer> expire(long now) throws SQLException {
        List<Offer> expired = offers.values().stream()
                .filter(offer -> offer.state() == State.PENDING && now >= offer.expiresAt())
                .limit(32).map(Offer::expired).toList();
        if (expired.isEmpty()) return List.of();
        List<Runnable> callbacks = store.transaction(tx -> {
            List<Runnable> updates = new ArrayList<>();
            for (Offer offer : expired) updates.add(stage(tx, offer));
            return updates;
        });
        callbacks.forEach(Runnable::run);
        return expired;
    }

    /**
     * Uses a strict expiresAt > now, the same boundary as expire. Returns at most 32 offers where
     * base is the origin or the destination, in map iteration order.
     */
    public List<Offer> pending(UUID base, long now) {
        return offers.values().stream()
                .filter(offer -> offer.state() == State.PENDING && offer.expiresAt() > now && (offer.origin().equals(base) || offer.destination().equals(base)))
                .limit(32).toList();
    }

    public boolean pendingSoul(UUID soul, long now) {
        return offers.values().stream()
                .anyMatch(offer -> offer.soul().equals(soul) && offer.state() == State.PENDING && now < offer.expiresAt());
    }

    /**
     * The offer is saved and audited under the action "soul.transfer." plus the state name, such
     * as soul.transfer.CANCELLED. The map changes only when the returned Runnable is run.
     */
    public Runnable stage(SqliteStore.Transaction tx, Offer offer) throws SQLException {
        tx.save("soul_transfer", offer.id().toString(), JSON.toJsonTree(offer));
        tx.audit(offer.sender().toString(), "soul.transfer." + offer.state().name(), offer.soul().toString(), offer.id().toString());
        return () -> offers.put(offer.id(), offer);
    }
}
