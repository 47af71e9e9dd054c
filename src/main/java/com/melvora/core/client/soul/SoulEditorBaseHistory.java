package com.melvora.core.client.soul;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Undo/redo history of per-soul changes, independent of Minecraft classes.
 *
 * <p>Bounded to the most recent {@link #LIMIT} entries. A fresh edit clears the
 * redo stack, as expected of any linear history.</p>
 */
public final class SoulEditorBaseHistory {
    public static final int LIMIT = 100;

    /** One recorded change, holding copies of the state before and after it. */
    public record Change(UUID soulId, JsonObject before, JsonObject after) {
        public Change {
            // Deep copies keep recorded states unchanged when the caller later edits its JSON
            // objects.
            before = before.deepCopy();
            after = after.deepCopy();
        }
    }

    private final Deque<Change> undo = new ArrayDeque<>();
    private final Deque<Change> redo = new ArrayDeque<>();

    /** Record a new change unless it is empty or a no-op, clearing any pending redo. */
    public void record(final UUID soulId, final JsonObject before, final JsonObject after) {
        // Equal before and after states would record a step that undo could not visibly reverse,
        // so they are dropped.
        if (soulId == null || before == null || after == null || before.equals(after)) return;
        undo.addLast(new Change(soulId, before, after));
        while (undo.size() > LIMIT) undo.removeFirst();
        redo.clear();
    }

    /** The change to undo, moved onto redo; null when there is none. */
    public Change undo() {
        if (undo.isEmpty()) return null;
        // Each change moves between the two stacks, so alternating undo and redo walks the same
        // entry back and forth.
        final Change c = undo.removeLast();
        redo.addLast(c);
        return c;
    }

    /** The change to redo, moved back onto undo; null when there is none. */
    public Change redo() {
        if (redo.isEmpty()) return null;
        final Change c = redo.removeLast();
        undo.addLast(c);
        return c;
    }

    public void clear() {
        undo.clear();
        redo.clear();
    }

    /**
     * This counts undoable changes only; redo entries are not included.
     */
    public int size() { return undo.size(); }
}
