package com.melvora.core.client.ui;

/** Monotonic frame delta clock for UI animations. */
public final class UiFrameClock {
    private long lastNanos;
    private float deltaSeconds;

    public UiFrameClock() { reset(); }

    public void reset() {
        lastNanos = System.nanoTime();
        deltaSeconds = 0F;
    }

    public float advance() {
        long now = System.nanoTime();
        // Guards against a negative elapsed time.
        long elapsed = Math.max(0L, now - lastNanos);
        lastNanos = now;
        // Clamp pauses/alt-tab frames so animations become late instead of leaping.
        deltaSeconds = Math.min(0.1F, elapsed / 1_000_000_000F);
        return deltaSeconds;
    }

    public float deltaSeconds() { return deltaSeconds; }
}
