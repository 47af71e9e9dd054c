package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * One equipment document per player under the world's data folder. A missing file is the empty
 * state; a malformed one fails closed and is kept for repair, never overwritten by a read.
 */
public final class AtomicCosmeticRepository implements CosmeticService.Repository {
    private static final int MAX_BYTES = 256 * 1024;
    private final Path folder;

    public AtomicCosmeticRepository(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(this.folder);
    }

    private Path path(UUID player) { return folder.resolve(player + ".json"); }

    @Override
    public Cosmetics.State load(UUID player) throws IOException {
        Path file = path(player);
        if (!Files.exists(file)) return Cosmetics.State.empty();
        if (Files.size(file) > MAX_BYTES) throw new IOException("cosmetic_state_too_large");
        try {
            return CosmeticJson.read(Files.readString(file, StandardCharsets.UTF_8), Cosmetics.State.class, MAX_BYTES);
        } catch (RuntimeException corrupt) {
            throw new IOException("cosmetic_state_corrupt_preserved", corrupt);
        }
    }

    @Override
    public void save(UUID player, Cosmetics.State state) throws IOException {
        byte[] data = CosmeticJson.GSON.toJson(state).getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("cosmetic_state_too_large");
        // Same pattern as the ownership store: a forced temp file in the same folder, moved
        // atomically over the target, so a crash leaves the old or the new document whole.
        CosmeticOwnershipService.DiskStore.writeAtomically(path(player), player + "-", data);
    }
}
