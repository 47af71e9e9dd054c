package com.melvora.core.client.ui;

import com.melvora.core.network.HudInstancePacket;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded per-ID record of closed generations, used to reject stale HUD packets. */
final class HudGenerationGate {
    private final Map<String, Long> closed = new LinkedHashMap<>();

    boolean accepts(String id, HudInstancePacket.Operation operation, long generation, Long active) {
        // A generation at or below the last closed one for this ID is always rejected, so packets
        // from a closed instance cannot bring it back.
        if (generation <= closed.getOrDefault(id, -1L)) return false;
        // Generations older than the active one are stale.
        if (active != null && generation < active) return false;
        // UPDATE is accepted only for the exact active generation; other operations may start a
        // newer generation.
        return operation != HudInstancePacket.Operation.UPDATE
                || (active != null && generation == active);
    }

    void closed(String id, long generation) {
        // Re-insert so the entry moves to the end; the oldest entries are evicted first.
        closed.remove(id);
        closed.put(id, generation);
        while (closed.size() > 128) closed.remove(closed.keySet().iterator().next());
    }

    int size() { return closed.size(); }
    void clear() { closed.clear(); }
}
