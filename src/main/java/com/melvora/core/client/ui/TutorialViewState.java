/*
 * Holds the view state of a tutorial screen: the model, the selected step id, the page of ten
 * steps that shows it, and animated scroll, transition and hover values. refresh swaps in a new
 * model and keeps the selection if it still exists. When the selection was tracking the model's
 * current step, it moves to the new current step. advance eases scroll and hover values by the
 * frame time.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;

import java.util.HashMap;
import java.util.Map;

final class TutorialViewState {
    TutorialViewModel model;
    String language = "pt_br";
    String text(String key) { return model.media().text(key, language); }
    /**
     * An empty id means no step is selected; select accepts it even though it names no step.
     */
    String selected = "";
    boolean skipped;
    long skipArmUntil;
    int page;
    double age;
    double transition;
    double scroll;
    double targetScroll;
    double maxScroll;
    /**
     * Counts down to zero in advance and is cleared by every refresh.
     */
    double pending;
    /**
     * Maps a node id to a 0..1 hover weight that rises while the id is hovered or focused.
     */
    private final Map<String, Double> hovers = new HashMap<>();
    TutorialScene.Content content;

    /**
     * On the first refresh the model is null, so the selection starts at the model's current step.
     */
    TutorialViewState(TutorialViewModel model) {
        refresh(model);
    }

    TutorialViewModel.Step selected() {
        return model.step(selected);
    }

    void refresh(TutorialViewModel current) {
        TutorialViewModel.Step oldStep = model == null ? null : model.current();
        // Follows the current step when the old selection was the old current step: old current
        // "a", selected "a", new current "b" gives "b".
        boolean followCurrent = model == null
                || (oldStep != null && selected.equals(oldStep.id()));
        String oldSelection = selected;
        model = current;
        if (followCurrent
                || (!selected.isEmpty() && model.step(selected) == null)) {
            selected = model.current() == null ? "" : model.current().id();
        }
        // Scroll and transition reset only when the selection really changed; maxScroll is left as
        // it was.
        if (!oldSelection.equals(selected)) {
            targetScroll = 0.0;
            scroll = 0.0;
            transition = 0.0;
            reveal();
        }
        content = null;
        pending = 0.0;
        // Clamps to the last page: 25 steps gives (25-1)/10 = 2, and 0 steps gives -1/10 = 0.
        page = Math.min(page, (model.steps().size() - 1) / 10);
    }

    void select(String step) {
        // Unknown ids are ignored, and reselecting the same id does not reset the scroll.
        if ((!step.isEmpty() && model.step(step) == null) || selected.equals(step)) return;
        selected = step;
        maxScroll = targetScroll = scroll = transition = 0.0;
        content = null;
        reveal();
    }

    /**
     * Sets page to index/10 of the selected step (index 23 gives page 2); an id that is not found
     * leaves page unchanged.
     */
    private void reveal() {
        for (int i = 0; i < model.steps().size(); i++)
            if (model.steps().get(i).id().equals(selected)) page = i / 10;
    }

    void current() {
        select(model.current() == null ? "" : model.current().id());
    }

    void scrollBy(double delta) {
        targetScroll = Math.max(0, Math.min(maxScroll, targetScroll + delta));
    }

    void advance(double seconds, String hovered, String focused) {
        // Clamping dt to 0..0.1 s stops a long frame stall from jumping the animations.
        double dt = Math.max(0, Math.min(0.1, seconds));
        age += dt;
        transition += dt;
        pending = Math.max(0, pending - dt);
        // Moves a fraction 1-exp(-20dt) of the remaining distance: at dt 0.05 that is about 63%.
        scroll += (targetScroll - scroll)
                * (1.0 - Math.exp(-20.0 * dt));
        hovers.replaceAll((key, value) -> value
                + (((key.equals(hovered) || key.equals(focused)) ? 1 : 0)
                        - value) * (1.0 - Math.exp(-18.0 * dt)));
        // Drops weights near zero unless the id is still hovered or focused.
        hovers.entrySet().removeIf(e -> e.getValue() < 0.002
                && !e.getKey().equals(hovered) && !e.getKey().equals(focused));
        // New ids are added after easing, so they start at 0 and rise from the next frame.
        if (!hovered.isEmpty()) hovers.putIfAbsent(hovered, 0.0);
        if (!focused.isEmpty()) hovers.putIfAbsent(focused, 0.0);
    }

    double hover(String id) {
        return hovers.getOrDefault(id, 0.0);
    }
}
