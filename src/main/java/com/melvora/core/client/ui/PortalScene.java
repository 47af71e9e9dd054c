/*
 * Builds the clickable layout and the painted frame for a portal screen, using one PortalState as
 * input. controls() returns the Hit rectangles that input uses, and draw() paints the same screen.
 * Both go through baseControls, so every painted button lines up with a clickable box. Both also
 * choose a handler from the model kind and status in a fixed order: dragon, reward, progression,
 * the filter and confirmation overlays, then the specialised scenes. draw() shifts the base
 * controls by navigationOffset() through a canvas transform, and controls() applies the same shift
 * to the boxes; the navigation back and close buttons stay unshifted. draw() also assigns
 * state.wrapText, which details() uses to wrap its lines.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.ConvergenceHierarchy;
import com.melvora.core.api.portal.MainDashboardModel;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMedia;
import com.melvora.core.api.portal.PresentationMotion;
import com.melvora.core.api.portal.RewardFeed;
import com.melvora.core.api.portal.RewardTimeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
public final class PortalScene {
    private PortalScene() {
    }

    /**
     * One clickable rectangle. The key is what input handling and drawHit match on, label is the
     * text before it goes through state.text, and enabled controls both the greyed style and
     * whether the control is active.
     */
    public record Hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
        /**
         * Uses a half-open box: the left and top edges are inside, the right and bottom edges are
         * not. With x=10 and w=20, mouseX 10 and 29.9 hit, but 30 misses, so neighbouring boxes
         * never both claim a point.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
        }
    }

    /**
     * Builds the detail text for the selected entry in a fixed order: title, slot reasons,
     * cooldown, description, facts, selected artifact details, requirements, hint, then action
     * reasons. Only at the end is each collected line wrapped with state.wrapText and the pieces
     * flattened. The detail pagers size their pages from the count this returns, and detail()
     * draws these lines in the same pages.
     */
    public static List<String> details(PortalState state) {
        // With no selected entry there is nothing to describe, so the detail panel and its pagers
        // see zero lines.
        if (state.entry() == null) {
            return List.of();
        }
        PortalModel.Entry entry = state.entry();
        List<String> lines = new ArrayList<>();
        // Only challenges and artifact screens repeat the entry title here; other kinds show the
        // title on the left panel instead.
        if (state.model().isChallenge() || state.model().kind().equals("artifacts")) {
            lines.add(state.text(entry.title()));
            lines.add("");
        }
        // Adds a reason from an artifact slot only when that slot points at this entry and its
        // reason is not blank. Each such reason is followed by an empty spacer line.
        for (var slot : state.model().artifact().slots()) {
            if (slot.entryId().equals(entry.id()) && !slot.reason().isBlank()) {
                lines.add(state.text(slot.reason()));
                lines.add("");
            }
        }
        // Only rtp screens put the entry's cooldown label above the description.
        if (state.model().kind().equals("rtp")) {
            lines.add(state.text(state.cooldownLabel(entry)));
            lines.add("");
        }
        lines.add(state.text(entry.description()));
        lines.add("");
        // Runs each fact through state.text one at a time, so a fact never merges with its
        // neighbour.
        lines.addAll(entry.facts().stream().map(state::text).toList());
        var selected = state.model().artifact().selected();
        if (selected != null && selected.entryId().equals(entry.id())) {
            lines.addAll(ArtifactScene.selectedDetails(state));
        }
        // Lists the entry's own requirements first, then the model-wide ones below them. Each
        // requirement takes two lines: a status prefix joined to the label, then the display
        // value.
        for (PortalModel.Requirement requirement : entry.requirements()) {
            lines.add(state.text(requirement.met() ? "OK · " : "FALTA · ") + state.text(requirement.label()));
            lines.add(state.text(requirement.display()));
        }
        for (PortalModel.Requirement requirement : state.model().requirements()) {
            lines.add(state.text(requirement.met() ? "OK · " : "FALTA · ") + state.text(requirement.label()));
            lines.add(state.text(requirement.display()));
        }
        // The hint appears if any requirement in either list is unmet. When both lists are empty,
        // anyMatch gives false and the hint is left out.
        boolean missing = state.model().requirements().stream()
                .anyMatch(requirement -> !requirement.met())
                || entry.requirements().stream().anyMatch(requirement -> !requirement.met());
        if (missing) {
            lines.add(state.text("@requirements_hint"));
        }
        for (PortalModel.Action action : entry.actions()) {
            // The duplicate check compares the resolved reason against the unwrapped lines
            // gathered so far. A reason that equals an earlier slot reason, or one already added
            // by another action, is added only once.
            if (!action.reason().isEmpty() && !lines.contains(state.text(action.reason()))) {
                lines.add(state.text(action.reason()));
            }
        }
        // Wrapping waits until every line is gathered so that the duplicate check above works on
        // whole lines. Each source line may become several display lines.
        return lines.stream().flatMap(line -> state.wrapText.apply(line).stream()).toList();
    }

    /**
     * Splits a block without discarding any content. When the separator cannot be found inside the
     * requested width, we split at that width.
     */
    private static void wrap(List<String> out, String value, int width) {
        // Cuts from the front of the remaining text until what is left fits within width.
        String rest = value;
        while (rest.length() > width) {
            // lastIndexOf(' ', width) searches backward starting at index width, so a space
            // exactly at width still counts. For example, "ab cd" with width 3 finds the space at
            // index 2 and emits "ab", then stripLeading leaves "cd".
            int cut = rest.lastIndexOf(' ', width);
            // A result of -1 means there is no space, and 0 means the only space is the first
            // character. Cutting at 0 would emit an empty piece and keep the rest unchanged, so
            // the code cuts hard at width instead.
            if (cut < 1) {
                cut = width;
            }
            out.add(rest.substring(0, cut));
            rest = rest.substring(cut).stripLeading();
        }
        if (!rest.isEmpty()) {
            out.add(rest);
        }
    }

    /**
     * Wraps at text size 12 and draws at most `lines` rows, each 18 px below the last. Any wrapped
     * rows past that limit are dropped without a marker, unlike centeredLabel, which merges them.
     */
    private static void textLines(GachaScene.Canvas c, String raw, int x, int y, int width, int lines, int color) {
        var wrapped = c.lines(raw, 12, width);
        for (int i = 0; i < Math.min(lines, wrapped.size()); i++) {
            c.text(wrapped.get(i), x, y + i * 18, 12, color, false, width);
        }
    }

    /**
     * Returns the hit boxes in the order input handling receives them. Base controls are shifted
     * right by navigationOffset() to match the transform that draw() pushes, while the back and
     * close buttons keep screen coordinates.
     */
    public static List<Hit> controls(PortalState state) {
        int offset = state.navigationOffset();
        // Each Hit is rebuilt because the record is immutable. Only x changes; the key, size and
        // enabled flag are copied unchanged.
        java.util.ArrayList<Hit> result = new java.util.ArrayList<>(
                baseControls(state).stream()
                        .map(hit -> new Hit(hit.key(), hit.label(), hit.x() + offset, hit.y(), hit.w(), hit.h(), hit.enabled()))
                        .toList());
        Hit navigation = navigationHit(state);
        // Uses the same two checks that draw() uses before painting the back button, so it is
        // clickable exactly when it is visible.
        if (navigation != null && showNavigationBack(state)) {
            result.add(navigation);
        }
        // Reward screens get no close box. baseControls also returns nothing for them and
        // navigationHit returns null, so a reward screen has no hits at all.
        if (!state.model().kind().equals("reward")) {
            result.add(new Hit("close", "×", 914, 22, 28, 26, true));
        }
        return result;
    }

    /**
     * Builds the back button only when the model asks for one and its backAction id matches one of
     * the model-level actions. It returns null for reward screens and when no action matches.
     */
    private static Hit navigationHit(PortalState state) {
        PortalModel model = state.model();
        if (model.kind().equals("reward") || !model.navigation().showBack()) {
            return null;
        }
        PortalModel.Action action = model.actions().stream()
                .filter(candidate -> candidate.id().equals(model.navigation().backAction()))
                .findFirst().orElse(null);
        if (action == null) {
            return null;
        }
        // Passes a null entry to permitted because the back action belongs to the model, not to
        // any catalog entry.
        return new Hit("nav-back", model.navigation().backLabel(), 690, 22, 200, 26,
                model.permitted(null, action));
    }

    /**
     * Hides the back button while the filter panel, a confirmation or market management is open.
     * With an entry selected it is also hidden for rtp, rift, shop, farms, last_stand and duel
     * screens, while the catalog view (no entry) always shows it.
     */
    private static boolean showNavigationBack(PortalState state) {
        if (state.filterOpen || !state.confirmation.isEmpty() || state.marketManagement()) {
            return false;
        }
        return state.entry() == null
                || (!state.model().kind().equals("rtp") && !state.model().isRift() && !state.model().isShop()
                && !state.model().kind().equals("farms") && !state.model().kind().equals("last_stand")
                && !DuelScene.supports(state.model()));
    }

    /**
     * Returns the controls for the current screen without the navigation offset. The first
     * matching branch wins, so the order of these checks decides which scene owns the input.
     */
    private static List<Hit> baseControls(PortalState state) {
        if (state.model().kind().equals("dragon")) {
            return DragonWishScene.controls(state);
        }
        PortalModel model = state.model();
        List<Hit> result = new ArrayList<>();
        // A success status gives no base controls for every kind except dragon, which returned
        // above.
        if (model.kind().equals("reward") || model.status().equals("success")) {
            return result;
        }
        // Progression takes over when no confirmation is open, or when the pending action has no
        // input fields. confirmation() checks the same condition so that it hands the drawing to
        // progression as well.
        if (ProgressionScene.supports(state) && (state.confirmation.isEmpty()
                || (state.action() != null && state.action().fields().isEmpty()))) {
            return ProgressionScene.controls(state, state.progression);
        }
        // While the filter panel is open, its controls replace the whole screen's controls. Which
        // filter rows appear depends on the model's filter flags.
        if (state.filterOpen) {
            if (model.filters().seller()) {
                // The label carries the current value after the '|', or a placeholder when the
                // seller text is empty.
                result.add(new Hit("filter:seller", "@seller|" + (state.seller.isEmpty() ? state.text("qualquer") : state.seller), 268, 189, 424, 36, true));
            }
            if (model.filters().tier()) {
                // A tier below zero means no tier filter. Any other value indexes the theme's tier
                // list, so it must stay within that list's size.
                result.add(new Hit("filter-tier", "@rarity|" + (state.tier < 0 ? state.text("todas") : model.theme().tiers().get(state.tier).label()), 268, 240, 424, 36, true));
            }
            if (model.filters().price()) {
                result.add(new Hit("filter:min", "@minPrice|" + (state.minPrice.isEmpty() ? state.text("livre") : state.minPrice), 268, 291, 204, 36, true));
                result.add(new Hit("filter:max", "@maxPrice|" + (state.maxPrice.isEmpty() ? state.text("livre") : state.maxPrice), 488, 291, 204, 36, true));
            }
            result.add(new Hit("clear-filters", "Limpar filtros", 268, 397, 198, 38, true));
            // Applying is refused while the typed price range fails validPriceRange(). The clear
            // button is always enabled.
            result.add(new Hit("apply-filters", model.serverSearch() ? "Pesquisar servidor" : "Ver resultados", 486, 397, 206, 38, state.validPriceRange()));
            return result;
        }
        // While a confirmation is open, its form replaces the screen's controls. Storage, shop and
        // market screens use the commerce form instead.
        if (!state.confirmation.isEmpty()) {
            if (model.isStorage() || model.isShop() || model.kind().equals("market")) {
                return CommerceFormScene.controls(state);
            }
            PortalModel.Action action = state.action();
            if (action == null) {
                return result;
            }
            // Stacks one input box per action field, 47 px apart from y 236; for example, the
            // third field (index 2) sits at y 330. Fields and Cancel are disabled while a server
            // reply is pending.
            for (int index = 0; index < action.fields().size(); index++) {
                PortalModel.Field field = action.fields().get(index);
                result.add(new Hit("field:" + field.id(), field.label(), 296, 236 + index * 47, 368, 38, !state.pending));
            }
            result.add(new Hit("back", "Cancelar", 268, 412, 198, 40, !state.pending));
            // Whether Confirm is enabled comes only from canConfirm(). Its label switches to a
            // waiting message while a reply is pending.
            result.add(new Hit("confirm", state.pending ? "Aguardando servidor…" : "Confirmar", 486, 412, 206, 40, state.canConfirm()));
            return result;
        }
        if (MainDashboardScene.active(state)) {
            return MainDashboardScene.controls(state);
        }
        if (PrestigeScene.supports(model)) {
            return PrestigeScene.controls(state);
        }
        // The challenge catalog keeps its own controls but adds the shared action row under them
        // at the standard position.
        if (ChallengesMenuScene.catalog(state)) {
            result.addAll(ChallengesMenuScene.controls(state));
            actionHits(result, state, 242, 477, 686);
            return result;
        }
        if (model.isStorage()) {
            return StoragePortalScene.controls(state);
        }
        if (RewardsInboxScene.supports(model)) {
            return RewardsInboxScene.controls(state);
        }
        if (MastersScene.supports(model)) {
            return MastersScene.controls(state);
        }
        if (model.isShop()) {
            return ShopPortalScene.controls(state);
        }
        if (model.kind().equals("market")) {
            return MarketPortalScene.controls(state);
        }
        if (model.isRift()) {
            return RiftScene.controls(state);
        }
        if (model.kind().equals("farms")) {
            return FarmsScene.controls(state);
        }
        if (model.kind().equals("rtp")) {
            return RtpScene.controls(state);
        }
        if (DuelScene.supports(model)) {
            return DuelScene.controls(state);
        }
        if (model.kind().equals("convergence")) {
            return ConvergenceScene.controls(state);
        }
        if (model.kind().equals("artifacts")) {
            return state.artifactCatalog
                    ? ArtifactCollectionScene.controls(state)
                    : ArtifactScene.controls(state);
        }
        if ((model.kind().equals("rtp") || model.isPass()) && state.entry() == null) {
            return PortalExpansionScene.controls(state);
        }
        // Pages the requirements. Next is enabled while another page remains: with a page size of
        // 3 and 7 requirements, page 1 gives 6 < 7 (enabled) and page 2 gives 9 < 7 (disabled).
        if (model.kind().equals("limit")) {
            int size = model.presentation().requirementPageSize();
            result.add(new Hit("requirements-prev", "←", 812, 103, 40, 27, state.requirementPage > 0));
            result.add(new Hit("requirements-next", "→", 864, 103, 40, 27, (state.requirementPage + 1) * size < model.requirements().size()));
            actionHits(result, state, 596, 434, 318);
            return result;
        }
        // An entry's detail view shows a back button, detail pagers and an action row. The page
        // count comes from details(state), so it counts wrapped lines, not source lines.
        if (state.entry() != null) {
            if (model.kind().equals("farms")) {
                result.add(new Hit("back", "@farm_back_areas", 28, 94, 365, 34, true));
                int detailSize = model.presentation().detailLinesPerPage();
                result.add(new Hit("detail-prev", "←", 817, 94, 40, 30, state.detailPage > 0));
                result.add(new Hit("detail-next", "→", 874, 94, 40, 30, (state.detailPage + 1) * detailSize < details(state).size()));
                actionHits(result, state, 28, 434, 286);
                return result;
            }
            if (model.isPass()) {
                int detailSize = model.presentation().detailLinesPerPage();
                result.add(new Hit("back", "← Voltar", 588, 110, 140, 30, true));
                result.add(new Hit("detail-prev", "←", 826, 110, 38, 30, state.detailPage > 0));
                result.add(new Hit("detail-next", "→", 878, 110, 38, 30, (state.detailPage + 1) * detailSize < details(state).size()));
                // Splits 328 px between one to three buttons with 12 px gaps; for example, two
                // actions get (328 - 12) / 2 = 158 px each. The clamp keeps the width formula from
                // dividing by zero when there are no actions.
                int buttons = Math.max(1, Math.min(3, state.actions().size()));
                actionHits(result, state, 588, 451, (328 - 12 * (buttons - 1)) / buttons);
                return result;
            }
            result.add(new Hit("back", "← Voltar ao catálogo", 28, 94, 365, 34, true));
            int detailSize = model.presentation().detailLinesPerPage();
            result.add(new Hit("detail-prev", "←", 817, 94, 40, 30, state.detailPage > 0));
            result.add(new Hit("detail-next", "→", 874, 94, 40, 30, (state.detailPage + 1) * detailSize < details(state).size()));
            actionHits(result, state, 28, 434, 286);
            return result;
        }
        if (model.kind().equals("market")) {
            return MarketPortalScene.controls(state);
        }
        // Catalog view: a category column on the left, then search, filters, sort, the page of
        // cards, the pagers and the action row.
        boolean compactCards = model.presentation().compactCards();
        if (compactCards && !model.categories().isEmpty()) {
            result.add(new Hit("category:", "@portal_all_categories", 28, 147, 190, 36, true));
            int rows = model.presentation().categoryPageSize();
            // Only the current page of categories is listed, and i % rows gives the slot on
            // screen. With 5 rows on page 1, indices 5 to 9 land at y 190, 232 and so on up to
            // 358.
            for (int i = state.categoryPage * rows; i < Math.min(model.categories().size(), (state.categoryPage + 1) * rows); i++) {
                var category = model.categories().get(i);
                result.add(new Hit("category:" + category.id(), category.title(), 28, 190 + i % rows * 42, 190, 35, true));
            }
            result.add(new Hit("categories-prev", "←", 28, 407, 88, 28, state.categoryPage > 0));
            result.add(new Hit("categories-next", "→", 128, 407, 90, 28,
                    (state.categoryPage + 1) * rows < model.categories().size()));
        }
        // Non-compact farm screens show a single areas tab in place of the category list.
        if (!compactCards && model.kind().equals("farms"))
        { result.add(new Hit("category:areas","@farm_areas_tab",28,190,190,36,true)); }
        else if (!compactCards) {
            result.add(new Hit("category:", "@portal_all_categories", 28, 147, 190, 36, true));
            if (model.kind().equals("artifacts")) {
                result.add(new Hit("artifact-catalog", "Equipamento", 28, 94, 190, 34, true));
            }
            int rows = model.presentation().categoryPageSize();
            for (int i = state.categoryPage * rows; i < Math.min(model.categories().size(), state.categoryPage * rows + rows); i++) {
                PortalModel.Category category = model.categories().get(i);
                result.add(new Hit("category:" + category.id(), category.title(), 28, 190 + i % rows * 42, 190, 35, true));
            }
            result.add(new Hit("categories-prev", "←", 28, 407, 88, 28, state.categoryPage > 0));
            result.add(new Hit("categories-next", "→", 128, 407, 90, 28,
                    (state.categoryPage + 1) * rows < model.categories().size()));
        }
        // The search box narrows from 467 to 327 px when filters exist, so it ends at x 569 and
        // leaves a 12 px gap before the Filters button at 581.
        result.add(new Hit("search", state.query.isEmpty() ? "Buscar por nome…" : state.query, 242, 94, model.hasFilters() ? 327 : 467, 34, true));
        if (model.hasFilters()) {
            result.add(new Hit("filters", "Filtros", 581, 94, 128, 34, true));
        }
        // The sort label is state.sort used as an index, so it must be 0, 1 or 2. last_stand
        // screens say cost where the others say value.
        String[] sorts = model.kind().equals("last_stand") ? new String[] {"Ordem do servidor", "Custo crescente", "Custo decrescente"}
                : new String[] {"Ordem do servidor", "Valor crescente", "Valor decrescente"};
        result.add(new Hit("sort", sorts[state.sort], 723, 94, 205, 34, true));
        int pageSize = model.pageSize();
        List<PortalModel.Entry> visible = state.filtered();
        // Adds one card box for each entry on the current page; i % pageSize is the card's slot.
        // Backpack screens get their card layout from ServicePortalScene.
        for (int i = state.page * pageSize; i < Math.min(visible.size(), state.page * pageSize + pageSize); i++) {
            if (model.kind().equals("backpacks")) {
                result.add(ServicePortalScene.card(model, visible.get(i), i % pageSize));
            } else {
                result.add(PortalLayout.card(visible.get(i), i % pageSize, compactCards));
            }
        }
        // The pagers consider both local paging and server cursors. Because && binds tighter than
        // ||, a server cursor can enable a pager even on the first or last local page.
        result.add(new Hit("prev", "←", 242, 437, 52, 28, state.page > 0 || model.serverSearch() && !model.previousCursor().isEmpty()));
        result.add(new Hit("next", "→", 876, 437, 52, 28, (state.page + 1) * pageSize < visible.size() || model.serverSearch() && !model.nextCursor().isEmpty()));
        if (model.serverSearch()) {
            result.add(new Hit("query", "Pesquisar servidor", 475, 436, 226, 30, true));
        }
        actionHits(result, state, 242, 477, 686);
        return result;
    }

    /**
     * Lays out the current page of actions in one row at (x, y), with the buttons sharing width
     * equally. Each button is enabled only when no reply is pending and the model permits that
     * action for the selected entry (which may be null).
     */
    private static void actionHits(List<Hit> hits, PortalState state, int x, int y, int width) {
        int size = state.model().presentation().actionPageSize();
        List<PortalModel.Action> actions = state.actions();
        int visibleCount = Math.min(size, actions.size());
        // A single button spans the full width. Otherwise the width is split with 12 px gaps and
        // never drops below 72 px; for example, width 686 with 3 buttons gives (686 - 24) / 3 =
        // 220 px. visibleCount uses the whole list, so a short last page keeps the same button
        // width.
        int buttonWidth = visibleCount <= 1 ? width : Math.max(72, (width - 12 * (visibleCount - 1)) / visibleCount);
        for (int i = state.actionPage * size;
             i < Math.min(actions.size(), state.actionPage * size + size); i++) {
            PortalModel.Action action = actions.get(i);
            int local = i % size;
            hits.add(new Hit("action:" + action.id(), action.label(), x + local * (buttonWidth + 12), y, buttonWidth,
                    34, !state.pending && state.model().permitted(state.entry(), action)));
        }
        // The action pagers always sit at x 28 and 130 on row 477, whatever x the action row was
        // given, and appear only when the actions overflow one page.
        if (actions.size() > size) {
            hits.add(new Hit("actions-prev", state.model().presentation().actionsPrevious(), 28, 477, 92, 30,
                    state.actionPage > 0));
            hits.add(new Hit("actions-next", state.model().presentation().actionsNext(), 130, 477, 92, 30,
                    (state.actionPage + 1) * size < actions.size()));
        }
    }

    /**
     * Paints one frame: window chrome, a body chosen by model kind, overlays, the base controls
     * under the navigation shift, the unshifted back button, a footer and a loading strip. reduce
     * turns off motion and is also forced on by the model's reducedMotion setting.
     */
    public static void draw(GachaScene.Canvas rawCanvas, PortalState state, String mouse, String focused, boolean reduce) {
        PortalModel model = state.model();
        GachaScene.Canvas canvas = new PresentationCanvas(rawCanvas, model.media(), state.language);
        reduce = reduce || model.reducedMotion();
        GachaTheme theme = model.theme();
        // Dragon screens draw everything themselves and return before wrapText is assigned below.
        if (model.kind().equals("dragon")) {
            DragonWishScene.draw(canvas, state, mouse, focused, reduce);
            return;
        }
        // canvas is reassigned further down, so the lambdas below capture this fixed copy, which
        // Java requires to be effectively final.
        GachaScene.Canvas textCanvas = canvas;
        // details() wraps through this function, so its line and page counts follow these sizes.
        // Pass screens use size 11 at 326 px, shops 12 at 550 px, and the rest 12 at 481 px, which
        // matches the width detail() draws with.
        state.wrapText = value -> textCanvas.lines(value, model.isPass() ? 11 : 12, model.isPass() ? 326 : model.isShop() ? 550 : 481);
        state.wrapReview = value -> textCanvas.lines(value, 11, 349);
        if (ProgressionScene.supports(state)) {
            state.wrapReview = value -> textCanvas.lines(value, 12, 732);
        }
        // Reward popups have no window, chrome or controls, so they return right after their own
        // drawing.
        if (model.kind().equals("reward")) {
            reward(canvas, state, reduce);
            return;
        }
        // The listed kinds get an empty artwork string for the window background; every other kind
        // uses the model's artwork.
        ChampionsPortalStyle.window(canvas, MainDashboardModel.isHub(model) || PrestigeScene.supports(model)
                || ChallengesMenuScene.supports(model) || ProgressionScene.supports(state)
                || model.isStorage() || RewardsInboxScene.supports(model) || MastersScene.supports(model)
                || model.isShop() || model.isRift() || DuelScene.supports(model) || model.kind().equals("farms")
                || model.kind().equals("rtp") || model.kind().equals("last_stand")
                || model.kind().equals("market") ? "" : model.artwork());
        // Success animation for a limit screen. The banner fades in as eventAge goes from 0.18 to
        // 0.65 s, and a particle ring plays during the first 0.65 s.
        if (model.kind().equals("limit") && model.status().equals("success")
                && !ProgressionScene.supports(state)) {
            int winner = model.level();
            double bannerReveal = reduce ? 1 : ease((state.eventAge - 0.18) / 0.47);
            canvas.texture(model.successArtwork(), 14, 14, 932, 512, alpha(0xffffff, bannerReveal));
            if (!reduce && state.eventAge < 0.65) {
                double charge = PresentationMotion.ease(state.eventAge / 0.18);
                double burst = PresentationMotion.ease((state.eventAge - 0.18) / 0.47);
                for (int index = 0; index < 20; index++) {
                    double angle = index * 2.399963D;
                    // Before 0.18 s the ring pulls inward from 95 px toward the centre; for
                    // example, at 0.09 s charge is 0.5, so the distance is 47.5 px. After that it
                    // bursts outward from 20 px to 160 px, and each particle steps by the same
                    // fixed angle.
                    double distance = state.eventAge < 0.18
                            ? 95 * (1 - charge) : 20 + burst * 140;
                    GachaScene.rect(canvas, 260 + Math.cos(angle) * distance, 215 + Math.sin(angle) * distance,
                            2, 3, alpha(theme.secondary(), (1 - burst) * 0.6 * model.motionStyle().effects()));
                }
            }
            // Uses the model level as the spark count factor, so a level of 0 draws no sparks.
            sparks(canvas, 260, 215, state.eventAge, theme.secondary(), winner, reduce);
        }
        // Convergence screens take their accent from ConvergenceScene; every other kind uses the
        // theme accent.
        int accent = model.kind().equals("convergence") ? ConvergenceScene.accent(state) : theme.accent();
        // The title area narrows from 800 to 640 px when the back button is shown, because that
        // button starts at x 690.
        ChampionsPortalStyle.chrome(canvas, state.text(model.title()), state.text(model.subtitle()),
                accent, state.openAge, reduce,
                79, navigationHit(state) != null && showNavigationBack(state) ? 640 : 800);
        ChampionsPortalStyle.close(canvas, state.highlight("close"), focused.equals("close"), accent);
        // Saves the unwrapped canvas so it can be restored after the transform and the possible
        // opacity wrapper below.
        GachaScene.Canvas base = canvas;
        // Shifts all body and base-control drawing right by navigationOffset(), the same shift
        // controls() applies to the hit boxes.
        canvas.pushTransform(state.navigationOffset(), 0, 0, 1);
        // Draws the body from the first branch that matches.
        if (MainDashboardScene.active(state)) {
            MainDashboardScene.draw(canvas, state, mouse, focused, reduce);
        } else if (PrestigeScene.supports(model)) {
            PrestigeScene.draw(canvas, state, reduce);
        } else if (ChallengesMenuScene.catalog(state)) {
            ChallengesMenuScene.draw(canvas, state, focused);
        } else if (model.isStorage()) {
            StoragePortalScene.draw(canvas, state);
        } else if (RewardsInboxScene.supports(model)) {
            RewardsInboxScene.draw(canvas, state, reduce);
        } else if (MastersScene.supports(model)) {
            MastersScene.draw(canvas, state, reduce);
        } else if (model.isShop()) {
            ShopPortalScene.draw(canvas, state);
        } else if (model.kind().equals("market")) {
            MarketPortalScene.draw(canvas, state);
        } else if (model.isRift()) {
            RiftScene.draw(canvas, state, reduce);
        } else if (model.kind().equals("farms")) {
            FarmsScene.draw(canvas, state, reduce);
        } else if (model.kind().equals("rtp")) {
            RtpScene.draw(canvas, state, reduce);
        } else if (DuelScene.supports(model)) {
            DuelScene.draw(canvas, state, reduce);
        } else if (model.kind().equals("convergence")) {
            ConvergenceScene.draw(canvas, state, reduce);
        } else if (model.kind().equals("artifacts")) {
            ArtifactScene.draw(canvas, state, reduce);
        } else if (ProgressionScene.supports(state)) {
            ProgressionScene.draw(canvas, state, state.progression, reduce);
        } else if (model.kind().equals("limit")) {
            limit(canvas, state, reduce);
        } else if (model.kind().equals("farms") && state.entry()!=null) {
            SurvivalScene.detail(canvas,state,reduce);
        } else if (state.entry() != null) {
            detail(canvas, state, reduce);
        } else if ((model.kind().equals("rtp") || model.isPass())) {
            PortalExpansionScene.draw(canvas, state, reduce);
        } else if (model.kind().equals("market")) {
            MarketPortalScene.draw(canvas, state);
        } else {
            catalog(canvas, state, reduce);
        }
        // The claim layer is drawn on top of every body, before the modal overlays.
        PortalExpansionScene.claim(canvas, state, reduce);
        // The artifact collection popup is drawn only while its age is above a small threshold, so
        // a popup that has fully closed is skipped.
        if (model.kind().equals("artifacts") && state.artifactPopupAge > 0.005) {
            ArtifactCollectionScene.draw(canvas, state, reduce);
        }
        // Fades the overlays in over 0.16 s of modalAge; for example, 0.08 s gives ease(0.5) = 0.5
        // opacity. canvas stays wrapped through the base controls drawn below, so they fade with
        // the modal.
        if (!state.confirmation.isEmpty() || state.filterOpen) {
            canvas = new OpacityCanvas(canvas, reduce ? 1
                    : PresentationMotion.ease(state.modalAge / 0.16));
        }
        if (!state.confirmation.isEmpty()) {
            confirmation(canvas, state);
        }
        if (state.filterOpen) {
            // Dims the content area behind the filter panel. The panel's rows and buttons come
            // from the same baseControls list drawn below.
            GachaScene.rect(canvas, 0, 81, 960, 439, -452521441);
            panel(canvas, 244, 122, 472, 343, -15717317, theme.accent());
            canvas.text(model.kind().equals("market") ? "FILTRAR MERCADO" : "FILTRAR CATÁLOGO", 480, 149, 22,
                    theme.text(), true, 430);
            // Shows the server-search hint, the local match count, or a warning when the price
            // range is invalid. The warning uses the red error colour.
            canvas.text(state.validPriceRange() ? model.serverSearch()
                    ? "Consultar todos os anúncios no servidor"
                    : "@listings|" + state.filtered().size() : "Confira a faixa de preço", 480, 357, 13,
                    state.validPriceRange() ? theme.secondary() : -26215, true, 420);
        }
        // Redraws exactly the hits that controls() shifted, using unshifted coordinates because
        // the transform already supplies the offset.
        for (Hit hit : baseControls(state)) {
            drawHit(canvas, state, hit, mouse, focused);
        }
        // Pops the shift and drops any opacity wrapper, so the back button and footer are drawn at
        // full opacity in screen coordinates.
        canvas.popTransform();
        canvas = base;
        Hit navigation = navigationHit(state);
        if (navigation != null && showNavigationBack(state)) {
            drawHit(canvas, state, navigation, mouse, focused);
        }
        PortalExpansionScene.unlock(canvas, state, reduce);
        GachaScene.rect(canvas, 14, 520, 932, 18, -318235864);
        // Picks the footer text in this order: local feedback, then the model message, then a
        // default key-help line (or the convergence variant).
        String footer = !state.feedback.isEmpty() ? state.text(state.feedback)
                : model.message().isEmpty()
                ? (model.kind().equals("convergence") ? "@convergence_footer"
                  : "ESC: fechar · setas: navegar · ENTER: selecionar")
                : state.text(model.message());
        // Uses the red error colour when the model status is error or the local feedback is
        // flagged as an error.
        canvas.text(footer, 28, 525, 10,
                model.status().equals("error") || state.feedbackError ? -26215 : theme.mutedText(), false, 906);
        // A pending reply inside a confirmation is shown by the confirmation itself, so this
        // waiting strip appears only for loading or a pending reply outside one.
        if (model.status().equals("loading")
                || (state.pending && state.confirmation.isEmpty())) {
            panel(canvas, 310, 482, 340, 32, -99607769, theme.accent());
            canvas.text("Aguardando servidor…", 480, 493, 10, theme.text(), true, 310);
            ChampionsPortalStyle.loading(canvas, 326, 509, 308, state.time, theme.accent(), reduce);
        }
    }

    /**
     * Draws the catalog grid: the left panel, an empty-state notice, the current page of cards, an
     * optional fading outgoing page, and a page counter. Trial screens hand off to SurvivalScene.
     */
    private static void catalog(GachaScene.Canvas c, PortalState state, boolean reduce) {
        if (state.model().isTrial()) {
            SurvivalScene.catalog(c,state,reduce);
            return;
        }
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        boolean compactCards = model.presentation().compactCards();
        panel(c, 20, 137, 206, 305, -284157145, theme.secondary());
        if (model.kind().equals("market") && model.categories().isEmpty()) {
            // Without a category list, the panel explains the market flow.
            c.text(state.text("@auction_panel_title"), 30, 111, 13, theme.accent(), false, 187);
            textLines(c, state.text("@auction_panel_line1"), 30, 171, 185, 2, theme.mutedText());
            textLines(c, state.text("@auction_panel_line2"), 30, 217, 185, 2, theme.mutedText());
            textLines(c, state.text("@auction_panel_line3"), 30, 263, 185, 3, theme.mutedText());
        } else if (!model.kind().equals("artifacts")) {
            c.text(state.text(model.presentation().catalogTitle()), 30, 111, 13, theme.accent(), false, 187);
        }
        List<PortalModel.Entry> results = state.filtered();
        if (results.isEmpty()) {
            // Compact market screens use the auction empty message; every other case uses the
            // presentation's empty text.
            c.text(state.text(compactCards ? model.kind().equals("market") ? "@auction_empty"
                    : model.presentation().emptyText() : model.presentation().emptyText()),
                    580, 267, 17, theme.mutedText(), true, 640);
        }
        catalogCards(c, state, results, state.page, reduce);
        // During a page change the old page fades out on top. It is drawn from index 0 of
        // outgoingPage(), so only the first pageSize entries of that list appear, and always
        // without a reveal animation.
        if (state.pageBlend(reduce) < 1) {
            // The incoming page already owns the hit boxes; the outgoing page is input-inert.
            catalogCards(new OpacityCanvas(c, 1 - state.pageBlend(reduce)),
                    state, state.outgoingPage(), 0, true);
        }
        // Uses ceiling division with a floor of 1: 11 results with pageSize 5 gives (11 + 4) / 5 =
        // 3 pages, and 0 results still shows one page. Server search has no known total, so the
        // counter is hidden.
        if (!model.serverSearch()) {
            c.text("@page|" + (state.page + 1) + "|" + Math.max(1, (results.size()
                    + model.pageSize() - 1) / model.pageSize()), 580, 448, 11,
                    theme.mutedText(), true, 500);
        }
    }

    /**
     * Paints the cards of one page from results. Each card's rectangle comes from
     * PortalLayout.card, the same call controls() uses, so a painted card lines up with its hit
     * box.
     */
    private static void catalogCards(GachaScene.Canvas c,PortalState state,List<PortalModel.Entry> results,
            int sourcePage, boolean reduce) {
        PortalModel model=state.model(); GachaTheme theme=model.theme(); boolean compactCards=model.presentation().compactCards();
        int pageSize=model.pageSize();
        // Each card has its own opacity and highlight. Backpack cards are drawn entirely by
        // ServicePortalScene.
        for(int index=sourcePage*pageSize;index<Math.min(results.size(),sourcePage*pageSize+pageSize);index++) {
            if(model.kind().equals("backpacks")) {
                ServicePortalScene.backpackCard(c,state,results.get(index),index%pageSize);
                continue;
            }
            PortalModel.Entry entry=results.get(index); int cardIndex=index%pageSize;
            Hit hit=PortalLayout.card(entry,cardIndex,compactCards); int x=hit.x(); int y=hit.y();
            // Staggers the reveal by 0.025 s per slot over 0.22 s; for example, slot 4 starts
            // fading in at 0.1 s and is fully shown at 0.32 s.
            double reveal=reduce?1:PresentationMotion.ease((state.openAge-cardIndex*0.025)/0.22);
            OpacityCanvas card=new OpacityCanvas(c,reveal); double active=state.highlight(hit.key());
            int tierColor=theme.tiers().get(entry.tier()).color();
            // The highlight blends the fill up to 40% toward a second colour. The border uses the
            // tier colour, so entry.tier() must index the theme's tier list.
            panel(card,x,y,hit.w(),hit.h(),UiTheme.mix(-284157145,-265600429,(float)(active*0.4)),tierColor);
            // The icon is centered on the art plate.
            int imageW=compactCards?58:72; int imageH=compactCards?58:77;
            ChampionsPortalStyle.plate(card,x+4,y+4,imageW,imageH,3,-989196004);
            if(!entry.artwork().isEmpty()) {
                // When an icon will be drawn over the artwork, the artwork uses a different tint
                // so the icon stands out.
                card.texture(entry.artwork(),x+5,y+5,imageW-2,imageH-2,
                        entry.showIcon()?1442840575:-1107296257);
            }
            if(entry.showIcon()) {
                // Tries the icon sources in this order: a remote URL (with a fallback texture),
                // then an item, then the fallback texture. The fallback is the tier icon when the
                // entry has no icon of its own.
                String fallback=entry.icon().isEmpty()?theme.tiers().get(entry.tier()).icon():entry.icon();
                // Caps the icon at 52 px (compact) or 64 px and centres it in the plate; for
                // example, 64 px in a 72 px plate leaves a 4 px margin on each side.
                int iconSize=Math.min(entry.iconSize(),compactCards?52:64);
                double iconX=x+4+(imageW-iconSize)/2.0D; double iconY=y+4+(imageH-iconSize)/2.0D;
                if(!entry.iconUrl().isEmpty()) card.remoteIcon(entry.iconUrl(),fallback,iconX,iconY,
                        iconSize,0xffffffff);
                else if(!entry.item().isEmpty()) card.item(entry.item(),iconX,iconY,iconSize);
                else card.texture(fallback,iconX,iconY,iconSize,iconSize,0xffffffff);
            }
            // The text column starts just past the art plate. The title wraps at a fixed width but
            // draws at most two lines.
            int textX=x+(compactCards?74:88); int textWidth=hit.w()-(compactCards?84:100);
            List<String> title=card.lines(entry.title(),compactCards?11:12,compactCards?250:238);
            for(int line=0;line<Math.min(2,title.size());line++){
                card.text(title.get(line),textX,y+(compactCards?8:10)+line*(compactCards?12:14),compactCards?11:12,
                        theme.text(),false,textWidth);
            }
            card.text(entry.subtitle(),textX,y+(compactCards?38:43),compactCards?9:10,theme.mutedText(),false,textWidth);
            card.text(entry.badge(),textX,y+(compactCards?53:64),compactCards?9:10,tierColor,false,textWidth);
            // The accent underline grows with the highlight, from nothing at rest to the full text
            // width when fully highlighted.
            GachaScene.rect(card,textX,y+hit.h()-3,(hit.w()-(textX-x)-12)*active,1,theme.accent());
            // Draw the one-shot effect above the card.
            if(entry.id().equals(state.committedEntry)) commitEffect(card,state,x,y,hit.w(),hit.h(),reduce);
        }
    }

    /**
     * Draws an entry's detail view: a left card with art, icon, title, subtitle and badge, and a
     * right panel with the current page of details(). Trial and pass screens use their own
     * layouts.
     */
    private static void detail(GachaScene.Canvas c, PortalState state, boolean reduce) {
        if (state.model().isTrial()) {
            SurvivalScene.detail(c, state, reduce);
            return;
        }
        if (state.model().isPass()) {
            passDetail(c, state, reduce);
            return;
        }
        PortalModel.Entry entry = state.entry();
        GachaTheme theme = state.model().theme();
        // Challenge screens replace the artwork with an emblem and take a per-entry accent for
        // both panels.
        boolean challenge = ChallengesMenuScene.supports(state.model());
        int accent = challenge ? ChallengesMenuScene.accent(entry) : theme.accent();
        panel(c, 28, 145, 365, 265, -317707205, accent);
        if(challenge) ChallengesMenuScene.emblem(c, entry, 30, 147, 361, 120, accent);
        else {c.texture(entry.artwork().isEmpty() ? state.model().artwork() : entry.artwork(),30,147,361,120,-855638017);
        // Masters screens draw a portrait in place of the icon.
        if (state.model().kind().equals("masters")) c.master(entry.icon(), 115, 149, 186, 116);
        else if (entry.showIcon()) {
            if (!entry.iconUrl().isEmpty()) c.remoteIcon(entry.iconUrl(), entry.icon().isEmpty()
                    ? theme.tiers().get(entry.tier()).icon() : entry.icon(), 166, 176, 72, 0xffffffff);
            else if (!entry.item().isEmpty()) c.item(entry.item(), 166, 176, 72);
            else if (!entry.icon().isEmpty() || state.model().isPass()) c.texture(entry.icon().isEmpty()
                    ? theme.tiers().get(entry.tier()).icon() : entry.icon(), 166, 176, 72, 72, 0xffffffff);
        }}
        c.text(entry.title(), 44, 288, 20, theme.text(), false, 332);
        textLines(c, entry.subtitle(), 44, 321, 332, 2, theme.mutedText());
        c.text(entry.badge(), 44, 377, 14, theme.tiers().get(entry.tier()).color(), false, 332);
        panel(c, 414, 145, 514, 265, -318102992, challenge ? accent : -12426894);
        c.text(state.text(state.model().presentation().detailTitle()), 416, 105, 14, accent, false, 390);
        int detailSize = state.model().presentation().detailLinesPerPage();
        List<String> detailLines = details(state);
        // Pages the detail lines, each 17 px below the last; for example, with 14 lines per page,
        // page 1 shows indices 14 to 27 starting at y 156. The page count in baseControls comes
        // from the same list.
        for (int index = state.detailPage * detailSize;
                index < Math.min(detailLines.size(), state.detailPage * detailSize + detailSize); index++) {
            c.text(detailLines.get(index), 430, 156 + index % detailSize * 17, 12,
                    theme.text(), false, 481);
        }
        // The commit effect appears only on the entry that was just committed. Artifacts play
        // their feedback on the art plate, challenges on the whole left card, and other kinds play
        // nothing.
        if (entry.id().equals(state.committedEntry)) {
            if (state.model().kind().equals("artifacts")) {
                ArtifactFeedback.draw(c, state, 30, 147, 361, 120, reduce);
            } else if (state.model().isChallenge()) {
                commitEffect(c, state, 28, 145, 365, 265, reduce);
            }
        }
    }

    /**
     * Plays a 1.3 s highlight on a rectangle after an entry is committed. The border always shows,
     * while the bottom bar and rising particles are skipped under reduced motion.
     */
    static void commitEffect(GachaScene.Canvas c, PortalState state, int x, int y,
            int w, int h, boolean reduce) {
        double t = state.committedAge;
        if (t > 1.3D) {
            return;
        }
        // Stays at full strength until 0.35 s, then eases to zero at 1.3 s; for example, t = 0.825
        // gives 1 - ease(0.5) = 0.5. The result is also scaled by the model's effects strength.
        double fade = (1 - ease((t - 0.35D) / 0.95D))
                * state.model().motionStyle().effects();
        int color = state.model().theme().secondary();
        border(c, x, y, w, h, alpha(color, fade));
        if (!reduce) {
            // The bottom bar fills the width in 0.5 s. Ten particles spread evenly across the
            // width rise 18, 26 or 34 px depending on index % 3, reaching the top at 1.1 s.
            double progress = ease(t / 0.5D);
            GachaScene.rect(c, x + 2, y + h - 4, (w - 4) * progress, 2, alpha(color, fade));
            for (int index = 0; index < 10; index++) {
                double position = (index + 0.5D) / 10;
                GachaScene.rect(c, x + position * w,
                        y + h - 8 - ease(t / 1.1D) * (18 + index % 3 * 8), 2, 3,
                        alpha(color, fade * 0.7D));
            }
        }
    }

    /**
     * Draws pass details as a side sheet over the dimmed pass expansion view. The detail lines are
     * wrapped again at size 11 and 326 px and paged 19 px apart.
     */
    private static void passDetail(GachaScene.Canvas c, PortalState state, boolean reduce) {
        PortalExpansionScene.draw(c, state, reduce);
        PortalModel.Entry entry = state.entry(); PortalModel model = state.model();
        GachaTheme theme = model.theme();
        GachaScene.rect(c, 0, 81, 960, 439, -1744498403); panel(c, 570, 96, 358, 409, -99604681, theme.accent());
        String fallback = entry.icon().isEmpty() ? theme.tiers().get(entry.tier()).icon() : entry.icon();
        if (entry.showIcon()) {
            if (!entry.iconUrl().isEmpty()) c.remoteIcon(entry.iconUrl(), fallback, 593, 154, 54, 0xffffffff);
            else if (!entry.item().isEmpty()) c.item(entry.item(), 593, 154, 54);
            else c.texture(fallback, 593, 154, 54, 54, 0xffffffff);
        }
        // The title starts at x 663 when an icon sits to its left, or at 588 otherwise. It wraps
        // up to x 916 and shows at most three lines.
        int textX = entry.showIcon() ? 663 : 588;
        List<String> title = c.lines(entry.title(), 13, 916 - textX);
        for (int i = 0; i < Math.min(3, title.size()); i++) {
            c.text(title.get(i), textX, 155 + i * 17, 13, theme.text(), false, 916 - textX);
        }
        c.text(theme.tiers().get(entry.tier()).label(), 588, 220, 10,
                theme.tiers().get(entry.tier()).color(), false, 326);
        c.text(entry.subtitle(), 588, 241, 10, theme.mutedText(), false, 326);
        int detailSize = model.presentation().detailLinesPerPage();
        List<String> visibleLines = new ArrayList<>();
        for (String rawLine : details(state)) {
            visibleLines.addAll(c.lines(rawLine, 11, 326));
        }
        for (int i = state.detailPage * detailSize;
                i < Math.min(visibleLines.size(), state.detailPage * detailSize + detailSize);
                i++) {
            c.text(visibleLines.get(i), 588, 275 + i % detailSize * 19,
                    11, theme.text(), false, 326);
        }
    }

    /**
     * Draws the limit screen. On success it shows a banner message; otherwise it shows paged
     * requirement rows, each with a label, a value and a progress bar.
     */
    private static void limit(GachaScene.Canvas c, PortalState state, boolean reduce) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        if (model.status().equals("success")) {
            panel(c, 414, 159, 500, 240, -854582211, theme.secondary());
            c.text(state.text("LIMITE SUPERADO"), 664, 213, 29, theme.text(),
                    true, 465);
            // The success message wraps to at most four lines, falling back to a default sentence
            // when the model message is empty.
            textLines(c, state.text(model.message().isEmpty()
                    ? "Um novo patamar de poder foi alcançado."
                    : model.message()), 447, 272, 438, 4, theme.mutedText());
            return;
        }
        panel(c, 397, 139, 531, 273, -536076746, -12297595);
        c.text(state.text("SEU PRÓXIMO PATAMAR"), 415, 108, 15, theme.accent(), false, 370);
        int pageSize = model.presentation().requirementPageSize();
        for (int i = state.requirementPage * pageSize;
                i < Math.min(model.requirements().size(), state.requirementPage * pageSize + pageSize); i++) {
            PortalModel.Requirement requirement = model.requirements().get(i);
            // Each requirement row is 80 px tall and placed by its slot on the page; for example,
            // slot 1 starts at y 238.
            int y = 158 + i % pageSize * 80;
            if (!requirement.icon().isEmpty()) {
                c.texture(requirement.icon(), 415, y + 4, 30, 30, 0xffffffff);
            }
            c.text(state.text(requirement.label()), 455, y, 14, theme.text(), false, 445);
            c.text(state.text(requirement.display()), 455, y + 23, 11,
                    requirement.met() ? theme.secondary() : theme.mutedText(), false, 445);
            GachaScene.rect(c, 455, y + 45, 438, 9, -16248031);
            // Under reduced motion the bar jumps straight to the real ratio. Otherwise it follows
            // the animated value that state.progress tracks under "root:" plus the requirement id.
            double shown = reduce ? requirement.ratio() : state.progress("root:" + requirement.id());
            GachaScene.rect(c, 455, y + 45, 438 * shown, 9, requirement.color());
            // The white tip marks the bar's current end and is skipped while the bar is empty.
            if (shown > 0) {
                GachaScene.rect(c, 455 + 438 * shown - 2, y + 44, 2, 11, 0xccffffff);
            }
            // A met requirement sends a vertical pulse down the right edge during the first 0.8 s
            // after opening. The pulse rises over 0.2 s and fades between 0.3 and 0.8 s.
            if (requirement.met() && !reduce && state.openAge < 0.8D) {
                double pulse = PresentationMotion.ease(state.openAge / 0.2D)
                        * (1 - ease((state.openAge - 0.3D) / 0.5D));
                int safeBottom = 427;
                // The pulse runs from the bar down to y 427, and is clamped at 0 so it never goes
                // negative; for example, a row at y 158 gets a 224 px rail.
                int rail = Math.max(0, safeBottom - y - 45);
                GachaScene.rect(c, 894, y + 45, 3, rail * pulse, alpha(theme.secondary(),
                        pulse * 0.5D * model.motionStyle().effects()));
            }
        }
        if (model.requirements().isEmpty()) {
            c.text(state.text("Requisitos definidos pelo servidor"), 664, 241, 14, theme.mutedText(),
                    true, 460);
        }
    }


    /**
     * Draws the confirmation modal, choosing its handler in the same order as baseControls:
     * progression for actions with no fields, the commerce form for storage, shop and market, and
     * the generic form otherwise. The generic form's fields and buttons are drawn later as base
     * controls.
     */
    private static void confirmation(GachaScene.Canvas c, PortalState state) {
        if (ProgressionScene.supports(state) && state.action() != null
                && state.action().fields().isEmpty()) {
            ProgressionScene.confirmation(c, state, state.progression);
            return;
        }
        PortalModel model = state.model();
        if (model.isStorage() || model.isShop() || model.kind().equals("market")) {
            CommerceFormScene.draw(c, state);
            return;
        }
        PortalModel.Action action = state.action();
        if (action == null) {
            return;
        }
        GachaTheme theme = state.model().theme();
        GachaScene.rect(c, 0, 81, 960, 439, -653848033);
        panel(c, 244, 122, 472, 353, -15717317, theme.accent());
        c.text(state.text(action.label()), 480, 144, 22, theme.text(), true, 430);
        textLines(c, state.text(action.confirmation()), 268, 186, 425, 2, theme.mutedText());
        // Without input fields, the body names what the action targets: the selected entry, or the
        // model title when no entry is selected.
        if (action.fields().isEmpty()) {
            c.text(state.entry() == null ? state.model().title() : state.entry().title(),
                    480, 268, 18, theme.text(), true, 420);
            if (state.entry() != null) {
                c.text(state.entry().subtitle(), 480, 306, 14, theme.accent(), true, 420);
            }
        }
        // While a reply is pending, a warning line replaces the idle space above the buttons.
        if (state.pending) {
            c.text("Não feche para repetir a operação. Aguarde a resposta.", 480, 388, 10,
                    theme.mutedText(), true, 430);
        }
    }

    /**
     * Paints one hit according to its key prefix. Some kinds are skipped because their scene draws
     * them, some show only a hover frame, and the rest become buttons, optionally with an icon, a
     * field value or a typing caret.
     */
    private static void drawHit(GachaScene.Canvas c, PortalState state, Hit hit, String mouse,
            String focused) {
        // Navigation keys, "act:" keys and challenge-catalog entries are drawn by their own
        // scenes, so drawing them here would paint them twice.
        if (MainDashboardModel.isNavigationKey(hit.key())) {
            return;
        }
        if (hit.key().startsWith("act:")) return;
        if (ChallengesMenuScene.catalog(state)&&hit.key().startsWith("entry:")) return;
        GachaTheme theme = state.model().theme();
        double hover = state.highlight(hit.key());
        // A hit counts as selected when its key matches the current shop tab, market tab, workshop
        // operation, category, artifact tab, or focused input. Selected hits are drawn with the
        // primary style.
        boolean selected = hit.key().equals("shop-tab:" + state.shopTab)
                || hit.key().equals("market-tab:" + state.category)
                || hit.key().equals("workshop-operation:" + state.workshopOperation)
                || hit.key().equals("category:" + state.category)
                || hit.key().equals("artifact-tab:" + state.artifactTab)
                || hit.key().equals("field:" + state.input) || hit.key().equals(state.input);
        // On convergence screens the accent follows the category in the key; substring(9) removes
        // the 9-character "category:" prefix. Other hits use the current category.
        int accent = state.model().kind().equals("convergence")
                ? ConvergenceScene.accent(state, hit.key().startsWith("category:")
                ? hit.key().substring(9) : state.category) : theme.accent();
        selected |= hit.key().equals("progression:" + state.progression.tab());
        if (state.model().isStorage()) {
            selected |= hit.key().equals("root-action:browse_" + state.model().initialCategory());
        }
        // Marks the market tab button for whichever market view is open: inventory, management, or
        // the default browse view.
        if (state.model().kind().equals("market")) {
            String currentTab = state.marketInventory() ? "browse_inventory"
                    : state.marketManagement() ? "browse_manage" : "browse_market";
            selected |= hit.key().equals("root-action:" + currentTab);
        }
        if (state.model().kind().equals("convergence")) {
            selected |= hit.key().equals("category:" + ConvergenceHierarchy.root(state.model(),
                    state.category));
        }
        // Convergence types, equip buttons in the artifact catalog, entries, artifact stats and
        // subs, and rift rooms show only a selection frame. Focus draws that frame at full
        // strength; hover draws it with the hover amount.
        if (hit.key().startsWith("convergence:type:")) {
            if (hover > 0 || hit.key().equals(focused)) {
                ChampionsPortalStyle.selection(c, hit.x(), hit.y(), hit.w(), hit.h(),
                        hit.key().equals(focused) ? 1 : hover, accent);
            }
            return;
        }
        if (state.artifactCatalog && hit.key().startsWith("action:equip_")) {
            if (hover > 0 || hit.key().equals(focused)) {
                ChampionsPortalStyle.selection(c, hit.x(), hit.y(), hit.w(), hit.h(),
                        hit.key().equals(focused) ? 1 : hover, theme.accent());
            }
            return;
        }
        // Artifact slots draw nothing here at all.
        if (hit.key().startsWith("artifact-slot:")) return;
        if (hit.key().startsWith("entry:")
                || (hit.key().startsWith("artifact-stat:"))
                || (hit.key().startsWith("artifact-sub:")
                && !hit.key().equals("artifact-sub:operation"))) {
            if (hover > 0 || hit.key().equals(focused)) {
                ChampionsPortalStyle.selection(c, hit.x(), hit.y(), hit.w(), hit.h(),
                        hit.key().equals(focused) ? 1 : hover, accent);
            }
            return;
        }
        if (hit.key().startsWith("rift-room:")) {
            if (hover > 0 || hit.key().equals(focused)) {
                ChampionsPortalStyle.selection(c, hit.x(), hit.y(), hit.w(), hit.h(),
                        hit.key().equals(focused) ? 1 : hover, theme.accent());
            }
            return;
        }
        // Claim and info buttons use a smaller size-9 label that shifts down while pressed.
        if (hit.key().startsWith("claim:")) {
            int color = hit.enabled() ? theme.accent() : theme.mutedText();
            double pressed = state.press(hit.key());
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), hover,
                    hit.key().equals(focused), hit.enabled(), color);
            c.text(state.text(hit.label()), hit.x() + hit.w() / 2.0, hit.y() + 9 + Math.round(pressed),
                    9, color, true, hit.w() - 8);
            return;
        }
        if (hit.key().startsWith("info:")) {
            int color = hit.enabled() ? theme.accent() : theme.mutedText();
            double pressed = state.press(hit.key());
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), hover,
                    hit.key().equals(focused), hit.enabled(), color);
            c.text(state.text(hit.label()), hit.x() + hit.w() / 2.0, hit.y() + 9 + Math.round(pressed),
                    9, color, true, hit.w() - 8);
            return;
        }
        // Primary styling comes from being selected or focused, or from RewardsInbox and Masters
        // marking an enabled key as primary.
        boolean primary = selected || hit.key().equals(focused) || (hit.enabled()
                && (RewardsInboxScene.primary(state.model(), hit.key())
                || MastersScene.primary(state.model(), hit.key())));
        // Pagers (any key that compactNavigation accepts) use the icon-button style; everything
        // else uses a full button.
        if (compactNavigation(hit.key())) {
            ChampionsPortalStyle.iconButton(c, hit.x(), hit.y(), hit.w(), hit.h(),
                    hover, primary, hit.enabled(), accent);
        } else {
            ChampionsPortalStyle.button(c, hit.x(), hit.y(), hit.w(), hit.h(), hover,
                    primary, hit.enabled(), accent);
        }
        if (hit.key().equals("nav-back")) {
            centeredLabel(c, "← " + state.text(hit.label()), hit.x() + 6, hit.y() + 3,
                    hit.w() - 12, hit.h() - 6, 11, 2, hit.enabled() ? theme.text() : theme.mutedText());
            return;
        }
        // Looks up a media control icon for the key first; category hits with no entry in that map
        // fall back to the category's own icon.
        PresentationMedia.ControlIcon icon = state.model().media().controlIcons().get(hit.key());
        if (icon == null && hit.key().startsWith("category:")) {
            icon = state.model().categories().stream().filter(value -> hit.key().equals("category:" + value.id()))
                    .findFirst().map(value -> new PresentationMedia.ControlIcon(value.icon(), value.iconUrl())).orElse(null);
        }
        // When an icon is present, it sits at the left edge (capped at 22 px) and the label is
        // centred in the space to its right.
        if (icon != null && (!icon.icon().isBlank() || !icon.iconUrl().isBlank())) {
            int iconSize = Math.min(22, hit.h() - 8);
            String fallback = icon.icon();
            if (!icon.iconUrl().isBlank()) c.remoteIcon(icon.iconUrl(), fallback, hit.x() + 6,
                    hit.y() + (hit.h() - iconSize) / 2.0D, iconSize, 0xffffffff);
            else c.texture(fallback, hit.x() + 6, hit.y() + (hit.h() - iconSize) / 2.0D,
                    iconSize, iconSize, 0xffffffff);
            String label = state.text(hit.label());
            if (hit.key().startsWith("field:")) {
                label = state.text(hit.label()) + ": "
                        + state.fields.getOrDefault(hit.key().substring(6), "");
            }
            centeredLabel(c, label, hit.x() + iconSize + 12, hit.y() + 3, hit.w() - iconSize - 18,
                    hit.h() - 6, 11, 2,
                    hit.enabled() ? theme.text() : theme.mutedText());
            return;
        }
        if (state.model().kind().equals("convergence") && hit.key().startsWith("action:")) {
            centeredLabel(c, state.text(hit.label()), hit.x() + 6, hit.y() + 3, hit.w() - 12, hit.h() - 6,
                    11, 2, hit.enabled() ? theme.text() : theme.mutedText());
            return;
        }
        if (hit.key().startsWith("artifact-action:")
                || hit.key().startsWith("workshop-operation:")) {
            centeredLabel(c, state.text(hit.label()), hit.x() + 5, hit.y() + 3 + (int) Math.round(state.press(hit.key())),
                    hit.w() - 10, hit.h() - 6, 12, 2, hit.enabled() ? theme.text() : theme.mutedText());
            return;
        }
        // Default label. Field buttons show the label, a colon and the current value, plus "_"
        // while that field has input focus. The focused search box shows the query with the caret.
        String label = state.text(hit.label());
        if (hit.key().startsWith("field:")) {
            label = state.text(hit.label()) + ": "
                    + state.fields.getOrDefault(hit.key().substring(6), "")
                    + (state.input.equals(hit.key().substring(6)) ? "_" : "");
        } else if (hit.key().equals("search") && state.input.equals("search")) {
            label = (state.query.isEmpty() ? "" : state.query) + "_";
        }
        double pressed = state.press(hit.key());
        // Pressed buttons get a dark inset whose strength follows the press amount. Below 0.01 the
        // inset is skipped.
        if (pressed > 0.01D) GachaScene.rect(c, hit.x() + 2, hit.y() + 2, hit.w() - 4,
                hit.h() - 4, alpha(332833, pressed * 0.2D));
        // Category labels can wrap to two centred lines; every other label is a single line nudged
        // down while pressed.
        if(hit.key().startsWith("category:")) centeredLabel(c,label,hit.x()+6,hit.y()+3,hit.w()-12,hit.h()-6,11,2,hit.enabled()?theme.text():theme.mutedText());
        else c.text(label, hit.x() + hit.w() / 2.0, hit.y() + (hit.h() - 12) / 2.0
                + Math.round(pressed), 12, hit.enabled() ? theme.text() : theme.mutedText(), true,
                hit.w() - 18);
    }
    /**
     * Matches plain prev/next and any key ending in -prev or -next, such as detail-prev,
     * categories-next or actions-prev.
     */
    private static boolean compactNavigation(String key) {
        return key.equals("prev") || key.equals("next")
                || key.endsWith("-prev") || key.endsWith("-next");
    }


    /**
     * Wraps raw to width w and draws up to maxLines lines centred in the box. If the text needs
     * more lines, the rest are joined with spaces onto the last line instead of being dropped.
     */
    static void centeredLabel(GachaScene.Canvas c, String raw, int x, int y, int w, int h,
            int size, int maxLines, int color) {
        List<String> allLines = c.lines(raw, size, w);
        int lines = Math.min(maxLines, allLines.size());
        int lineHeight = size + 2;
        // Centres the block vertically, with height lines × (size + 2) − 2; for example, size 11,
        // 2 lines and h = 28 give a 24 px block starting 2 px below y.
        int top = y + (h - (lines * lineHeight - 2)) / 2;
        for (int index = 0; index < lines; index++) {
            String line = index == lines - 1 && allLines.size() > lines
                    ? String.join(" ", allLines.subList(index, allLines.size())) : allLines.get(index);
            c.text(line, x + w / 2.0D, top + index * lineHeight, size, color, true, w);
        }
    }

    /**
     * Draws the reward popup: an optional header, then one card per visual with its shell, burst
     * effects, icon, text and a remaining-time bar. The visuals come from the reward feed when
     * stacking is on, or from the timeline frame's cards otherwise.
     */
    private static void reward(GachaScene.Canvas c, PortalState state, boolean reduce) {
        PortalModel model = state.model();
        PortalModel.RewardStyle rewardStyle = model.rewardStyle();
        GachaTheme theme = model.theme();
        RewardTimeline.Frame frame = RewardTimeline.sample(model, state.eventAge, reduce);
        List<RewardFeed.Visual> visuals = rewardStyle.stacking()
                ? state.rewardFeed.sample(model, reduce)
                : frame.cards().stream().map(timelineCard -> new RewardFeed.Visual(
                        model.entries().get(timelineCard.index()), timelineCard)).toList();
        // With nothing to show, even the header is skipped.
        if (visuals.isEmpty()) return;
        double scale = rewardStyle.scale();
        double rewardWidth = RewardTimeline.cardWidth(model);
        // Right-anchored popups end at x 940; every other anchor starts at x 20.
        double x = rewardStyle.anchor().equals("right") ? 940.0D - rewardWidth : 20.0D;
        double top = RewardTimeline.top(model, rewardStyle.stacking()
                ? rewardStyle.visible() : frame.count());
        double headerAlpha = rewardStyle.stacking() ? 1.0D : frame.headerAlpha();
        if (rewardStyle.showHeader()) {
            GachaScene.rect(c, x, top - 31 * scale, rewardWidth, 25 * scale, alpha(theme.panel(),
                    headerAlpha * 0.9D));
            GachaScene.rect(c, x, top - 31 * scale, 2, 25 * scale, alpha(theme.accent(), headerAlpha));
            c.text(model.title(), Math.round(x + 10 * scale), Math.round(top - 24 * scale),
                    9, alpha(theme.text(), headerAlpha), false, (int) Math.max(40, rewardWidth - 100));
            // The header shows the range of entries currently on screen out of the total, counting
            // from 1; for example, first 0 and count 3 of 10 reads "1–3 / 10".
            c.text((frame.first() + 1) + "–" + (frame.first() + frame.count()) + " / "
                    + model.entries().size(), Math.round(x + rewardWidth - 74), Math.round(top - 24 * scale),
                    9, alpha(theme.mutedText(), headerAlpha), false, 68);
        }
        for (RewardFeed.Visual visual : visuals) {
            RewardTimeline.Card card = visual.card();
            PortalModel.Entry entry = visual.entry();
            int color = theme.tiers().get(entry.tier()).color();
            int tier = entry.animationLevel();
            double itemX = card.x(), cardY = card.y(), width = card.width(), height = card.height();
            double alpha = card.alpha(), age = card.age();
            // Burst is zero under reduced motion. It rises over 0.12 s, holds until 0.2 s and
            // fades to zero by 1.0 s; for example, at age 0.6 it is half the combined effects
            // strength.
            double burst = (reduce ? 0 : rewardStyle.effects() * model.motionStyle().effects())
                    * ease(age / 0.12D) * (1 - ease((age - 0.2D) / 0.8D));
            // Compact cards draw a fixed 224×48 shell in local coordinates, scaled through the
            // transform. Full cards draw directly at their given width and height.
            if (rewardStyle.compact()) {
                c.pushTransform(itemX, cardY, 0, scale);
                GachaScene.Canvas cardCanvas = new OpacityCanvas(c, alpha);
                ChampionsPortalStyle.plate(cardCanvas, 0, 1, 224, 48, 8, 0x18000000);
                ChampionsPortalStyle.plate(cardCanvas, 0, 0, 224, 48, 8, -2142082699);
                ChampionsPortalStyle.plate(cardCanvas, 1, 1, 222, 46, 7, alpha(theme.panel(),
                        0.96D));
                GachaScene.rect(cardCanvas, 8, 0, 22, 1, alpha(color, 0.55D + burst * 0.2D));
                GachaScene.rect(cardCanvas, 0, 11, 1, 12, alpha(color, 0.65D));
                c.popTransform();
            } else {
                GachaScene.rect(c, itemX + 2, cardY + 3, width, height,
                        alpha(199188, alpha * 0.3D));
                // Two crossed bars give the card clipped corners.
                GachaScene.rect(c, itemX + 3, cardY, width - 6, height,
                        alpha(theme.panel(), alpha * 0.96D));
                GachaScene.rect(c, itemX, cardY + 3, width, height - 6,
                        alpha(theme.panel(), alpha * 0.96D));
                GachaScene.rect(c, itemX, cardY + 5, 2, height - 10, alpha(color, alpha));
                GachaScene.rect(c, itemX + 3, cardY, width - 6, 1, alpha(color, alpha * (0.35D + burst * 0.3D)));
                GachaScene.rect(c, itemX + 3, cardY + height - 1, width - 6, 1, alpha(color, alpha * 0.25D));
            }
            if (entry.showIcon() && !rewardStyle.compact()) {
                GachaScene.rect(c, itemX + 8 * scale, cardY + 11 * scale, 52 * scale,
                        52 * scale, alpha(color, alpha * 0.08D));
            }
            double centerX = itemX + (rewardStyle.compact() ? 24 : 34) * scale;
            double centerY = cardY + (rewardStyle.compact() ? 24 : 36) * scale;
            // Halo and particles appear only for animated tiers, and only when effects are on and
            // motion is not reduced. A higher tier enlarges the halo and adds three particles per
            // level; for example, tier 2 gives 12 particles.
            if (entry.showIcon() && tier > 0 && !reduce && rewardStyle.effects() > 0) {
                double halo = ((rewardStyle.compact() ? 37 : 63) + burst * (5 + tier * 2)) * scale;
                c.texture(rewardStyle.halo(), centerX - halo / 2, centerY - halo / 2, halo, halo,
                        alpha(color, alpha * Math.min(0.8D, (0.18D + burst * 0.5D) * rewardStyle.effects())));
                int particles = 6 + tier * 3;
                for (int particle = 0; particle < particles; particle++) {
                    double angle = particle * 2.399963D;
                    double distance = (rewardStyle.compact() ? 10.0D + 10.0D * ease(age / 1.1D)
                            : 18.0D + 27.0D * ease(age / 1.1D)) * scale;
                    double px = centerX + Math.cos(angle) * distance;
                    double py = centerY + Math.sin(angle) * distance;
                    double pixel = (particle % 3 == 0 ? 2 : 1) * scale;
                    GachaScene.rect(c, px, py, pixel, pixel, alpha(color, alpha * burst * 0.8D));
                }
                // A light sweep crosses the card between age 0.1 and 0.9 s and is drawn only
                // inside that window.
                double flash = (age - 0.1D) / 0.8D;
                if (flash > 0 && flash < 1) {
                    double flashX = itemX + 8 + (width - 16) * flash;
                    c.triangle(flashX - 7, cardY + 2, alpha(color, 0D), flashX + 5,
                            cardY + 2, alpha(color, 0.19D * burst * alpha), flashX - 9,
                            cardY + height - 2, alpha(color, 0D));
                }
            }
            // The icon overshoots by up to 12% at 0.275 s and settles back at 0.55 s; under
            // reduced motion it is shown at full size.
            double pop = reduce ? 1
                    : card.reveal() * (1 + 0.12D * Math.sin(Math.PI * Math.min(1, age / 0.55D)));
            double iconSize = (rewardStyle.compact() ? 28 : 42) * scale * pop;
            String fallbackIcon = entry.icon().isEmpty()
                    ? theme.tiers().get(entry.tier()).icon() : entry.icon();
            if (entry.showIcon()) {
                if (!entry.iconUrl().isEmpty()) c.remoteIcon(entry.iconUrl(), fallbackIcon,
                        centerX - iconSize / 2, centerY - iconSize / 2, iconSize, alpha(0xffffff, alpha));
                else if (!entry.item().isEmpty()) {
                    // Item icons scale with the card's alpha as they fade in, and are skipped once
                    // 1 px or smaller.
                    double size = iconSize * alpha;
                    if(size>1) c.item(entry.item(), centerX - size / 2, centerY - size / 2, size);
                } else
                    c.texture(fallbackIcon, centerX - iconSize / 2, centerY - iconSize / 2, iconSize,
                            iconSize, alpha(0xffffff, alpha));
            }
            // The text starts past the icon area when an icon is shown, or at 14 px otherwise. The
            // wrap width subtracts that inset plus a 12 px right margin.
            double inset = entry.showIcon() ? (rewardStyle.compact() ? 49 : 70) : 14;
            double textX = Math.round(itemX + inset * scale);
            int wrap = (int) (width - (inset + 12) * scale);
            if (rewardStyle.compact()) {
                c.text(entry.title(), textX, Math.round(cardY + 10 * scale), 9,
                        alpha(theme.text(), alpha), false, wrap);
                c.text(entry.subtitle(), textX, Math.round(cardY + 27 * scale), 10,
                        alpha(color, alpha), false, wrap);
            } else {
                c.text(theme.tiers().get(entry.tier()).label(), textX, Math.round(cardY + 12 * scale),
                        9, alpha(color, alpha), false, wrap);
                c.text(entry.title(), textX, Math.round(cardY + 28 * scale), Math.max(12,
                        Math.round(13 * scale)), alpha(theme.text(), alpha), false, wrap);
                c.text(entry.subtitle(), textX, Math.round(cardY + 49 * scale), 9,
                        alpha(theme.mutedText(), alpha), false, wrap);
            }
            // The bar shrinks with card.remaining(), using the same inset and width as the text.
            if (rewardStyle.showProgress()) {
                GachaScene.rect(c, itemX + inset * scale, cardY + height - 5 * scale,
                        (width - (inset + 12) * scale) * card.remaining(), 1,
                        alpha(color, alpha * 0.42D));
            }
        }
    }

    /**
     * Draws a ring of sparks around a point, using 16 + 8 × level sparks; for example, level 2
     * gives 32. Nothing is drawn under reduced motion or at level 0.
     */
    private static void sparks(GachaScene.Canvas c, double x, double y, double age, int color, int level,
            boolean reduce) {
        if (reduce || level == 0) return;
        // Brightens over the first 0.18 s and fades out between 1.4 s and 2.6 s of age.
        double burst = ease(age / 0.18D) * (1 - ease((age - 1.4D) / 1.2D));
        for (int index = 0; index < 16 + level * 8; index++) {
            double angle = index * 2.399963D;
            // Each spark moves outward at a steady speed of 45 to 93 px per second, picked by
            // index % 5, so the ring spreads unevenly.
            double distance = 25 + age * (45 + index % 5 * 12);
            GachaScene.rect(c, x + Math.cos(angle) * distance, y + Math.sin(angle) * distance, 2 + index % 2,
                    2 + index % 2, alpha(color, burst * 0.65D));
        }
    }

    /**
     * Smoothstep eased curve: clamps to [0, 1] and returns 3v² − 2v³. For example, 0.25 gives
     * 0.15625 and 0.5 gives 0.5, and inputs outside the range give 0 or 1.
     */
    public static double ease(double value) {
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - 2 * value);
    }

    static int alpha(int color, double alpha) {
        // Clamps alpha to [0, 1] and puts it in the top byte while keeping the colour's RGB; any
        // alpha already in color is discarded. For example, 0.5 becomes round(127.5) = 128, which
        // is 0x80.
        return Math.round((float) Math.max(0, Math.min(1, alpha)) * 255) << 24 | color & 0xffffff;
    }

    static void panel(GachaScene.Canvas c, int x, int y, int w, int h, int color, int line) {
        ChampionsPortalStyle.panel(c, x, y, w, h, color, line);
    }

    /**
     * Draws a 1 px outline along the inside edges of the rectangle, so it stays within x..x+w-1
     * and y..y+h-1.
     */
    private static void border(GachaScene.Canvas c, int x, int y, int w, int h, int color) {
        GachaScene.rect(c, x, y, w, 1, color);
        GachaScene.rect(c, x, y + h - 1, w, 1, color);
        GachaScene.rect(c, x, y, 1, h, color);
        GachaScene.rect(c, x + w - 1, y, 1, h, color);
    }
}
