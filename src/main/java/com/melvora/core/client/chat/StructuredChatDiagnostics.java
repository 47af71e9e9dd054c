package com.melvora.core.client.chat;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counters for how received chat messages were displayed. Only outcome counts
 * are kept, never message content.
 */
public final class StructuredChatDiagnostics {
    public enum Outcome {
        ORIGINAL,
        TRANSLATED,
        DUPLICATE,
        FALLBACK,
        STALE_CONNECTION
    }

    private static final EnumMap<Outcome, Long> COUNTS = new EnumMap<>(Outcome.class);

    private StructuredChatDiagnostics() {}

    /**
     * Synchronized because translation callbacks and the client thread may both record.
     */
    static synchronized void record(Outcome outcome) {
        COUNTS.merge(outcome, 1L, Long::sum);
    }

    public static synchronized Map<Outcome, Long> snapshot() {
        // Returns an immutable copy, so callers never see later updates.
        return Map.copyOf(COUNTS);
    }
}
