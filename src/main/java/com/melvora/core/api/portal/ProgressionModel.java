/*
 * Wraps a PortalModel to present a limit portal as a progression screen. supports gates this on
 * the portal kind and on a mastery or breaker category, and the accessors pick entries by fixed
 * category ids. Tabs, page counts and the filtered actions are read by ProgressionState, which
 * keeps the selected tab and page.
 */
package com.melvora.core.api.portal;

import java.util.List;

/** Progression view over a Limit portal's categories, entries and actions. */
public record ProgressionModel(PortalModel portal) {
    public static final String MASTERY = "progression_mastery", BREAKER = "progression_breaker";

    public static boolean supports(PortalModel model) {
        return model.kind().equals("limit") && model.categories().stream().anyMatch(c -> c.id().equals(MASTERY) || c.id().equals(BREAKER));
    }

    public boolean mastery() { return portal.categories().stream().anyMatch(c -> c.id().equals(MASTERY)); }

    public PortalModel.Entry current() { return portal.entry("progression_current"); }
    public PortalModel.Entry next() { return portal.entry("progression_next"); }
    public List<PortalModel.Entry> track() { return entries("progression_track"); }
    public List<PortalModel.Entry> rewards() { return entries("progression_rewards"); }
    /**
     * The rewards tab exists only when the presentation enables it; if it disappears,
     * ProgressionState.reconcile moves back to requirements.
     */
    public List<String> tabs() { return portal.presentation().showProgressionRewards() ? List.of("requirements", "rewards", "track") : List.of("requirements", "track"); }

    private List<PortalModel.Entry> entries(String category) {
        return portal.entries().stream().filter(e -> e.category().equals(category)).toList();
    }

    public List<PortalModel.Action> actions() {
        // Drops the action whose id equals the navigation's back action, but only while showBack
        // is set; otherwise every action is kept.
        return portal.actions().stream()
                .filter(a -> !portal.navigation().showBack() || !a.id().equals(portal.navigation().backAction()))
                .toList();
    }

    public boolean success() { return portal.status().equals("success"); }
    /**
     * Complete means a current entry with no next one, no remaining actions after filtering, and a
     * ready status.
     */
    public boolean complete() { return current() != null && next() == null && actions().isEmpty() && portal.status().equals("ready"); }

    public int pages(String tab) {
        int count = tab.equals("rewards") ? rewards().size() : tab.equals("track") ? track().size() : portal.requirements().size();
        // Ceiling division with a floor of one page: 7 track entries at 6 per page give (7 + 5) /
        // 6 = 2 pages, and 0 requirements still give 1.
        return Math.max(1, (count + pageSize(tab) - 1) / pageSize(tab));
    }

    public static int pageSize(String tab) { return tab.equals("track") ? 6 : 3; }
}
