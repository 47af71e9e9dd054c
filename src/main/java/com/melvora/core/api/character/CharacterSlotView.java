/*
 * Immutable snapshot of one character slot whose compact constructor replaces a null hint with ""
 * and a null summary with CharacterSummary.EMPTY.
 */
package com.melvora.core.api.character;

/** Immutable view of one character slot. */
public record CharacterSlotView(int index, boolean active, boolean empty, boolean locked, String lockedHint,
                                CharacterSummary summary) {
    public CharacterSlotView {
        lockedHint = lockedHint == null ? "" : lockedHint;
        summary = summary == null ? CharacterSummary.EMPTY : summary;
    }
}
