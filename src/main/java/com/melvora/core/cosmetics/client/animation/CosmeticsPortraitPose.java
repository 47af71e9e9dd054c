/*
 * Marks, per thread, that a portrait is being rendered for an actor with a given pose, so code
 * deeper in the render path can find it through current(). Scopes nest as a stack linked through
 * previous. The constructor pushes onto the thread-local, and close() pops it, on the same thread
 * and in LIFO order. While open, a scope holds per-render attachments and restore actions, and
 * close() runs those actions before clearing the attachments.
 */
package com.melvora.core.cosmetics.client.animation;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class CosmeticsPortraitPose implements AutoCloseable {
    /**
     * Innermost open scope of the current thread, or null when none is open.
     */
    private static final ThreadLocal<CosmeticsPortraitPose> ACTIVE = new ThreadLocal<>();
    private final CosmeticsPortraitPose previous;
    private final Thread thread = Thread.currentThread();
    private final UUID actor;
    private final NumericPoseSampler.Pose pose;
    /**
     * Keys compare by identity, so two distinct but equal key objects get separate attachments.
     */
    private final Map<Object, Object> attachments = new IdentityHashMap<>();
    private final ArrayDeque<Runnable> closers = new ArrayDeque<>();
    private boolean closed;

    private CosmeticsPortraitPose(UUID actor, NumericPoseSampler.Pose pose) {
        this.actor = Objects.requireNonNull(actor);
        this.pose = Objects.requireNonNull(pose);
        previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static CosmeticsPortraitPose enter(UUID actor, NumericPoseSampler.Pose pose) {
        return new CosmeticsPortraitPose(actor, pose);
    }

    public static CosmeticsPortraitPose enter(UUID actor, String clip, double seconds) {
        // An unknown clip yields an empty pose rather than an error.
        return enter(actor, CosmeticsAnimationResources.library().sample(clip, seconds));
    }

    public static Optional<CosmeticsPortraitPose> current(UUID actor) {
        CosmeticsPortraitPose scope = ACTIVE.get();
        // Only the innermost scope is checked, so an outer scope for this actor is hidden while an
        // inner one for another actor is open.
        return scope != null && !scope.closed && scope.actor.equals(actor) && scope.thread == Thread.currentThread()
            ? Optional.of(scope) : Optional.empty();
    }

    public static boolean active(UUID actor) { return current(actor).isPresent(); }

    public UUID actor() { return actor; }
    public NumericPoseSampler.Pose pose() { return pose; }

    @SuppressWarnings("unchecked")
    public <T> T attachment(Object key, Supplier<T> factory) {
        if (closed) throw new IllegalStateException("portrait_scope_closed");
        return (T) attachments.computeIfAbsent(key, ignored -> factory.get());
    }

    public void onClose(Runnable restore) {
        if (closed) throw new IllegalStateException("portrait_scope_closed");
        closers.push(Objects.requireNonNull(restore));
    }

    // Runs restore actions in reverse registration order, then reinstates the enclosing scope.
    @Override public void close() {
        if (closed) return;
        // Both checks run before closed is set, so a rejected call leaves the scope open.
        if (Thread.currentThread() != thread) throw new IllegalStateException("Close the portrait scope on its render thread");
        if (ACTIVE.get() != this) throw new IllegalStateException("Portrait scopes must close in LIFO order");
        closed = true;
        // The first failing restore action is rethrown only after every action has run and the
        // enclosing scope is back in place; later failures are added to it as suppressed.
        RuntimeException failure = null;
        try {
            while (!closers.isEmpty()) {
                try { closers.pop().run(); }
                catch (RuntimeException error) {
                    if (failure == null) failure = error; else failure.addSuppressed(error);
                }
            }
        } finally {
            attachments.clear();
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
        if (failure != null) throw failure;
    }
}
