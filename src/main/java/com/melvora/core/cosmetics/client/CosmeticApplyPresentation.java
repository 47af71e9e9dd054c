/*
 * Works out, with no side effects, a loadout draft's apply state, how many slots it changes, and a
 * caption text key for each item.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/** Pure projection of one loadout draft into its explicit apply state and diff. */
final class CosmeticApplyPresentation {
  enum State {
    UNAVAILABLE, PENDING, CONFLICT, UNOWNED, CLEAN, READY;
    String key() { return name().toLowerCase(Locale.ROOT); }
    boolean canApply() { return this == READY; }
  }

  private CosmeticApplyPresentation() {}

  /**
   * Checks run in priority order, so a draft that is pending and also conflicts reports PENDING;
   * READY, the only state that allows applying, needs a dirty, owned, conflict-free draft.
   */
  static State state(boolean available, boolean pending, boolean conflict, boolean dirty, boolean unowned) {
    if (!available) return State.UNAVAILABLE;
    if (pending) return State.PENDING;
    if (conflict) return State.CONFLICT;
    if (unowned) return State.UNOWNED;
    return dirty ? State.READY : State.CLEAN;
  }

  /** Number of slots whose draft selection differs from the applied one. */
  static int changes(Cosmetics.Loadout draft, Cosmetics.Loadout applied) {
    // Takes the union of both slot sets so a slot filled in only one loadout still counts: draft
    // {hat:a} against applied {hat:a, cape:b} gives 1.
    HashSet<String> slots = new HashSet<>(draft.equipment().keySet());
    slots.addAll(applied.equipment().keySet());
    return (int) slots.stream().filter(slot -> !Objects.equals(
        draft.equipment().get(slot), applied.equipment().get(slot))).count();
  }

  static String caption(String itemId, Cosmetics.Selection draft, Cosmetics.Selection applied, boolean unlocked) {
    if (draft != null && draft.itemId().equals(itemId)) {
      if (!unlocked) return "caption.trying";
      if (!draft.equals(applied)) return draft.visible() ? "caption.draft" : "caption.draft_hidden";
      return draft.visible() ? "caption.in_use" : "caption.hidden";
    }
    // The item is applied but the draft no longer selects it, so applying would remove it; an item
    // in neither gets an empty key unless unlocked.
    if (applied != null && applied.itemId().equals(itemId)) return "caption.removing";
    return unlocked ? "caption.owned" : "";
  }
}
