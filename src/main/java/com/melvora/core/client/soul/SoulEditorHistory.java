/*
 * Stores deep-copied JSON snapshots in two stacks for undo and redo. Callers pass the current
 * value and get back the value to show. A new record() starts a new branch by clearing redo.
 */
package com.melvora.core.client.soul;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;

/** Bounded undo/redo history of editor snapshots, at most 100 undo steps. */
public final class SoulEditorHistory {
    public static final int LIMIT = 100;
    private final Deque<JsonObject> undo = new ArrayDeque<>();
    private final Deque<JsonObject> redo = new ArrayDeque<>();

    public void record(JsonObject before) {
        if (before == null) return;
        undo.addLast(copy(before));
        while (undo.size() > LIMIT) undo.removeFirst();
        redo.clear();
    }

    public JsonObject undo(JsonObject current) {
        // With nothing to undo or a null current value, the argument comes back unchanged, so
        // callers can always use the result.
        if (undo.isEmpty() || current == null) return current;
        redo.addLast(copy(current));
        return copy(undo.removeLast());
    }

    public JsonObject redo(JsonObject current) {
        if (redo.isEmpty() || current == null) return current;
        // The current value moves to the undo stack, so undo and redo can alternate without losing
        // states.
        undo.addLast(copy(current));
        return copy(redo.removeLast());
    }

    public void clear() { undo.clear(); redo.clear(); }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public int undoSize() { return undo.size(); }
    private static JsonObject copy(JsonObject value) { return value.deepCopy(); }
}
