/*
 * Stores each resource transaction as a JSON document under one document type in the SQLite store,
 * using the transaction id as the document id, and reads them all back for the bridge at startup.
 * load rebuilds each document as an Entry, filling defaults for fields older records lack. It
 * fails as a whole if any document cannot be parsed or the store reports invalid JSON for this
 * type. Entry's shorter constructors derive the stage and provider labels from the other fields.
 */
package com.melvora.core.server.resource;

import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Durable record of resource transactions, including denied/refund states. */
public final class ResourceTransactionLedger {
    /**
     * Document type that holds every record of this ledger.
     */
    private static final String DOC = "resource_transaction";
    private final SqliteStore store;

    public ResourceTransactionLedger(SqliteStore store) { this.store = store; }

    public List<Entry> load() throws SQLException {
        List<Entry> result = new ArrayList<>();
        for (SqliteStore.Document document : store.load(DOC)) {
            try {
                JsonObject value = document.payload().getAsJsonObject();
                result.add(new Entry(
                        UUID.fromString(value.get("id").getAsString()),
                        value.has("actor") && !value.get("actor").isJsonNull()
                                ? UUID.fromString(value.get("actor").getAsString()) : null,
                        value.get("resource").getAsString(),
                        value.get("amount").getAsLong(),
                        value.get("reason").getAsString(),
                        ResourceDecision.valueOf(value.get("decision").getAsString()),
                        value.has("refunded") && value.get("refunded").getAsBoolean(),
                        value.has("operationKey") ? value.get("operationKey").getAsString() : null,
                        value.has("uncertain") ? value.get("uncertain").getAsBoolean()
                                : ResourceDecision.valueOf(value.get("decision").getAsString())
                                == ResourceDecision.UNAVAILABLE,
                        value.has("stage") ? value.get("stage").getAsString() : "LEGACY",
                        value.has("provider") ? value.get("provider").getAsString() : value.get("resource").getAsString()));
            } catch (RuntimeException failure) {
                // A missing field, bad UUID or unknown decision aborts the whole load and names
                // the failing document.
                throw new SQLException("Resource ledger requires review: " + document.id(), failure);
            }
        }
        // Checked after parsing, so invalid documents block startup even when every readable one
        // parsed.
        if (!store.invalidDocuments(DOC).isEmpty())
            throw new SQLException("Resource ledger contains invalid JSON; review before charging");
        return result;
    }

    public void save(Entry entry) throws SQLException {
        JsonObject value = new JsonObject();
        value.addProperty("id", entry.id().toString());
        if (entry.actor() != null) value.addProperty("actor", entry.actor().toString());
        value.addProperty("resource", entry.resource());
        value.addProperty("amount", entry.amount());
        value.addProperty("reason", entry.reason());
        value.addProperty("decision", entry.decision().name());
        value.addProperty("refunded", entry.refunded());
        value.addProperty("uncertain", entry.uncertain());
        value.addProperty("stage", entry.stage());
        value.addProperty("provider", entry.provider());
        // A blank key is not written and so loads back as null, giving the entry no operation
        // mapping.
        if (entry.operationKey() != null && !entry.operationKey().isBlank()) value.addProperty("operationKey", entry.operationKey());
        // The write runs inside a store transaction; the callback's return value is unused, hence
        // null.
        store.transaction(tx -> {
            tx.save(DOC, entry.id().toString(), value);
            return null;
        });
    }

    public record Entry(UUID id, UUID actor, String resource, long amount, String reason,
                        ResourceDecision decision, boolean refunded, String operationKey,
                        boolean uncertain, String stage, String provider) {
        public Entry(UUID id, UUID actor, String resource, long amount, String reason,
                     ResourceDecision decision, boolean refunded) {
            this(id, actor, resource, amount, reason, decision, refunded, null, false);
        }
        public Entry(UUID id, UUID actor, String resource, long amount, String reason,
                     ResourceDecision decision, boolean refunded, String operationKey) {
            this(id, actor, resource, amount, reason, decision, refunded, operationKey, false);
        }
        public Entry(UUID id, UUID actor, String resource, long amount, String reason,
                     ResourceDecision decision, boolean refunded, String operationKey,
                     boolean uncertain) {
            // Example: refunded gives "REFUNDED"; otherwise uncertain gives "UNKNOWN"; a settled
            // APPROVED charge gives "CHARGED"; a settled DENIED one gives "DECIDED". The provider
            // label is the resource name.
            this(id, actor, resource, amount, reason, decision, refunded, operationKey, uncertain,
                    refunded ? "REFUNDED" : uncertain ? "UNKNOWN"
                            : decision == ResourceDecision.APPROVED ? "CHARGED" : "DECIDED", resource);
        }
    }
}
