/*
 * Keeps one editable JSON draft per Soul id, pairing the last confirmed detail with a working
 * copy, an undo history and pending and conflict flags. Incoming details pass through put(): they
 * replace clean drafts outright, but dirty drafts keep their edits and only get a conflict when
 * generation or revision differ. Getters and stored values are deep copies, so callers cannot
 * change draft state by mutating the JSON.
 */
package com.melvora.core.client.soul;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Editor draft state keyed by Soul id. */
public final class SoulEditorDrafts {
    /**
     * Values are compared with equals(), so dirty means the working JSON differs from the
     * confirmed JSON.
     */
    public static final class Draft {
        private JsonObject confirmed, working;
        private final SoulEditorHistory history = new SoulEditorHistory();
        private boolean dirty, pending;
        private String conflict = "";

        Draft(JsonObject confirmed) {
            this.confirmed = confirmed.deepCopy(); this.working = confirmed.deepCopy();
        }

        public JsonObject confirmed() { return confirmed.deepCopy(); }
        public JsonObject working() { return working.deepCopy(); }
        public SoulEditorHistory history() { return history; }
        public boolean dirty() { return dirty; } public boolean pending() { return pending; }
        public String conflict() { return conflict; }
        public void replace(JsonObject value, boolean record) {
            // The old working value goes into history before it is overwritten. Editing back to
            // the confirmed content clears dirty again.
            if (record) history.record(working);
            working = value.deepCopy(); dirty = !working.equals(confirmed); conflict = "";
        }
        public void markPending(boolean value) { pending = value; }
        /**
         * Setting a conflict also ends the pending state; null is stored as "".
         */
        public void conflict(String value) { conflict = value == null ? "" : value; pending = false; }
        public void applied(JsonObject value) {
            // After a successful apply, the undo and redo history is dropped, because the
            // confirmed value is now the baseline.
            confirmed = value.deepCopy(); working = value.deepCopy(); dirty = false; pending = false; conflict = ""; history.clear();
        }
    }

    private final Map<UUID, Draft> drafts = new LinkedHashMap<>();

    public Draft put(UUID soul, JsonObject detail) {
        if (soul == null || detail == null) return null;
        Draft existing = drafts.get(soul);
        if (existing == null) { Draft added = new Draft(detail); drafts.put(soul, added); return added; }
        // A clean draft takes the new detail as-is, but its history is kept.
        if (!existing.dirty()) {
            existing.confirmed = detail.deepCopy(); existing.working = detail.deepCopy(); existing.conflict = ""; existing.pending = false;
        } else if (revisionChanged(existing.working, detail)) existing.conflict = "REVISION_CHANGED";
        return existing;
    }

    public Draft get(UUID soul) { return drafts.get(soul); }
    /**
     * The returned map cannot be modified, and its iteration order is unspecified.
     */
    public Map<UUID, Draft> all() { return Map.copyOf(drafts); }
    public boolean dirty() { return drafts.values().stream().anyMatch(Draft::dirty); }
    /**
     * Keeps only drafts with unapplied edits.
     */
    public void clearApplied() { drafts.values().removeIf(value -> !value.dirty()); }
    public void clear() { drafts.clear(); }

    private static boolean revisionChanged(JsonObject oldValue, JsonObject newValue) {
        // A missing generation counts as "" and a missing revision as -1. So two objects both
        // lacking revision match, while revision 3 against a missing one flags a change.
        String oldGeneration = oldValue.has("generation") ? oldValue.get("generation").getAsString() : "";
        String newGeneration = newValue.has("generation") ? newValue.get("generation").getAsString() : "";
        long oldRevision = oldValue.has("revision") ? oldValue.get("revision").getAsLong() : -1L;
        long newRevision = newValue.has("revision") ? newValue.get("revision").getAsLong() : -1L;
        return !oldGeneration.equals(newGeneration) || oldRevision != newRevision;
    }
}
