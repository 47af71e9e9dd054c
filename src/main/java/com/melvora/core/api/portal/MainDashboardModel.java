/*
 * Derives what the hub screen shows and handles clicks on hub entries by reading a PortalState and
 * its model. featured, rootActions and available only read state. activate refuses busy or unready
 * states, navigates to the chosen entry, and fires that entry's action when it is the only one and
 * is permitted.
 */
package com.melvora.core.api.portal;

import java.util.List;

/** Pure navigation model for the root command hub. */
public final class MainDashboardModel {
    private MainDashboardModel() {
    }

    public static boolean isHub(PortalModel model) {
        return "hub".equals(model.kind());
    }

    public static boolean isNavigationKey(String key) {
        return key != null && (key.startsWith("hub-entry:") || key.startsWith("hub-featured:"));
    }

    public static List<PortalModel.Entry> featured(PortalState state) {
        return isHub(state.model()) ? state.model().entries().stream().limit(3).toList() : List.of();
    }

    public static List<PortalModel.Action> rootActions(PortalState state) {
        // When the back button is shown, the action serving as back is dropped from this list.
        return state.model().actions().stream()
                .filter(action -> !state.model().navigation().showBack()
                        || !action.id().equals(state.model().navigation().backAction()))
                .toList();
    }

    public static boolean available(PortalState state, PortalModel.Entry entry) {
        return entry.actions().stream().anyMatch(action -> state.model().permitted(entry, action));
    }

    /**
     * Opens the active top-level entry and takes its sole action when possible.
     * Returns null when the entry has no single permitted action.
     */
    public static String activate(PortalState state, String key) {
        // Returns null without navigating while a request is pending, while a confirmation or the
        // filter is open, or while the model is not ready.
        if (!isHub(state.model()) || !isNavigationKey(key) || state.pending || !state.confirmation.isEmpty()
                || state.filterOpen || !state.model().ready()) return null;
        // The id is everything after the first colon, so "hub-entry:shop" gives "shop".
        String id = key.substring(key.indexOf(':') + 1);
        PortalModel.Entry entry = state.model().entry(id);
        if (entry == null) return null;
        String previous = state.selected;
        state.navigate("entry:" + id);
        if (entry.actions().size() == 1
                && state.model().permitted(entry, entry.actions().get(0))) {
            String payload = state.activate("action:" + entry.actions().get(0).id());
            // When the action yields a payload, the previous selection is restored; otherwise the
            // entry stays selected.
            if (payload != null) state.selected = previous;
            return payload;
        }
        return null;
    }
}
