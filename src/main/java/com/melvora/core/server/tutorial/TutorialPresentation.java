/*
 * Turns a definition and one player's progress into JSON strings: model builds the full portal
 * page listing every step with its completion state, and hud builds a small tracker for the
 * current step. Both only read progress, through current, completed and done. objetivoAtual and
 * acao pick the objective and action the HUD shows, and porObjetivo decides whether actions are
 * chosen per objective or per step.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.api.portal.PortalDemos;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Builds portal pages and the compact HUD reminder from a definition and progress. */
public final class TutorialPresentation {
    private TutorialPresentation() {}
    /** Returns complete player progress, including completed and future guidance. */
    public static String model(TutorialDefinition d, TutorialProgress p) {
        // current is null once progress is finished. The subtitle then shows finishText, and
        // otherwise a count such as "Sua jornada · 2 / 5 etapas".
        TutorialDefinition.Step current = p.current(d);
        var m = PortalDemos.o(
                "kind", "main", "revision", revision(d, p), "title", d.title(),
                "subtitle", current == null ? d.finishText()
                        : "Sua jornada · " + p.completedCount(d) + " / "
                                + d.steps().size() + " etapas",
                "message", "O progresso é automático. "
                        + "Feche esta tela para jogar; /tutorial abre os detalhes.",
                "artwork", "championscore:textures/gui/portals/world_hub.png");
        JsonArray categories = new JsonArray();
        JsonArray entries = new JsonArray();
        categories.add(PortalDemos.o("id", "journey", "title", "Sua jornada"));
        m.add("categories", categories);
        m.addProperty("initialCategory", "journey");
        // initialEntry is set only while a step is active.
        if (current != null) m.addProperty("initialEntry", current.id());
        for (int i = 0; i < d.steps().size(); i++) {
            TutorialDefinition.Step s = d.steps().get(i);
            boolean active = s == current;
            // A finished progress can still lack some step ids, for example steps added to the
            // definition after reconcile stopped running. Those steps are hidden, unless no step
            // counts as completed, in which case every step is listed.
            if (p.finished() && !p.completed(s.id()) && p.completedCount(d) > 0) continue;
            // Step titles are numbered from 1 with zero padding, so index 0 "Move" becomes "01 ·
            // Move"; tier 3 marks the active step.
            var e = PortalDemos.o("id", s.id(),
                    "title", String.format("%02d · %s", i + 1, s.title()), "category", "journey",
                    "tier", active ? 3 : 0,
                    "subtitle", p.completed(s.id()) ? "Concluída"
                            : active ? "AGORA · seu próximo passo" : "Mais adiante",
                    "description", s.description(),
                    "badge", p.completed(s.id()) ? "OK" : active ? "EM ANDAMENTO" : "",
                    "icon", s.icon());
            JsonArray facts = new JsonArray();
            for (TutorialDefinition.Objective objective : s.objectives()) {
                // Each objective line, optional ones included, gets an "[OK] " or bullet prefix
                // from its recorded state.
                facts.add((p.done(s.id(), objective.id()) ? "[OK] " : "• ") + objective.label());
            }
            e.add("facts", facts);
            // Only the active step's entry carries its actions; every other entry gets an empty
            // array.
            e.add("actions", actions(s, active));
            entries.add(e);
        }
        m.add("entries", entries);
        // The root actions are the current step's actions plus a fixed tutorial_current entry,
        // which the navigation back action also points to.
        JsonArray rootActions = current == null ? new JsonArray() : actions(current, true);
        rootActions.add(PortalDemos.o("id", "tutorial_current",
                "label", "Voltar à etapa atual", "confirmation", "", "enabled", true));
        m.add("actions", rootActions);
        m.add("navigation", PortalDemos.o("showBack", true, "backAction", "tutorial_current",
                "backLabel", "Voltar ao tutorial"));
        return m.toString();
    }
    private static JsonArray actions(TutorialDefinition.Step step, boolean active) {
        JsonArray actions = new JsonArray();
        if (active) for (TutorialDefinition.Action a : step.actions()) {
            actions.add(PortalDemos.o("id", a.id(), "label", a.label(),
                    "confirmation", "", "enabled", true));
        }
        return actions;
    }
    private static String revision(TutorialDefinition d, TutorialProgress p) {
        // A name-based UUID of the definition's toString plus the progress JSON, so equal inputs
        // give equal revisions and a change to either changes it.
        return UUID.nameUUIDFromBytes((d.toString() + p.json())
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Returns the first undone required objective in definition order, otherwise the first undone
     * optional one, and otherwise null. For example, with [a required and done, b optional, c
     * required] it returns c.
     */
    public static TutorialDefinition.Objective objetivoAtual(TutorialDefinition.Step step,
            TutorialProgress p) {
        if (step == null) return null;
        return step.objectives().stream().filter(x -> !x.optional()
                        && !p.done(step.id(), x.id())).findFirst()
                .or(() -> step.objectives().stream().filter(x -> x.optional()
                        && !p.done(step.id(), x.id())).findFirst())
                .orElse(null);
    }

    /**
     * True when any objective links an action; the HUD then uses only the current objective's
     * action.
     */
    static boolean porObjetivo(TutorialDefinition.Step step) {
        return step.objectives().stream().anyMatch(o -> !o.action().isEmpty());
    }

    /**
     * Returns null for a missing step or goal, for a goal with no action link, or when no action
     * id matches.
     */
    public static TutorialDefinition.Action acao(TutorialDefinition.Step step,
            TutorialDefinition.Objective goal) {
        return step == null || goal == null || goal.action().isEmpty() ? null
                : step.actions().stream().filter(a -> a.id().equals(goal.action()))
                .findFirst().orElse(null);
    }

    /** Compact current-task tracker for the HUD; null when no step is active or the tutorial was skipped. */
    public static String hud(TutorialDefinition d, TutorialProgress p) {
        TutorialDefinition.Step step = p.current(d);
        // A skipped tutorial shows no HUD even while a step is still active.
        if (step == null || p.skipped()) return null;
        // goal is null when every objective is done but the step has not yet been marked
        // completed, so a placeholder text is shown.
        TutorialDefinition.Objective goal = objetivoAtual(step, p);
        String task = goal == null ? "Atualizando progresso..." : goal.label();
        long required = step.objectives().stream().filter(x -> !x.optional()).count();
        long done = step.objectives().stream()
                .filter(x -> !x.optional() && p.done(step.id(), x.id())).count();
        // goals is at least 1, so a step with only optional objectives shows 0/1 instead of 0/0,
        // and done is clamped to goals.
        int goals = (int) Math.max(1, required);
        done = Math.min(done, goals);
        boolean porObjetivo = porObjetivo(step);
        TutorialDefinition.Action act = acao(step, goal);
        // In per-objective mode the client action comes from the current objective's linked
        // action; otherwise it is the first non-empty clientAction among the step's actions.
        String clientAction = porObjetivo
                ? (act == null ? "" : act.clientAction())
                : step.actions().stream().map(TutorialDefinition.Action::clientAction)
                        .filter(x -> !x.isEmpty()).findFirst().orElse("");
        // Only command actions supply a label, so a linked client-only action yields an empty
        // label.
        String actionLabel = porObjetivo
                ? act != null && !act.command().isEmpty() ? act.label() : ""
                : step.actions().stream().filter(a -> !a.command().isEmpty())
                        .map(TutorialDefinition.Action::label).findFirst().orElse("");
        // The tracker uses a fixed top-right placement, and the definition's translations are
        // serialized with Gson into the model.
        return PortalDemos.o("version", 2,
                "placement", PortalDemos.o("anchor", "TOP_RIGHT", "offsetX", 0,
                        "offsetY", 44, "width", 208, "height", 56, "scale", 0.9,
                        "stackGroup", "tutorial", "collision", "MOVE", "priority", 20),
                "root", PortalDemos.o("type", "tutorial_tracker", "id", "journey",
                "model", PortalDemos.o("title", step.title(), "icon", step.icon(),
                        "clientAction", clientAction,
                        "objective", task,
                        "completed", p.completedCount(d), "total", d.steps().size(),
                        "done", done, "goals", goals,
                        "key", goal == null ? "" : goal.key(),
                        "focus", goal == null ? "" : goal.focus(),
                        "optional", goal != null && goal.optional(),
                        "stepId", step.id(), "stepIndex", d.steps().indexOf(step),
                        "action", actionLabel, "translations", new Gson().toJsonTree(d.media().translations()))))
                .toString();
    }
}
