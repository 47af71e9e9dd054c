/*
 * Lets render code show an unapplied draft for one player on the current thread. enter pushes a
 * scope onto a thread-local chain; resolve and active check only the innermost scope; close pops
 * it in LIFO order, meant for try-with-resources.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.Objects;
import java.util.UUID;

/** Scopes an unapplied client draft to one local preview-owned entity render pass. */
public final class CosmeticPreviewScope implements AutoCloseable {
    /**
     * Thread-local, so a preview affects only rendering on the thread that entered it.
     */
    private static final ThreadLocal<CosmeticPreviewScope> CURRENT = new ThreadLocal<>();

    private final CosmeticPreviewScope previous;
    private final UUID player;
    private final Cosmetics.Loadout loadout;
    private boolean closed;

    private CosmeticPreviewScope(UUID player, Cosmetics.Loadout loadout) {
        this.player = Objects.requireNonNull(player);
        this.loadout = Objects.requireNonNull(loadout);
        // Links to the enclosing scope, which close restores.
        previous = CURRENT.get();
        CURRENT.set(this);
    }

    public static CosmeticPreviewScope enter(UUID player, Cosmetics.Loadout draft) {
        return new CosmeticPreviewScope(player, draft);
    }

    public static Cosmetics.Loadout resolve(UUID player, Cosmetics.Loadout authoritative) {
        CosmeticPreviewScope scope = CURRENT.get();
        // Only the innermost scope is checked, so an outer scope for another player is hidden
        // while an inner one is open.
        return scope != null && scope.player.equals(player) ? scope.loadout : authoritative;
    }

    public static boolean active(UUID player) {
        CosmeticPreviewScope scope = CURRENT.get();
        return scope != null && scope.player.equals(player);
    }

    @Override
    public void close() {
        // A second close does nothing; closing a scope that is not innermost throws and leaves the
        // chain unchanged.
        if (closed) return;
        if (CURRENT.get() != this) {
            throw new IllegalStateException("preview_scopes_must_close_in_order");
        }
        closed = true;
        // Removing the value instead of setting null leaves no entry on the thread once the
        // outermost scope closes.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
