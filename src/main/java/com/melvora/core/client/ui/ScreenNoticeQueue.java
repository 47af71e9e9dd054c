/*
 * Holds the active screen notices keyed by id in insertion order, each with start, last-update and
 * expiry times in caller-supplied seconds. Expired entries are purged on each put and whenever the
 * overlay calls expire.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ScreenNotice;

import java.util.LinkedHashMap;
import java.util.List;

final class ScreenNoticeQueue {
    record Entry(ScreenNotice notice, double started, double updated, double expires) {}
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    boolean put(ScreenNotice n, double now) {
        expire(now); Entry previous = entries.get(n.id());
        // At most three notices; a new one evicts the oldest.
        if (previous == null && entries.size() >= 3) entries.remove(entries.keySet().iterator().next());
        // Re-sending an id keeps its start time and map position, so the fade-in is not replayed,
        // but the expiry is reset to now plus the notice's seconds; only a new id returns true.
        entries.put(n.id(), new Entry(n, previous == null ? now : previous.started(), now, now + n.seconds()));
        return previous == null;
    }
    void remove(String id) { entries.remove(id); }
    void dismiss(String id, double now) {
        // Dismissal pulls the expiry to at most 0.3 s away, which matches the scene's fade-out
        // window, and never extends it.
        Entry e = entries.get(id); if (e != null) entries.put(id, new Entry(e.notice(), e.started(), e.updated(), Math.min(e.expires(), now + .3)));
    }
    void clear() { entries.clear(); }
    void expire(double now) { entries.values().removeIf(e -> now >= e.expires()); }
    /**
     * Returns a snapshot, so callers iterate over a list that later puts or expiries do not
     * change.
     */
    List<Entry> entries() { return List.copyOf(entries.values()); }
}
