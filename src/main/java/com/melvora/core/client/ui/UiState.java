/*
 * Holds one value and hands each new value to every listener in registration order, even when it
 * equals the old one. The copy-on-write list lets a listener add or clear listeners during set
 * without breaking the loop.
 */
package com.melvora.core.client.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Mutable value that notifies its listeners on every change. */
public final class UiState<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;

    public UiState(T initial) { this.value = initial; }
    public T get() { return value; }

    public void set(T next) {
        value = next;
        for (Consumer<T> listener : listeners) listener.accept(next);
    }

    public UiState<T> listen(Consumer<T> listener) {
        if (listener != null) listeners.add(listener);
        return this;
    }

    public void clearListeners() { listeners.clear(); }
}
