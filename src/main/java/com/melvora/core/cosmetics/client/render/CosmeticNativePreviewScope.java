/*
 * Stores preview options for one player in a thread-local while a scope is open, so code deeper on
 * the same thread can look them up with current. Each enter pushes a scope over the previous one,
 * and close pops it, so callers should use try-with-resources.
 */
package com.melvora.core.cosmetics.client.render;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Thread-local preview options for one player; scopes nest and must be closed in order. */
public final class CosmeticNativePreviewScope implements AutoCloseable {
    public enum WingMode { REST, OPEN, HOVER, FORWARD }

    public record Options(WingMode wings, double seconds, boolean reducedMotion) {
        public Options {
            Objects.requireNonNull(wings);
            if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Invalid preview time");
        }
    }

    private static final ThreadLocal<CosmeticNativePreviewScope> CURRENT = new ThreadLocal<>();

    /**
     * The scope that was current on this thread when this one was created; close restores it.
     */
    private final CosmeticNativePreviewScope previous;
    private final UUID player;
    private final Options options;
    private boolean closed;

    private CosmeticNativePreviewScope(UUID player, Options options) {
        this.player = Objects.requireNonNull(player);
        this.options = Objects.requireNonNull(options);
        previous = CURRENT.get();
        CURRENT.set(this);
    }

    public static CosmeticNativePreviewScope enter(
            UUID player,
            WingMode wings,
            double seconds,
            boolean reducedMotion
    ) {
        return new CosmeticNativePreviewScope(player, new Options(wings, seconds, reducedMotion));
    }

    public static Optional<Options> current(UUID player) {
        CosmeticNativePreviewScope scope = CURRENT.get();
        // Only the innermost scope is consulted, so an outer scope for another player stays hidden
        // until the inner ones close.
        return scope != null && scope.player.equals(player) ? Optional.of(scope.options) : Optional.empty();
    }

    @Override public void close() {
        // Closing twice does nothing; closing out of order throws and leaves the thread-local as
        // it was.
        if (closed) return;
        if (CURRENT.get() != this) throw new IllegalStateException("Close native preview scopes in order");
        closed = true;
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
