package com.melvora.core.cosmetics.server.economy;

import com.melvora.core.cosmetics.server.CosmeticJson;
import com.melvora.core.cosmetics.server.CosmeticOwnershipService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Purchase journal with one file per request, in one folder per player
 * ({@code <folder>/<player>/<request>.json}). Every save is a forced temp file moved atomically
 * over the entry, so a crash leaves the previous phase or the new one, never half of either. A
 * malformed entry fails closed: money may be involved, so it is kept for review, not skipped.
 */
public final class AtomicPurchaseJournal implements CosmeticPurchaseService.Journal {
    private static final int MAX_BYTES = 64 * 1024;
    /** A player's journal is read whole by entries(), so the folder is bounded. */
    private static final int MAX_ENTRIES = 4_096;
    private final Path folder;

    public AtomicPurchaseJournal(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(this.folder);
    }

    private Path player(UUID actor) { return folder.resolve(actor.toString()); }

    @Override
    public CosmeticPurchaseService.Entry load(UUID actor, UUID requestId) throws IOException {
        Path file = player(actor).resolve(requestId + ".json");
        if (!Files.exists(file)) return null;
        CosmeticPurchaseService.Entry entry = read(file);
        // The file name is the identity; content that names another purchase is not trusted.
        if (!entry.actor().equals(actor) || !entry.request().requestId().equals(requestId))
            throw new IOException("purchase_entry_identity_mismatch:" + file.getFileName());
        return entry;
    }

    @Override
    public Collection<CosmeticPurchaseService.Entry> entries(UUID actor) throws IOException {
        Path dir = player(actor);
        if (!Files.isDirectory(dir)) return List.of();
        List<CosmeticPurchaseService.Entry> out = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                if (out.size() >= MAX_ENTRIES) throw new IOException("purchase_journal_too_large");
                CosmeticPurchaseService.Entry entry = read(file);
                if (!entry.actor().equals(actor)
                        || !file.getFileName().toString().equals(entry.request().requestId() + ".json"))
                    throw new IOException("purchase_entry_identity_mismatch:" + file.getFileName());
                out.add(entry);
            }
        }
        return out;
    }

    @Override
    public void save(CosmeticPurchaseService.Entry entry) throws IOException {
        byte[] data = CosmeticJson.GSON.toJson(entry).getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("purchase_entry_too_large");
        Path dir = player(entry.actor());
        Files.createDirectories(dir);
        CosmeticOwnershipService.DiskStore.writeAtomically(dir.resolve(entry.request().requestId() + ".json"),
                entry.request().requestId() + "-", data);
    }

    private static CosmeticPurchaseService.Entry read(Path file) throws IOException {
        if (Files.size(file) > MAX_BYTES) throw new IOException("purchase_entry_too_large:" + file.getFileName());
        try {
            // The Entry record re-checks its own invariants (phase history, receipt, price) on read.
            return CosmeticJson.read(Files.readString(file, StandardCharsets.UTF_8),
                    CosmeticPurchaseService.Entry.class, MAX_BYTES);
        } catch (RuntimeException corrupt) {
            throw new IOException("purchase_entry_corrupt_preserved:" + file.getFileName(), corrupt);
        }
    }
}
