/*
 * Keeps one ownership document per player, holding grants, explicit revocations, purchase receipts
 * keyed by transaction id, and a capped audit trail. Every mutation copies the current Document,
 * applies the change, bumps the revision by one and hands the new immutable Document to a Store,
 * then caches it. Reads go through a bounded in-memory cache that falls back to the store on a
 * miss, while purchase lookups and rollbacks reread the store first. A failed save evicts the
 * player's cache entry so the next read reloads. DiskStore keeps one JSON file per player, written
 * through a temp file and an atomic move.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Fail-closed bounded per-player ownership documents with idempotent rewards. */
public final class CosmeticOwnershipService {
    /**
     * source is "admin", "purchase" or "bundle" as set below; admin grants carry a null
     * transactionId, which keeps them out of rollbackPurchase's removal.
     */
    public record Grant(String source, UUID transactionId, String actor, long timeMillis) {}

    /**
     * itemId is a single item for grantPurchase or the bundle id for grantBundle; active turns
     * false after rollbackPurchase, and the receipt is kept rather than deleted.
     */
    public record PurchaseGrant(String itemId, UUID transactionId, boolean active) {
        public PurchaseGrant {
            Cosmetics.id(itemId);
            Objects.requireNonNull(transactionId);
        }
    }

    public record GrantSnapshot(long revision, Set<String> grants, Set<String> revoked) {
        public GrantSnapshot {
            // Set.copyOf rejects null elements and gives callers unmodifiable sets.
            grants = Set.copyOf(grants);
            revoked = Set.copyOf(revoked);
        }
    }

    public record Document(
            long revision,
            Map<String, Grant> grants,
            Set<String> revoked,
            Map<UUID, PurchaseGrant> purchases,
            List<CosmeticsAdmin.AuditEntry> audit) {
        /**
         * Every Document passes these checks, so a rejected change throws IllegalArgumentException
         * before anything is saved; grantPurchase and grantBundle turn that into an IOException.
         */
        public Document {
            if (revision < 0) throw new IllegalArgumentException("revision");
            grants = Map.copyOf(grants);
            revoked = Set.copyOf(revoked);
            purchases = Map.copyOf(purchases);
            audit = List.copyOf(audit);
            // Caps apply to the new document, so a player holding 4,096 receipts gets an exception
            // on the next purchase instead of a 4,097th entry.
            if (grants.size() > 512
                    || revoked.size() > 512
                    || purchases.size() > 4_096
                    || audit.size() > 128) throw new IllegalArgumentException("ownership_limit");
            grants.keySet().forEach(Cosmetics::id);
            revoked.forEach(Cosmetics::id);
            // An item is either granted or revoked, never both; the grant, revoke and reset_access
            // operations keep this by moving the id between the two collections.
            for (String item : revoked) {
                if (grants.containsKey(item)) throw new IllegalArgumentException("ownership_conflict");
            }
            // Receipts must be stored under their own transaction id so lookups by id and the
            // receipt's field agree.
            purchases.forEach((id, p) -> {
                if (!id.equals(p.transactionId())) throw new IllegalArgumentException("purchase_key_mismatch");
            });
        }

        public static Document empty() {
            return new Document(0, Map.of(), Set.of(), Map.of(), List.of());
        }
    }

    public interface Store {
        Document load(UUID player) throws IOException;

        void save(UUID player, Document document) throws IOException;
    }

    /** Atomic one-document-per-player store. Malformed files fail closed and are never overwritten. */
    public static final class DiskStore implements Store {
        /**
         * 2 MiB limit, checked both on the file size before reading and on the serialized bytes
         * before writing.
         */
        private static final int MAX_BYTES = 2 * 1024 * 1024;
        private final Path folder;

        public DiskStore(Path folder) throws IOException {
            this.folder = folder.toAbsolutePath().normalize();
            Files.createDirectories(this.folder);
        }

