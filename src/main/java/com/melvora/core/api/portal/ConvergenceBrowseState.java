/*
 * Keeps paging and type-picker state for the convergence portal and applies navigation keys to it.
 * navigate returns false for keys it does not handle, so the caller can treat them elsewhere, and
 * true once it has consumed a key, even when nothing changed.
 */
package com.melvora.core.api.portal;

public final class ConvergenceBrowseState {
    /**
     * True while the type picker is shown over the entry list.
     */
    public boolean choosingType;
    /**
     * Page indices are zero-based and clamped by navigate.
     */
    public int rootPage;
    public int typePage;
    public int entryPage;

    public boolean navigate(PortalState state, String key) {
        if (!state.model().kind().equals("convergence")) return false;
        // Back closes an open type picker instead of reaching the caller, unless a request is
        // pending.
        if (choosingType && key.equals("back") && !state.pending) {
            choosingType = false;
            return true;
        }
        if (!key.startsWith("convergence:")) return false;
        // While a request is pending or a confirmation is open, convergence keys are consumed
        // without effect.
        if (state.pending || !state.confirmation.isEmpty()) return true;
        // Strip the "convergence:" prefix.
        String op = key.substring(12);
        // Pages hold 4 roots, 8 types or 9 entries; next stops at the last page, e.g. 9 roots give
        // (9 - 1) / 4 = 2, and an empty list stays on page 0.
        if (op.equals("close"))
            choosingType = false;
        else if (op.equals("types")) {
            // The picker opens only when the current category's root has types, and always starts
            // on its first page.
            choosingType = !ConvergenceHierarchy.types(state.model(), state.category).isEmpty();
            typePage = 0;
        } else if (op.equals("roots-next"))
            rootPage = Math.min(rootPage + 1, Math.max(0, (ConvergenceHierarchy.roots(state.model()).size() - 1) / 4));
        else if (op.equals("roots-prev"))
            rootPage = Math.max(0, rootPage - 1);
        else if (op.equals("types-next"))
            typePage = Math.min(typePage + 1,
                    Math.max(0, (ConvergenceHierarchy.types(state.model(), state.category).size() - 1) / 8));
        else if (op.equals("types-prev"))
            typePage = Math.max(0, typePage - 1);
        else if (op.equals("entries-next"))
            entryPage = Math.min(entryPage + 1, Math.max(0, (state.filtered().size() - 1) / 9));
        else if (op.equals("entries-prev"))
            entryPage = Math.max(0, entryPage - 1);
        else if (op.startsWith("type:")) {
            String id = op.substring(5);
            // Only a type offered for the current category that is not blocked is accepted; any
            // other id is ignored yet still consumed.
            if (ConvergenceHierarchy.types(state.model(), state.category).stream()
                    .anyMatch(c -> c.id().equals(id)) && !ConvergenceHierarchy.blocked(state.model(), id)) {
                state.category = id;
                // Switching type clears the selection and returns the entry list to its first
                // page.
                state.selected = "";
                entryPage = 0;
                choosingType = false;
                state.navigate("category:" + id);
                choosingType = false;
            }
        }
        return true;
    }
}
