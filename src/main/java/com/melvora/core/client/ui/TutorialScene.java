/*
 * Lays out and draws the full tutorial screen and the compact HUD tracker on a Canvas in a fixed
 * 960×540 coordinate space. controls builds the clickable rectangles from TutorialViewState, and
 * draw renders the buttons from that same list, so hit areas and visuals share one set of
 * positions. content wraps the step description and objective rows once and caches the result in
 * state.content. draw derives the scroll limits from that cache and has drawBody paint it clipped
 * to BODY. tracker draws the small always-visible progress panel.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TutorialScene {
    static final int ACCENT = 0xFF88D5BC;
    static final int GOLD = 0xFFEBC568;
    static final String ICONS = "dragonminez:textures/item/champions/";
    /**
     * Scrollable viewport for the description and objectives; its height sets how far the content
     * can scroll.
     */
    static final UiRect BODY = new UiRect(304, 200, 600, 202);

    private TutorialScene() {}

    record Hit(String key, String label, int x, int y, int w, int h, boolean enabled) {
        boolean contains(double px, double py) {
            // Half-open test: the right and bottom edges fall outside, so adjacent hits never both
            // match.
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * y is measured from the top of the content, before scrolling.
     */
    record Row(List<String> lines, boolean done, int y, int height) {}

    record Content(List<String> description, List<Row> rows, int heading, int height) {}

    static Content content(GachaScene.Canvas canvas, TutorialViewModel.Step step) {
        List<String> description = canvas.lines(step.description(), 13, 574);
        // Objectives heading sits below the description at 18 px per line plus 20; three lines put
        // it at 74 and the first row at 101.
        int heading = description.size() * 18 + 20;
        int y = heading + 27;
        List<Row> rows = new ArrayList<>();
        for (TutorialViewModel.Objective goal : step.objectives()) {
            List<String> lines = canvas.lines(goal.label(), 13, 496);
            // Rows are at least 40 px tall and are spaced 6 px apart; two wrapped lines give 52.
            // The final y, trailing gap included, becomes the content height.
            int height = Math.max(40, lines.size() * 18 + 16);
            rows.add(new Row(lines, goal.done(), y, height));
            y += height + 6;
        }
        return new Content(description, List.copyOf(rows), heading, y);
    }

    static List<Hit> controls(TutorialViewState state) {
        List<Hit> hits = new ArrayList<>();
        hits.add(new Hit("close", state.text("Fechar"), 914, 22, 28, 26, true));
        // Only the current page of ten steps gets hits, placed by i % 10 so each page starts at
        // the top.
        for (int i = state.page * 10; i < Math.min(state.model.steps().size(), state.page * 10 + 10); i++) {
            TutorialViewModel.Step step = state.model.steps().get(i);
            hits.add(new Hit("step:" + step.id(), step.title(), 34, 148 + i % 10 * 30, 230, 28, true));
        }
        if (state.model.steps().size() > 10) {
            hits.add(new Hit("previous", state.text("Etapas anteriores"), 34, 456, 28, 24, state.page > 0));
            // Next stays enabled until the last page; 25 steps give the last page index (25-1)/10
            // = 2.
            hits.add(new Hit("next", state.text("Próximas etapas"), 236, 456, 28, 24, state.page < (state.model.steps().size() - 1) / 10));
        }
        TutorialViewModel.Step step = state.selected();
        if (step != null && step.active()) {
            // A lone action keeps the whole row. Two sit side by side, and more than two
            // wrap into further rows of two.
            List<TutorialViewModel.Action> actions = step.actions();
            for (int i = 0; i < actions.size(); i++) {
                TutorialViewModel.Action guide = actions.get(i);
                // One action spans 600 px; otherwise each is 294 px wide, in columns at 304 and
                // 610. With three actions the third lands at (304, 446).
                int width = actions.size() == 1 ? 600 : 294;
                int y = actions.size() > 2 ? 412 + (i / 2) * 34 : 446;
                hits.add(new Hit("guide:" + guide.id(), guide.label(), 304 + (i % 2) * 306, y, width, 28, state.pending <= 0));
            }
        }
        if (step != null && !step.active()) hits.add(new Hit("current", state.model.finished() ? state.text("Ver conclusão") : state.text("Voltar à etapa atual"), 514, 500, 210, 28, true));
        hits.add(new Hit("play", state.model.finished() ? state.text("Continuar aventura") : state.text("Voltar ao jogo"), 742, 500, 194, 28, true));
        // The skip label has three states: resume when skipped, confirm while nanoTime is before
        // skipArmUntil, and plain skip otherwise.
        if (!state.model.finished()) hits.add(new Hit("skip", state.skipped ? state.text("Retomar tutorial") : System.nanoTime() < state.skipArmUntil ? state.text("Confirmar: pular") : state.text("Pular tutorial"), 24, 500, 200, 28, state.pending <= 0));
        // Scroll buttons appear only when more than one unit can be scrolled.
        if (state.maxScroll > 1) {
            hits.add(new Hit("scroll-up", state.text("Subir objetivos"), 911, 200, 18, 22, state.targetScroll > 0));
            hits.add(new Hit("scroll-down", state.text("Ver mais objetivos"), 911, 380, 18, 22, state.targetScroll < state.maxScroll));
        }
        return hits;
    }

    static void draw(GachaScene.Canvas canvas, TutorialViewState state, String focus, boolean reduced) {
        ChampionsPortalStyle.plate(canvas, -3, 4, 966, 540, 16, 0x40000000);
        ChampionsPortalStyle.plate(canvas, 0, 0, 960, 540, 14, 0xFA0A111C);
        // The regex strips a case-insensitive leading tag and its separator from the title.
        ChampionsPortalStyle.chrome(canvas, state.model.title().replaceFirst("(?i)^CHAMPIONS\\s*[·/]\\s*", ""), state.text("Avance jogando. Seu progresso é salvo automaticamente."), ACCENT, state.age, reduced, 78);
        ChampionsPortalStyle.panel(canvas, 24, 94, 250, 390, 0xF2101B27, ACCENT);
        canvas.text(state.text("SUA JORNADA"), 38, 108, 11, ACCENT, false, 148);
        canvas.text(state.model.completed() + " / " + state.model.steps().size(), 232, 108, 11, 0xFFE4EDF3, true, 62);
        GachaScene.rect(canvas, 38, 130, 220, 3, 0xFF20333F);
        // Progress bar fill is proportional to completed steps; 3 of 12 fills 55 of 220 px.
        GachaScene.rect(canvas, 38, 130, 220.0D * state.model.completed() / state.model.steps().size(), 3, ACCENT);
        for (int i = state.page * 10; i < Math.min(state.model.steps().size(), state.page * 10 + 10); i++) {
            TutorialViewModel.Step step = state.model.steps().get(i);
            int y = 148 + i % 10 * 30;
            String key = "step:" + step.id();
            ChampionsPortalStyle.button(canvas, 34, y, 230, 28, state.hover(key), state.selected.equals(step.id()), true, ACCENT);
            if (step.completed()) canvas.icon(ICONS + "confirmed_icon.png", 41, y + 7, 13);
            else canvas.text(String.format(Locale.ROOT, "%02d", i + 1), 48, y + 8, 10, step.active() ? ACCENT : 0xFF8C9DAC, true, 22);
            // Locked steps have their icon drawn at reduced alpha.
            canvas.texture(step.icon(), 62, y + 5, 18, 18, step.status().equals("locked") ? 0x90FFFFFF : 0xFFFFFFFF);
            canvas.text(step.title(), 89, y + 8, 12, !step.active() && !step.completed() ? 0xFF8C9DAC : 0xFFE4EDF3, false, 160);
            if (step.active()) GachaScene.rect(canvas, 259, y + 11, 2, 6, ACCENT);
        }
        ChampionsPortalStyle.panel(canvas, 286, 94, 650, 390, 0xF2101B27, ACCENT);
        TutorialViewModel.Step step = state.selected();
        if (step == null) complete(canvas, state);
        else {
            int number = state.model.steps().indexOf(step) + 1;
            ChampionsPortalStyle.panel(canvas, 304, 112, 70, 70, 0xFF182D39, ACCENT);
            canvas.icon(step.icon(), 314, 122, 50);
            canvas.text(state.text("@tutorial_stage|" + number) + " · " + state.text(step.active() ? "AGORA" : step.completed() ? "CONCLUÍDA" : "MAIS ADIANTE"), 390, 114, 11, step.active() ? GOLD : ACCENT, false, 352);
            canvas.text(step.done() + "/" + step.objectives().size() + " " + state.text("objetivos"), 843, 114, 10, 0xFF8C9DAC, true, 136);
            int titleSize = 22;
            List<String> titles = canvas.lines(step.title(), titleSize, 512);
            // Shrinks the title from 22 down to 15 until it wraps into at most two lines; any
            // lines past two are still dropped below.
            while (titles.size() > 2 && titleSize > 15) {
                titleSize--;
                titles = canvas.lines(step.title(), titleSize, 512);
            }
            for (int i = 0; i < Math.min(2, titles.size()); i++) {
                canvas.text(titles.get(i), 390, 139 + i * 25, titleSize, 0xFFE4EDF3, false, 512);
            }
            GachaScene.rect(canvas, 304, 190, 600, 1, 0x294A6879);
            // Content is laid out once and reused for as long as state.content stays set.
            if (state.content == null) state.content = content(canvas, step);
            // Scroll range is the content height beyond 202 px, so 260 gives 58. Both the target
            // and the current scroll are clamped to it.
            state.maxScroll = Math.max(0, state.content.height() - BODY.height());
            state.targetScroll = Math.min(state.targetScroll, state.maxScroll);
            state.scroll = Math.min(state.scroll, state.maxScroll);
            canvas.pushClip(BODY.x(), BODY.y(), BODY.width(), BODY.height());
            // Body opacity eases from 0.65 to 1 over the first 0.18 of the transition, so 0.09
            // gives 0.825; reduced motion keeps it at 1.
            try { drawBody(new OpacityCanvas(canvas, reduced ? 1.0D : 0.65D + 0.35D * Math.min(1.0D, state.transition / 0.18D)), state, step); }
            finally { canvas.popClip(); }
            if (state.maxScroll > 0) {
                GachaScene.rect(canvas, 918, 230, 2, 140, 0xFF20333F);
                // The handle is proportional to the visible share, with a minimum of 20 px;
                // content 404 px tall gives about 70 px. It travels over the remaining 140 -
                // handle px.
                double handle = Math.max(20, 140.0D * BODY.height() / state.content.height());
                GachaScene.rect(canvas, 918, 230 + (140 - handle) * state.scroll / state.maxScroll, 2, handle, ACCENT);
            }
            if (!step.active()) {
                canvas.text(step.completed() ? state.text("Você já concluiu esta etapa.") : state.text("Conclua a etapa atual para chegar aqui."), 304, 432, 13, step.completed() ? ACCENT : 0xFF8C9DAC, false, 600);
                canvas.text(state.text("Os objetivos são registrados enquanto você joga."), 304, 454, 11, 0xFF8C9DAC, false, 600);
            } else if (step.actions().isEmpty()) canvas.text(state.text("Complete os objetivos no jogo para avançar."), 304, 448, 12, 0xFF8C9DAC, false, 600);
            else if (step.actions().size() <= 2) canvas.text(state.text("PRÓXIMO PASSO"), 304, 422, 10, ACCENT, false, 580);
        }
        for (Hit hit : controls(state)) {
            // Step rows were already drawn as the list above.
            if (hit.key().startsWith("step:")) continue;
            // The first action of the selected step is highlighted as the primary button.
            String mode = hit.key(); boolean primary = mode.startsWith("guide:") && step != null && mode.equals("guide:" + step.actions().get(0).id());
            if (mode.equals("close")) ChampionsPortalStyle.close(canvas, state.hover("close"), focus.equals("close"), ACCENT);
            else {
                ChampionsPortalStyle.button(canvas, hit.x(), hit.y(), hit.w(), hit.h(), state.hover(hit.key()), primary || focus.equals(hit.key()), hit.enabled(), ACCENT);
                // Scroll buttons get hand-drawn chevrons instead of text glyphs.
                if (mode.startsWith("scroll-")) {
                    double x = hit.x() + hit.w() / 2.0D, y = hit.y() + hit.h() / 2.0D;
                    int direction = mode.equals("scroll-up") ? -1 : 1;
                    int color = hit.enabled() ? ACCENT : 0xFF8C9DAC;
                    GachaScene.line(canvas, x - 4, y - direction * 2, x, y + direction * 2, 1.0D, color);
                    GachaScene.line(canvas, x, y + direction * 2, x + 4, y - direction * 2, 1.0D, color);
                } else { String label = switch (mode) {case "previous" -> "‹"; case "next" -> "›"; case "scroll-up" -> "↑"; case "scroll-down" -> "↓"; default -> hit.label();}; canvas.text(label, hit.x() + hit.w() / 2.0, hit.y() + 8, hit.w() < 30 ? 11 : 12, hit.enabled() ? 0xFFE4EDF3 : 0xFF8C9DAC, true, hit.w() - 12); }
            }
        }
        // Page count rounds up, so 25 steps show three pages.
        if (state.model.steps().size() > 10) canvas.text((state.page + 1) + " / " + ((state.model.steps().size() + 9) / 10), 150, 464, 10, 0xFF8C9DAC, true, 120);
        // Once finished, the skip button is absent, so the footer moves left and gets more width.
        canvas.text(state.text("ESC · fechar     /tutorial · abrir novamente"), state.model.finished() ? 28 : 236, 510, 10, 0xFF8C9DAC, false, state.model.finished() ? 460 : 270);
    }

    private static void drawBody(GachaScene.Canvas canvas, TutorialViewState state, TutorialViewModel.Step step) {
        Content content = state.content;
        // Content starts at the viewport top, shifted up by the current scroll.
        double y = BODY.y() - state.scroll;
        for (int i = 0; i < content.description().size(); i++) {
            canvas.text(content.description().get(i), 304, y + i * 18, 13, 0xFFBACBD5, false, 574);
        }
        canvas.text(state.text("OBJETIVOS") + "  ·  " + step.done() + " / " + step.objectives().size(), 304, y + content.heading(), 11, ACCENT, false, 574);
        for (Row row : content.rows()) {
            int top = (int) Math.round(y + row.y());
            // Rows lying fully outside the viewport are skipped before drawing.
            if (top + row.height() < BODY.y() || top > BODY.bottom()) continue;
            ChampionsPortalStyle.panel(canvas, 304, top, 594, row.height(), row.done() ? 0xD315302F : 0xC0172734, row.done() ? ACCENT : 0xFF94CFE2);
            objectiveMarker(canvas, 322, top + 19, row.done(), step.active());
            for (int i = 0; i < row.lines().size(); i++) {
                canvas.text(row.lines().get(i), 340, top + 10 + i * 18, 13, row.done() ? ACCENT : 0xFFE4EDF3, false, 496);
            }
            if (row.done()) canvas.text("OK", 872, top + 14, 10, ACCENT, true, 28);
        }
    }

    static void objectiveMarker(GachaScene.Canvas canvas, double x, double y, boolean done, boolean active) {
        int color = done ? ACCENT : active ? 0xFF94CFE2 : 0xFF66818D;
        if (done) {
            // Done objectives get a two-stroke check mark in place of the ring.
            GachaScene.line(canvas, x - 5, y, x - 1, y + 4, 2, color);
            GachaScene.line(canvas, x - 1, y + 4, x + 6, y - 4, 2, color);
        } else {
            // A ring of twelve short segments, each drawn as a pair of triangles, with a dot in the middle.
            for (int i = 0; i < 12; i++) {
                // Each segment covers 0.78 of a 30° slice between radii 3.7 and 5, which leaves
                // small gaps between segments.
                double a = i * Math.PI / 6.0D;
                double b = (i + 0.78D) * Math.PI / 6.0D;
                double ax = x + Math.cos(a) * 5.0D;
                double ay = y + Math.sin(a) * 5.0D;
                double bx = x + Math.cos(b) * 5.0D;
                double by = y + Math.sin(b) * 5.0D;
                double ix = x + Math.cos(a) * 3.7D;
                double iy = y + Math.sin(a) * 3.7D;
                double jx = x + Math.cos(b) * 3.7D;
                double jy = y + Math.sin(b) * 3.7D;
                canvas.triangle(ax, ay, color, bx, by, color, ix, iy, color);
                canvas.triangle(bx, by, color, jx, jy, color, ix, iy, color);
            }
            GachaScene.rect(canvas, x - 1, y - 1, 2, 2, color);
        }
    }

    private static void complete(GachaScene.Canvas canvas, TutorialViewState state) {
        ChampionsPortalStyle.panel(canvas, 556, 128, 100, 90, 0xFF182D39, ACCENT);
        canvas.icon(ICONS + "completed_icon.png", 576, 143, 60);
        canvas.text(state.text("JORNADA CONCLUÍDA"), 610, 244, 24, 0xFFE4EDF3, true, 596);
        List<String> lines = canvas.lines(state.model.finishText(), 14, 548);
        for (int i = 0; i < lines.size(); i++) canvas.text(lines.get(i), 610, 288 + i * 20, 14, 0xFFBACBD5, true, 548);
        canvas.text(state.text("O próximo capítulo é seu."), 610, 422, 14, ACCENT, true, 548);
    }

    /** Compact HUD tracker; the default language is pt_br. */
    static void tracker(GachaScene.Canvas canvas, TutorialViewModel.Tracker tracker, double glow) {
        tracker(canvas, tracker, glow, "pt_br");
    }

    static void tracker(GachaScene.Canvas canvas, TutorialViewModel.Tracker tracker, double glow, String language) {
        ChampionsPortalStyle.panel(canvas, 0, 0, 208, 56, 0xD8101B27, ACCENT);
        canvas.icon(tracker.icon(), 8, 6, 12);
        canvas.text(tracker.title(), 26, 7, 9, 0xFFE4EDF3, false, 140);
        // Shows the 1-based number of the step in progress, so 2 completed of 5 reads "3/5".
        canvas.text((tracker.completed() + 1) + "/" + tracker.total(), 188, 8, 7, 0xFF8C9DAC, true, 30);
        List<String> lines = canvas.lines(tracker.objective(), 8, 192);
        // Line one is drawn as wrapped; all remaining lines are joined into the second row, which
        // is clipped at 192 px.
        for (int i = 0; i < Math.min(2, lines.size()); i++) canvas.text(i == 1 ? String.join(" ", lines.subList(1, lines.size())) : lines.get(i), 8, 23 + i * 10, 8, 0xFFBACBD5, false, 192);
        canvas.text("/tutorial", 8, 45, 7, 0xFF8C9DAC, false, 100);
        canvas.text(tracker.done() + "/" + tracker.goals(), 190, 45, 7, ACCENT, true, 28);
        // Overall progress counts completed steps plus the fraction of the current step's goals; 2
        // steps done and 1 of 4 goals out of 5 gives 0.45, or 86.4 px.
        double ratio = (tracker.completed() + (double) tracker.done() / tracker.goals()) / tracker.total();
        GachaScene.rect(canvas, 8, 54, 192, 1, 0xFF20333F); GachaScene.rect(canvas, 8, 54, 192 * ratio, 1, ACCENT);
        // A short strip along the top edge, tinted with glow as its alpha.
        if (glow > 0.0D) GachaScene.rect(canvas, 6, 0, 32, 1, UiTheme.withAlpha(ACCENT, (float) glow));
    }
}
