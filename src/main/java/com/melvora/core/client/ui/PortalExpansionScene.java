/*
 * Builds the clickable regions and paints the expanded portal screen, which has two layouts: a
 * pass track of reward cards along a level rail, and a list of destinations. controls() and
 * cards() apply the same paging and card geometry from the same state: width 170 and step 182 for
 * a pass, 210 and 230 otherwise. Any layout change must therefore be made in both. draw() paints
 * the header, the current page and a fading copy of the outgoing page. claim() and unlock() are
 * overlay animations driven by ages held in PortalState, and both return early when the model is
 * not a pass.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PassProgress;
import com.melvora.core.api.portal.PassStyle;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.List;

final class PortalExpansionScene {
    private PortalExpansionScene() {
    }

    /**
     * Each hit id is a prefix (category:, entry:, claim:, info:, action:) plus the item id, or a
     * fixed id for an arrow. Arrows are added with their enabled flag cleared at the paging bounds
     * rather than being left out.
     */
    static List<PortalScene.Hit> controls(PortalState state) {
        PortalModel model = state.model();
        ArrayList<PortalScene.Hit> hits = new ArrayList<>();
        // The all-categories tab has nothing after the prefix and sits at x 28, so the paged tabs
        // start at x 178 and are spaced 150 apart.
        hits.add(new PortalScene.Hit("category:", "@portal_all_categories", 28, 215, 140, 32, true));
        int categoryPageSize = model.presentation().categoryPageSize();
        // Shows only one page of categories, clamped to the list size. For example, page 1 with a
        // page size of 4 covers indices 4 to 7, and index % size places each tab in slots 0 to 3.
        for (int index = state.categoryPage * categoryPageSize; index < Math.min(model.categories().size(),
                state.categoryPage * categoryPageSize + categoryPageSize); index++) {
            PortalModel.Category category = model.categories().get(index);
            hits.add(new PortalScene.Hit("category:" + category.id(), category.title(),
                    178 + index % categoryPageSize * 150, 215, 140, 32, true));
        }
        // Arrows appear only when the categories overflow one page. With 6 categories in pages of
        // 4, next is enabled on page 0 (4 < 6) and disabled on page 1 (8 < 6 fails).
        if (model.categories().size() > categoryPageSize) {
            hits.add(new PortalScene.Hit("categories-prev", "←", 820, 177, 42, 28, state.categoryPage > 0));
            hits.add(new PortalScene.Hit("categories-next", "→", 880, 177, 42, 28,
                    (state.categoryPage + 1) * categoryPageSize < model.categories().size()));
        }
        List<PortalModel.Entry> entries = state.filtered();
        int perPage = model.pageSize();
        int width = model.isPass() ? 170 : 210;
        int step = model.isPass() ? 182 : 230;
        // The x position comes from the column within the page. For a pass with 5 per page, index
        // 7 on page 1 is column 2, giving x = 28 + 2 * 182 = 392.
        for (int index = state.page * perPage; index < Math.min(entries.size(), (state.page + 1) * perPage); index++) {
            PortalModel.Entry entry = entries.get(index);
            int x = 28 + (index % perPage) * step;
            hits.add(new PortalScene.Hit("entry:" + entry.id(), entry.title(), x, 264, width,
                    model.isPass() ? 151 : 187, true));
            if (model.isPass()) {
                // The action is null when the entry has no action with id claim; permitted()
                // receives it as is.
                PortalModel.Action action = entry.actions().stream()
                        .filter(candidate -> candidate.id().equals("claim")).findFirst().orElse(null);
                // Label precedence: a pending claim on this entry comes first, then the claimed
                // state, then claimability, and otherwise the reward is shown as blocked.
                String label = state.pending && state.pendingEntry.equals(entry.id())
                        ? "PROCESSANDO…"
                        : entry.passReward().state().equals("claimed") ? "RESGATADO"
                        : model.claimable(entry) ? "RESGATAR" : "BLOQUEADO";
                // While any claim is pending, every claim button is disabled, not just the one
                // being processed.
                hits.add(new PortalScene.Hit("claim:" + entry.id(), label, x + 10, 419, width - 52, 26,
                        !state.pending && model.permitted(entry, action)));
                hits.add(new PortalScene.Hit("info:" + entry.id(), "i", x + width - 36, 419, 26, 26, true));
            }
        }
        hits.add(new PortalScene.Hit("prev", "←", 28, 480, 52, 30, state.page > 0));
        hits.add(new PortalScene.Hit("next", "→", 876, 480, 52, 30,
                (state.page + 1) * perPage < entries.size()));
        // Model-level actions are paged like the categories: slots start at x 98 and are spaced
        // 248 apart. Permission is checked without an entry.
        int actionPageSize = model.presentation().actionPageSize();
        for (int index = state.actionPage * actionPageSize; index < Math.min(state.actions().size(),
                state.actionPage * actionPageSize + actionPageSize); index++) {
            PortalModel.Action action = state.actions().get(index);
            hits.add(new PortalScene.Hit("action:" + action.id(), action.label(),
                    98 + index % actionPageSize * 248, 480, 234, 30, model.permitted(null, action)));
        }
        // These arrows share y 177 with the category arrows but sit on the left, at x 28 and x 80.
        if (state.actions().size() > actionPageSize) {
            hits.add(new PortalScene.Hit("actions-prev", model.presentation().actionsPrevious(), 28, 177,
                    42, 28, state.actionPage > 0));
            hits.add(new PortalScene.Hit("actions-next", model.presentation().actionsNext(), 80, 177,
                    42, 28, (state.actionPage + 1) * actionPageSize < state.actions().size()));
        }
        return hits;
    }

    /**
     * When reduced is true, motion is skipped: intros are taken as complete, nothing rotates, no
     * particles are drawn, and the progress bar uses the model ratio directly.
     */
    static void draw(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        boolean pass = model.isPass();
        int accent = theme.accent();
        GachaScene.rect(canvas, 14, 81, 932, 439, pass ? 973607720 : 1476858914);
        if (pass) {
            PassStyle style = model.passStyle();
            // The intro eases in as openAge advances over 0.28. The emblem uses it to shrink from
            // 64 to 54.
            double intro = reduced ? 1 : PresentationMotion.ease(state.openAge / .28D);
            // Rotation grows with time, runs backwards for the pass_event kind, and is scaled by
            // the style motion and the movement factor. It stays at 0 when reduced or when ambient
            // motion is off.
            double rotation = !reduced && model.motionStyle().ambient()
                    ? state.time * (model.kind().equals("pass_event") ? -1.5D : 1D)
                    * style.motion() * model.motionStyle().movement()
                    : 0D;
            if (style.effects() > 0) {
                arcs(canvas, style.arcs(), 215, 147, 194, rotation, .38D * style.effects());
            }
            double emblemSize = 54 + (reduced ? 0 : (1 - intro) * 10);
            // A locked icon replaces the emblem until the pass is owned.
            canvas.texture(model.pass().owned() ? style.emblem() : style.lockedIcon(),
                    215 - emblemSize / 2, 121 - emblemSize / 2,
                    emblemSize, emblemSize, 0xFFFFFFFF);
            ChampionsPortalStyle.plate(canvas, 118, 162, 194, 33, 4, -451929305);
            canvas.text(model.pass().owned() ? "PASSE ATIVO" : "TRILHA LIVRE",
                    215, 174, 12, accent, true, 180);
            if (!reduced && style.effects() > 0 && model.motionStyle().ambient()) {
                for (int index = 0; index < 6; index++) {
                    // Six motes rise from y 199 by up to 103 and wrap back through % 1. The 0.101
                    // offsets stagger them, and sin(phase * PI) fades each one in and out at the
                    // ends of its climb.
                    double phase = (state.time * .09D * style.motion() + index * .101D) % 1D;
                    double px = 65 + index * 31 + Math.sin(index * 2.1D) * 10;
                    double py = 199 - phase * 103;
                    GachaScene.rect(canvas, px, py, index % 3 == 0 ? 2 : 1, 2,
                            PortalScene.alpha(accent, Math.sin(phase * Math.PI) * .42D * style.effects()));
                }
            }
        }
        ChampionsPortalStyle.panel(canvas, 410, 99, 518, 96, -267379929, accent);
        if (pass) {
            canvas.text(model.pass().season(), 428, 109, 17, theme.text(), false, 475);
            canvas.text("@level|" + model.pass().level(), 428, 139, 12, accent, false, 150);
            canvas.text(model.pass().remaining(), 610, 140, 10, theme.mutedText(), false, 294);
            GachaScene.rect(canvas, 428, 163, 475, 8, -16248801);
            // The bar width is 475 * progress, so 0.4 gives 190. The state value is animated; the
            // reduced path jumps straight to the model ratio.
            double progress = reduced ? model.pass().ratio() : state.passProgress;
            GachaScene.rect(canvas, 428, 163, 475 * progress, 8, theme.secondary());
            // A flash over the bar lasts 1.2 of levelAge and peaks halfway, at 0.6, where sin
            // reaches 1.
            if (!reduced && state.levelAge < 1.2D) {
                GachaScene.rect(canvas, 428, 162, 475 * progress, 10,
                        PortalScene.alpha(theme.text(), .25D * Math.sin(Math.PI * state.levelAge / 1.2D)
                                * model.motionStyle().effects()));
            }
            // Plain strings keep the XP numbers out of exponent notation in the text.
            canvas.text("@xp|" + model.pass().xp().toPlainString() + "|"
                            + model.pass().target().toPlainString(),
                    428, 179, 9, theme.mutedText(), false, 470);
        } else {
            canvas.text("ESCOLHA SEU DESTINO", 428, 113, 19, theme.text(), false, 475);
            canvas.text("Explore, construa e descubra novos mundos.",
                    428, 143, 11, theme.mutedText(), false, 475);
            canvas.text("Confira as regras antes de viajar.", 428, 166, 11, accent, false, 475);
        }

        List<PortalModel.Entry> entries = state.filtered();
        int perPage = model.pageSize();
        int width = pass ? 170 : 210;
        int step = pass ? 182 : 230;
        // With no entries only this message is drawn, because cards() then loops zero times. The
        // footer still reads page 1 of 1.
        if (entries.isEmpty()) {
            canvas.text(state.text(model.presentation().emptyText()), 480, 352, 17,
                    theme.mutedText(), true, 800);
        }
        // The current page is drawn first, then the outgoing page over it at opacity 1 - blend.
        // The outgoing list holds only that page's entries, so page 0 is passed, and reduced is
        // passed as true so the fading copy does not animate.
        cards(canvas, state, entries, state.page, reduced);
        double blend = state.pageBlend(reduced);
        if (blend < 1D && !state.outgoingPage().isEmpty()) {
            cards(new OpacityCanvas(canvas, 1D - blend), state, state.outgoingPage(), 0, true);
        }
        // This is a ceiling division with a minimum of one page. For example, 11 entries at 5 per
        // page gives (11 + 4) / 5 = 3.
        String pagination = "@page|" + (state.page + 1) + "|" + Math.max(1,
                (entries.size() + perPage - 1) / perPage);
        // The footer is at least 220 wide, or the localized text width plus 32 of padding if that
        // is larger.
        int footerWidth = Math.max(220, (int) Math.ceil(canvas.textWidth(canvas.localized(pagination),
                12D)) + 32);
        ChampionsPortalStyle.plate(canvas, 480 - footerWidth / 2, 455, footerWidth, 24,
                4, -318104532);
        canvas.text(pagination, 480, 462, 12, theme.text(), true, footerWidth - 24);
    }

    /**
     * Draws the entries that fall on the given page of the given list. Each card's intro is
     * delayed by 0.035 per column, so the cards enter left to right.
     */
    private static void cards(GachaScene.Canvas canvas, PortalState state,
                              List<PortalModel.Entry> entries, int page, boolean reduced) {
        PortalModel model = state.model();
        GachaTheme theme = model.theme();
        boolean pass = model.isPass();
        int accent = theme.accent();
        int perPage = model.pageSize();
        int width = pass ? 170 : 210;
        int step = pass ? 182 : 230;
        int start = page * perPage;
        for (int index = start; index < Math.min(entries.size(), (page + 1) * perPage); index++) {
            PortalModel.Entry entry = entries.get(index);
            int column = index % perPage;
            int x = 28 + column * step;
            int y = 264;
            double intro = reduced ? 1 : PresentationMotion.ease((state.openAge - column * .035D) / .28D);
            // The card reacts to whichever is stronger: its own highlight or the highlight of its
            // claim button.
            double hover = Math.max(state.highlight("entry:" + entry.id()),
                    state.highlight("claim:" + entry.id()));
            int color = theme.tiers().get(entry.tier()).color();
            if (pass) {
                boolean earned = entry.passReward().state().equals("claimed");
                // The rail segment to the next checkpoint is skipped in the last column. It turns
                // the secondary colour once this reward is claimed.
                if (column < perPage - 1) {
                    GachaScene.rect(canvas, x + width / 2D, 253, step, 2,
                            earned ? theme.secondary() : -2141490560);
                }
                String checkpoint = earned ? model.passStyle().claimedIcon()
                        : model.claimable(entry) ? model.passStyle().availableIcon()
                        : model.passStyle().lockedIcon();
                canvas.texture(checkpoint, x + width / 2D - 8, 247, 16, 16, 0xFFFFFFFF);
            }
            ChampionsPortalStyle.panel(canvas, x, y, width, 187, -267379929,
                    pass ? color : accent);
            // The underline grows from 25% to the full inner width, and its alpha rises from 0.35
            // to 0.85, as hover goes from 0 to 1.
            GachaScene.rect(canvas, x + 8, y + 185, (width - 16) * (.25D + .75D * hover), 1,
                    PortalScene.alpha(pass ? color : accent, .35D + hover * .5D));
            if (pass) {
                PassProgress.Reward reward = entry.passReward();
                boolean locked = reward.state().equals("locked");
                canvas.text("@level|" + reward.level(), x + 12, y + 12, 11,
                        theme.mutedText(), false, width - 24);
                canvas.text(reward.premium() ? "PREMIUM" : "LIVRE", x + width - 40, y + 12,
                        9, accent, true, 58);
                // The icon starts 10 lower and settles as the intro completes; hovering lifts it
                // by 2. Both are scaled by the pass and movement factors.
                double offset = (reduced ? 0 : (1 - intro) * 10 - hover * 2)
                        * model.passStyle().motion() * model.motionStyle().movement();
                String icon = entry.icon().isEmpty()
                        ? theme.tiers().get(entry.tier()).icon() : entry.icon();
                if (entry.showIcon()) {
                    double pedestal = 38 + hover * 12;
                    GachaScene.rect(canvas, x + width / 2D - pedestal / 2, y + 94, pedestal, 2,
                            PortalScene.alpha(color, locked ? .15D : .5D));
                    if (!reduced && model.claimable(entry) && model.passStyle().effects() > 0) {
                        // For claimable rewards, a light sweeps across the card as the staggered
                        // openAge goes from 0 to 0.7. It is drawn only while the sweep is strictly
                        // between 0 and 1.
                        double sweep = (state.openAge - column * .035D) / .7D;
                        if (sweep > 0 && sweep < 1) {
                            GachaScene.rect(canvas, x + 8 + (width - 20) * sweep, y + 35,
                                    2, 58,
                                    PortalScene.alpha(color, Math.sin(sweep * Math.PI) * .35D
                                            * model.passStyle().effects()));
                        }
                    }
                    // Icon sources are tried in order: remote URL, with the resolved icon as its
                    // fallback id, then item, then texture. Locked rewards are dimmed to 45%
                    // alpha.
                    if (!entry.iconUrl().isEmpty()) {
                        canvas.remoteIcon(entry.iconUrl(), icon, x + width / 2D - 25,
                                y + 40 + offset, 50, PortalScene.alpha(0xFFFFFF, locked ? .45D : 1D));
                    } else if (!entry.item().isEmpty()) {
                        canvas.item(entry.item(), x + width / 2D - 25, y + 40 + offset, 50);
                    } else {
                        canvas.texture(icon, x + width / 2D - 25, y + 40 + offset, 50, 50,
                                PortalScene.alpha(0xFFFFFF, locked ? .45D : 1D));
                    }
                }
                // The title wraps to the card width and is cut to two lines so it does not run
                // into the subtitle at y + 140.
                List<String> lines = canvas.lines(entry.title(), 11D, width - 24);
                for (int line = 0; line < Math.min(2, lines.size()); line++) {
                    canvas.text(lines.get(line), x + 12, y + 105 + line * 14, 11,
                            theme.text(), false, width - 24);
                }
                canvas.text(entry.subtitle(), x + 12, y + 140, 9,
                        theme.mutedText(), false, width - 24);
            } else {
                // Orbit arcs need both a visible icon and style effects. Each column is offset by
                // 19 degrees so neighbouring cards do not rotate in sync.
                if (entry.showIcon() && model.rtpStyle().effects() > 0) {
                    arcs(canvas, model.rtpStyle().orbit(), x + width / 2D, y + 52, 104,
                            !reduced && model.motionStyle().ambient()
                                    ? (state.time * 4 + column * 19) * model.rtpStyle().motion()
                                    * model.motionStyle().movement()
                                    : 0D,
                            (.30D + hover * .22D) * model.rtpStyle().effects()
                                    * model.motionStyle().effects());
                }
                double offset = (1 - intro) * 12;
                if (entry.showIcon()) {
                    if (!entry.iconUrl().isEmpty()) {
                        canvas.remoteIcon(entry.iconUrl(), entry.icon(),
                                x + width / 2D - 40, y + 10 + offset, 80, 0xFFFFFFFF);
                    } else if (!entry.item().isEmpty()) {
                        canvas.item(entry.item(), x + width / 2D - 32, y + 16 + offset, 64);
                    } else {
                        canvas.texture(entry.icon(), x + width / 2D - 34, y + 5 + offset,
                                68, 91, 0xFFFFFFFF);
                    }
                }
                // The badge gives way to the cooldown text when either the model or the entry has
                // a cooldown. The text switches to the fixed warning colour while time remains.
                canvas.text(model.cooldownSeconds() > 0 || entry.cooldownSeconds() > 0
                                ? state.cooldownLabel(entry) : entry.badge(),
                        x + width / 2D, y + 99, 9,
                        state.cooldownRemaining(entry) > 0 ? -17545 : theme.secondary(),
                        true, width - 20);
                canvas.text(entry.title(), x + 12, y + 120, 13, theme.text(), false, width - 24);
                canvas.text(entry.subtitle(), x + 12, y + 144, 9,
                        theme.mutedText(), false, width - 24);
                canvas.text("VER DESTINO", x + 12, y + 170, 9, accent, false, width - 24);
            }
        }
    }

    /**
     * Moves the origin to (x, y) and rotates by degrees, so the texture drawn at -size/2 is
     * centred and spins in place. The finally block pops the transform even if drawing throws,
     * keeping pushes and pops balanced.
     */
    static void arcs(GachaScene.Canvas canvas, String textureId, double x, double y,
                     double size, double degrees, double opacity) {
        canvas.pushTransform(x, y, degrees, 1);
        try {
            canvas.texture(textureId, -size / 2, -size / 2, size, size,
                    PortalScene.alpha(0xFFFFFF, opacity));
        } finally {
            canvas.popTransform();
        }
    }

    /**
     * Plays a burst for each visible reward claimed less than its duration ago. In detail view
     * (entry() not null), only the selected entry plays, at the fixed point 620, 181.
     */
    static void claim(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
        if (!state.model().isPass()) {
            return;
        }
        PortalModel model = state.model();
        List<PortalModel.Entry> entries = state.filtered();
        int start = state.page * model.pageSize();
        for (int index = start; index < Math.min(entries.size(), start + model.pageSize());
             index++) {
            PortalModel.Entry entry = entries.get(index);
            // Dividing by durationScale means a larger scale slows the whole burst.
            double age = state.claimTime(entry.id()) /
                    model.motionStyle().durationScale();
            // animationLevel must be 0 to 2, giving 0.65, 1 or 1.4; any other value makes this
            // lookup throw.
            double duration = new double[]{.65D, 1D, 1.4D}[entry.animationLevel()];
            if (age >= duration) {
                continue;
            }
            // The envelope rises over the first 0.12 and falls from 45% of the duration to the
            // end. At level 1 (duration 1), the fade runs from 0.45 to 1.0.
            double env = PresentationMotion.ease(age / .12D)
                    * (1 - PortalScene.ease((age - duration * .45D) / (duration * .55D)));
            // 28 + column * 182 is the card's left edge, and + 85 is its centre, since pass cards
            // are 170 wide.
            double x = state.entry() == null
                    ? 28 + (index % model.pageSize()) * 182 + 85 : 620;
            double y = state.entry() == null ? 330 : 181;
            if (state.entry() != null && !state.selected.equals(entry.id())) {
                continue;
            }
            int color = model.theme().tiers().get(entry.tier()).color();
            double effects = model.passStyle().effects() * model.motionStyle().effects();
            double expansion = reduced ? 0
                    : PresentationMotion.ease(age / duration)
                    * model.motionStyle().movement();
            if (!reduced) {
                // particles spread around the icon by the golden angle
                for (int particle = 0; particle < 6 + entry.animationLevel() * 6; particle++) {
                    double angle = particle * 2.399963D;
                    // Particles travel from a radius of 20 out to 42 + 9 * level as the expansion
                    // completes.
                    double dist = 20 + expansion * (22 + entry.animationLevel() * 9);
                    GachaScene.rect(canvas, x + Math.cos(angle) * dist,
                            y + Math.sin(angle) * dist, 2, 2,
                            PortalScene.alpha(color, env * .8D * effects));
                }
            }
            // The icon swells by up to 14% at the peak of the envelope.
            double size = 50 * (1 + (reduced ? 0 : .14D * env));
            String icon = entry.icon().isEmpty()
                    ? model.theme().tiers().get(entry.tier()).icon() : entry.icon();
            if (entry.showIcon()) {
                if (!entry.iconUrl().isEmpty()) {
                    canvas.remoteIcon(entry.iconUrl(), icon, x - size / 2, y - size / 2,
                            size, PortalScene.alpha(0xFFFFFF, env));
                } else if (!entry.item().isEmpty()) {
                    canvas.item(entry.item(), x - size / 2, y - size / 2, size);
                } else {
                    canvas.texture(icon, x - size / 2, y - size / 2, size, size,
                            PortalScene.alpha(0xFFFFFF, env));
                }
            }
            GachaScene.rect(canvas, x - 55, y + 52, 110, 2, PortalScene.alpha(color, env * .8D));
        }
    }

    /**
     * Plays a 2.4-long activation overlay driven by unlockAge. It fades in by 0.18 and crossfades
     * the lock into the emblem until 0.70. The burst starts at 0.70 and the label at 0.75, and
     * everything fades out from 1.95 to 2.4.
     */
    static void unlock(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
        if (!state.model().isPass() || state.unlockAge >= 2.4D) {
            return;
        }
        PortalModel model = state.model();
        double age = state.unlockAge;
        double enter = PresentationMotion.ease(age / .18D);
        double exit = 1 - PortalScene.ease((age - 1.95D) / .45D);
        double env = enter * exit;
        int accent = model.theme().accent();
        double power = model.motionStyle().effects() * model.passStyle().effects();
        GachaScene.rect(canvas, 0, 81, 960, 439, PortalScene.alpha(332062, env * .72D));
        double move = reduced ? 0 : model.motionStyle().movement();
        double settle = PresentationMotion.ease((age - .18D) / .52D);
        // The emblem grows from 74 to 92 as the crossfade settles. When reduced, movement is 0, so
        // it stays at 74.
        double size = 74 + 18 * settle * move;
        canvas.texture(model.passStyle().lockedIcon(), 480 - size / 2, 201 - size / 2,
                size, size, PortalScene.alpha(0xFFFFFF, env * (1 - settle)));
        canvas.texture(model.passStyle().emblem(), 480 - size / 2, 201 - size / 2,
                size, size, PortalScene.alpha(0xFFFFFF, env * settle));
        // The release envelope rises from 0.70 to 0.88 and fades out over 1.15 to 1.85. It drives
        // both the arcs and the 24 particles.
        double release = PresentationMotion.ease((age - .70D) / .18D)
                * (1 - PortalScene.ease((age - 1.15D) / .70D));
        if (!reduced && power > 0) {
            arcs(canvas, model.passStyle().arcs(), 480, 201,
                    130 + 110 * PresentationMotion.ease((age - .70D) / 1D),
                    0D, release * .7D * power);
            for (int index = 0; index < 24; index++) {
                double angle = index * 2.399963D;
                double distance = 35 + 90 * PresentationMotion.ease((age - .70D) / 1.2D);
                GachaScene.rect(canvas, 480 + Math.cos(angle) * distance,
                        201 + Math.sin(angle) * distance, 2, 2,
                        PortalScene.alpha(accent, release * .7D * power));
            }
        }
        // The label also uses the exit factor, so it fades out with the rest of the overlay.
        double label = PresentationMotion.ease((age - .75D) / .30D) * exit;
        GachaScene.rect(canvas, 200, 277, 560, 61, PortalScene.alpha(663857, label * .93D));
        canvas.text("PASSE ATIVADO", 480, 282, 24, PortalScene.alpha(accent, label), true, 800);
        canvas.text(model.pass().season(), 480, 321, 13,
                PortalScene.alpha(model.theme().text(), label), true, 800);
        // Underneath the label, a rail extends to 580 wide between 0.70 and 1.25.
        double rail = PresentationMotion.ease((age - .70D) / .55D);
        GachaScene.rect(canvas, 190, 355, 580 * rail, 2, PortalScene.alpha(accent, label));
    }
}
