/*
 * Holds the selected progression tab, its page and the confirmation review page, and applies
 * progression: actions against a ProgressionModel rebuilt from the PortalState on each call.
 * Stored pages can outgrow a changed model, so readers go through page(model) and
 * reviewPage(pages), which clamp to the last page. navigate returns false for anything it does not
 * own, letting callers pass the action on.
 */
package com.melvora.core.api.portal;

/** Tab and page state of the progression view. */
public final class ProgressionState {
    private String tab = "requirements"; private int page, reviewPage;

    public String tab() { return tab; }
    public void reconcile(ProgressionModel model) { if (!model.tabs().contains(tab)) { tab = "requirements"; page = 0; } }
    /**
     * model.pages is at least 1, so a non-negative stored page stays within 0..last.
     */
    public int page(ProgressionModel model) { return Math.min(page, model.pages(tab) - 1); }
    public int reviewPage(int pages) { return Math.min(reviewPage, Math.max(0, pages - 1)); }
    public void reset() { tab = "requirements"; page = reviewPage = 0; }
    public void beginReview() { reviewPage = 0; }

    /** Returns true only for a progression-local interaction. */
    public boolean navigate(PortalState state, String action) {
        if (!ProgressionModel.supports(state.model()) || !action.startsWith("progression:")) return false;
        // While a request is pending the action is still claimed, but nothing changes.
        if (state.pending) return true;
        var model = new ProgressionModel(state.model()); reconcile(model);
        // During a confirmation only the review pager responds; 1024 bounds the stored value, and
        // reviewPage(pages) trims it on read.
        if (!state.confirmation.isEmpty()) {
            if (action.equals("progression:review-prev")) reviewPage = Math.max(0, reviewPage - 1);
            if (action.equals("progression:review-next")) reviewPage = Math.min(1024, reviewPage + 1);
            return true;
        }
        String value = action.substring("progression:".length());
        if (model.tabs().contains(value)) { tab = value; page = 0; }
        else if (value.equals("prev")) page = Math.max(0, page(model) - 1);
        else if (value.equals("next")) page = Math.min(model.pages(tab) - 1, page(model) + 1);
        else if (value.equals("actions-prev")) state.actionPage = Math.max(0, state.actionPage - 1);
        else if (value.equals("actions-next")) state.actionPage = Math.min(Math.max(0, (model.actions().size() - 1) / 2), state.actionPage + 1);
        return true;
    }
}
