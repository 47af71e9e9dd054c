/*
 * Tracks a screen's fade: opacity eases in over 0.24 seconds, then, after close(), eases out over
 * 0.16 seconds from wherever it was.
 */
package com.melvora.core.client.ui;

final class UiScreenPresence {
    private double elapsed; private boolean closing; private double exitStart=1;

    void advance(double delta) { if (Double.isFinite(delta) && delta > 0) elapsed += Math.min(0.1, delta); }
    /**
     * Opacity is read before closing and elapsed change, so a half-finished fade-in (0.875 at 0.12
     * seconds) fades out from 0.875 rather than jumping to full.
     */
    void close() { if (!closing) { exitStart = opacity(); closing = true; elapsed = 0; } }
    boolean closing() { return closing; }
    boolean finished() { return closing && elapsed >= 0.16; }

    float opacity() {
        double t = Math.max(0, Math.min(1, elapsed / (closing ? 0.16 : 0.24)));
        return (float) (closing ? exitStart * (1 - (t * t * (3 - 2 * t))) : 1 - Math.pow(1 - t, 3));
    }
}