        @Override
        public Document load(UUID player) throws IOException {
            Path path = folder.resolve(player + ".json");
            // A player without a file starts from an empty document at revision 0.
            if (!Files.exists(path)) return Document.empty();
            if (Files.size(path) > MAX_BYTES) throw new IOException("ownership_document_too_large");
            try {
                Document document = CosmeticJson.GSON.fromJson(Files.readString(path), Document.class);
                // A null parse result is treated like corrupt input.
                if (document == null) throw new IllegalArgumentException("empty");
                return document;
            } catch (RuntimeException error) {
                // Parse and validation errors surface as IOException and the file is left
                // untouched, so callers fail instead of building a change on top of bad data.
                throw new IOException("ownership_document_corrupt_preserved", error);
            }
        }

        @Override
        public void save(UUID player, Document document) throws IOException {
            byte[] data = CosmeticJson.GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
            if (data.length > MAX_BYTES) throw new IOException("ownership_document_too_large");
            writeAtomically(folder.resolve(player + ".json"), player + "-", data);
        }

        /** Writes {@code data} over {@code target} through a forced temp file beside it, moved atomically. */
        public static void writeAtomically(Path target, String tempPrefix, byte[] data) throws IOException {
            // The temp file sits in the target's own folder so the move is a rename on the same
            // file system, which ATOMIC_MOVE needs.
            Path temp = Files.createTempFile(target.getParent(), tempPrefix, ".tmp");
            try {
                try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    // Forcing data and metadata before the move keeps a crash from leaving the
                    // target renamed onto unwritten bytes.
                    channel.force(true);
                }
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp path no longer exists and this is a no-op; on
                // failure it removes the partial temp file.
                Files.deleteIfExists(temp);
            }
        }
    }

    private final Store store;
    private final LongSupplier time;
    /**
     * Run at the start of each method that reads or writes the cache or store.
     */
    private final Runnable thread;
    /**
     * Insertion-ordered, at most 2,048 players; the map itself has no locking.
     */
    private final Map<UUID, Document> cache = new LinkedHashMap<>();

    public CosmeticOwnershipService(Store store, LongSupplier time, Runnable thread) {
        this.store = store;
        this.time = time;
        this.thread = thread;
    }

    private Document document(UUID player) throws IOException {
        thread.run();
        Document doc = cache.get(player);
        if (doc == null) {
            doc = store.load(player);
            remember(player, doc);
        }
        return doc;
    }

    private void remember(UUID player, Document doc) {
        cache.put(player, doc);
        // Re-putting an existing key keeps its original position, so eviction drops the
        // earliest-loaded player, not the least recently used: the 2,049th insert removes the
        // first entry.
        if (cache.size() > 2_048) cache.remove(cache.keySet().iterator().next());
    }

    private void save(UUID player, Document doc) throws IOException {
        thread.run();
        try {
            store.save(player, doc);
            cache.put(player, doc);
        } catch (IOException | RuntimeException error) {
            // The cached document may no longer match the store, so it is dropped and reloaded on
            // the next read; runtime failures are rethrown as IOException.
            cache.remove(player);
            if (error instanceof IOException io) throw io;
            throw new IOException("ownership_save_failed", error);
        }
    }

    public GrantSnapshot snapshot(UUID player) throws IOException {
        Document doc = document(player);
        return new GrantSnapshot(doc.revision(), doc.grants().keySet(), doc.revoked());
    }

    public boolean owns(UUID player, String item) throws IOException {
        return document(player).grants().containsKey(Cosmetics.id(item));
    }

    public boolean revoked(UUID player, String item) throws IOException {
        return document(player).revoked().contains(Cosmetics.id(item));
    }

    public PurchaseGrant purchase(UUID player, UUID transactionId) throws IOException {
        thread.run();
        // Reads the store directly and refreshes the cache, so receipt checks see durable state
        // even if the cache is older.
        Document durable = store.load(player);
        remember(player, durable);
        return durable.purchases().get(transactionId);
    }

    public boolean hasPurchase(UUID player, UUID transactionId) throws IOException {
        PurchaseGrant receipt = purchase(player, transactionId);
        return receipt != null && receipt.active();
    }

    public List<CosmeticsAdmin.AuditEntry> audit(UUID player) throws IOException {
        return document(player).audit();
    }

    /**
     * Only players currently cached contribute; entries are merged and the 64 newest by timeMillis
     * are returned.
     */
    public List<CosmeticsAdmin.AuditEntry> recentAudit() {
        thread.run();
        return cache.values().stream()
                .flatMap(d -> d.audit().stream())
                .sorted(Comparator.comparingLong(CosmeticsAdmin.AuditEntry::timeMillis).reversed())
                .limit(64)
                .toList();
    }

    public void forget(UUID player) {
        thread.run();
        cache.remove(player);
    }

    private List<CosmeticsAdmin.AuditEntry> audit(
            Document doc, String actor, String operation, UUID player, String item, String detail) {
        // Copies the existing trail, appends one entry and drops the oldest when it exceeds 128,
        // matching the Document cap.
        ArrayList<CosmeticsAdmin.AuditEntry> list = new ArrayList<>(doc.audit());
        list.add(new CosmeticsAdmin.AuditEntry(
                UUID.randomUUID(), time.getAsLong(), actor, operation, player.toString(), item, detail));
        if (list.size() > 128) list.remove(0);
        return list;
    }

    /**
     * Optimistic write: the caller passes the revision it last saw, and a mismatch throws
     * stale_target; returns false when the operation would change nothing.
     */
    public boolean change(
            UUID player,
            long expectedRevision,
            String item,
            String operation,
            CosmeticsAdmin.Actor actor) throws IOException {
        Cosmetics.id(item);
        Document old = document(player);
        if (old.revision() != expectedRevision) throw new IllegalStateException("stale_target");
        LinkedHashMap<String, Grant> grants = new LinkedHashMap<>(old.grants());
        LinkedHashSet<String> revoked = new LinkedHashSet<>(old.revoked());
        switch (operation) {
            case "grant" -> {
                // Already granted means nothing to do; the revoked check only matters for a
                // document that holds both, which the constructor forbids.
                if (grants.containsKey(item) && !revoked.contains(item)) return false;
                revoked.remove(item);
                grants.put(item, new Grant("admin", null, actor.name(), time.getAsLong()));
            }
            case "revoke" -> {
                // Skipped when the item is already revoked and not granted; otherwise any grant is
                // removed and the revocation recorded.
                if (!grants.containsKey(item) && revoked.contains(item)) return false;
                grants.remove(item);
                revoked.add(item);
            }
            case "reset_access" -> {
                // Clears both states, returning the item to neither granted nor revoked, so a
                // later purchase is allowed again.
                if (!grants.containsKey(item) && !revoked.contains(item)) return false;
                grants.remove(item);
                revoked.remove(item);
            }
            default -> throw new IllegalArgumentException("unknown_grant_operation");
        }

        save(player, new Document(
                Math.addExact(old.revision(), 1), grants, revoked, old.purchases(),
                audit(old, actor.name(), operation, player, item, "")));
        return true;
    }

    public void grantPurchase(UUID player, String item, UUID transactionId) throws IOException {
        Cosmetics.id(item);
        Objects.requireNonNull(transactionId);
        Document old = document(player);
        // Idempotent retry: the same transaction for the same item with an active receipt returns
        // quietly, while a rolled-back receipt or a different item is a conflict.
        PurchaseGrant receipt = old.purchases().get(transactionId);
        if (receipt != null) {
            if (receipt.itemId().equals(item) && receipt.active()) return;
            throw new IOException("purchase_receipt_conflict");
        }
        // Purchases never override an admin revocation or duplicate an owned item.
        if (old.revoked().contains(item)) throw new IOException("cosmetic_explicitly_revoked");
        if (old.grants().containsKey(item)) throw new IOException("cosmetic_already_owned");

        LinkedHashMap<String, Grant> grants = new LinkedHashMap<>(old.grants());
        grants.put(item, new Grant("purchase", transactionId, "PURCHASE", time.getAsLong()));
        LinkedHashMap<UUID, PurchaseGrant> receipts = new LinkedHashMap<>(old.purchases());
        receipts.put(transactionId, new PurchaseGrant(item, transactionId, true));
        try {
            save(player, new Document(
                    Math.addExact(old.revision(), 1),
                    grants,
                    old.revoked(),
                    receipts,
                    audit(old, "PURCHASE", "purchase_grant", player, item, transactionId.toString())));
        } catch (IllegalArgumentException error) {
            // save already wraps its own runtime errors, so this catch sees only the constructor's
            // limit and consistency failures.
            throw new IOException("ownership_receipt_limit", error);
        }
    }

    public void grantBundle(UUID player, String bundle, Collection<String> items, UUID transactionId)
            throws IOException {
        Cosmetics.id(bundle);
        Objects.requireNonNull(transactionId);
        // An empty bundle is refused before any lookup or write.
        if (items == null || items.isEmpty()) throw new IOException("bundle_nothing_to_grant");
        Document old = document(player);
        PurchaseGrant receipt = old.purchases().get(transactionId);
        if (receipt != null) {
            if (receipt.itemId().equals(bundle) && receipt.active()) return;
            throw new IOException("purchase_receipt_conflict");
        }
        LinkedHashMap<String, Grant> grants = new LinkedHashMap<>(old.grants());
        long now = time.getAsLong();
        // All-or-nothing: any revoked or already owned item aborts before saving, and a duplicate
        // id in items hits the containsKey check on its second occurrence.
        for (String item : items) {
            Cosmetics.id(item);
            if (old.revoked().contains(item)) throw new IOException("cosmetic_explicitly_revoked");
            if (grants.containsKey(item)) throw new IOException("cosmetic_already_owned");
            grants.put(item, new Grant("bundle", transactionId, "PURCHASE", now));
        }
        LinkedHashMap<UUID, PurchaseGrant> receipts = new LinkedHashMap<>(old.purchases());
        // The single receipt is keyed to the bundle id, so a retry with the same transaction id
        // must name the same bundle.
        receipts.put(transactionId, new PurchaseGrant(bundle, transactionId, true));
        try {
            save(player, new Document(
                    Math.addExact(old.revision(), 1),
                    grants,
                    old.revoked(),
                    receipts,
                    audit(old, "PURCHASE", "bundle_grant", player, bundle, transactionId + " items=" + items.size())));
        } catch (IllegalArgumentException error) {
            throw new IOException("ownership_receipt_limit", error);
        }
    }

    /**
     * Reloads from the store like purchase; a missing or already inactive receipt makes this a
     * no-op, so repeated rollbacks are harmless.
     */
    public void rollbackPurchase(UUID player, UUID transactionId) throws IOException {
        thread.run();
        Document old = store.load(player);
        remember(player, old);
        PurchaseGrant receipt = old.purchases().get(transactionId);
        if (receipt == null || !receipt.active()) return;
        LinkedHashMap<String, Grant> grants = new LinkedHashMap<>(old.grants());
        // Removes every grant tagged with this transaction, which covers all items of a bundle;
        // admin grants have a null id and never match.
        grants.entrySet().removeIf(e -> transactionId.equals(e.getValue().transactionId()));
        LinkedHashMap<UUID, PurchaseGrant> receipts = new LinkedHashMap<>(old.purchases());
        // The receipt stays, marked inactive, so a retried grant with the same transaction id
        // fails with purchase_receipt_conflict instead of granting again.
        receipts.put(transactionId, new PurchaseGrant(receipt.itemId(), transactionId, false));
        save(player, new Document(
                Math.addExact(old.revision(), 1), grants, old.revoked(), receipts,
                audit(old, "PURCHASE", "purchase_rollback", player, receipt.itemId(), transactionId.toString())));
    }
}
