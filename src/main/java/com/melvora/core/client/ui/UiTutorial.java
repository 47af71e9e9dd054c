/*
 * Hosts an interactive tutorial panel in the UI node tree. A JSON node supplies the model and an
 * action id, and TutorialViewState holds page, scroll, selection, skip and pending values.
 * TutorialScene both draws that state and lists the clickable controls used for hit testing and
 * keyboard focus. Mouse, scroll and key handlers send activations to perform, which either changes
 * local state or sends a revision-tagged JSON payload through ClientUiSessions.action. Each update
 * relocalizes the model if the selected language changed, then advances the state with the hovered
 * and focused control keys.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public final class UiTutorial extends UiNode {
    private final TutorialViewState state;
    private TutorialViewModel source;
    private ResourceLocation action;
    private String hover = "";
    private String focus = "";
    private String pressed = "";
    private String font = "";

    public UiTutorial(JsonObject node) {
        source = TutorialViewModel.parse(node.getAsJsonObject("model"));
        state = new TutorialViewState(source);
        // The skipped flag is read from the raw model object and is false when absent; it decides
        // whether the skip control sends skip or resume.
        state.skipped = node.getAsJsonObject("model").has("skipped") && node.getAsJsonObject("model").get("skipped").getAsBoolean();
        localize();
        action = new ResourceLocation(node.get("action").getAsString());
        clip(true);
    }

    public void model(JsonObject node) {
        source = TutorialViewModel.parse(node.getAsJsonObject("model"));
        // The new model is localized with the language already held in state, so a model pushed
        // mid-session keeps the current translation.
        state.refresh(source.localized(state.language));
        state.skipped = node.getAsJsonObject("model").has("skipped") && node.getAsJsonObject("model").get("skipped").getAsBoolean();
        action = new ResourceLocation(node.get("action").getAsString());
        pressed = "";
        // Focus survives a model update only if a control with the same key still exists; pressed
        // is dropped, so a release after the update performs nothing.
        if (TutorialScene.controls(state).stream().noneMatch(hit -> hit.key().equals(focus))) focus = "";
    }

    TutorialViewState state() { return state; }
    private PortalViewport viewport() { return PortalViewport.fit(bounds().x(), bounds().y(), bounds().width(), bounds().height()); }
    @Override public boolean focusable() { return true; }
    @Override public UiSize measure(UiConstraints constraints) { return new UiSize(constraints.clampWidth(640), constraints.clampHeight(360)); }

    private void localize() {
        String language = ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_());
        // Also refreshes while state.model is the very same object as the unlocalized source, not
        // only when the language differs.
        if (!language.equals(state.language) || state.model == source) {
            state.language = language;
            state.refresh(source.localized(language));
        }
    }

    /**
     * The focus key reaches the state only while this node holds UI focus; otherwise an empty key
     * is passed.
     */
    @Override protected void updateSelf(float deltaSeconds) { localize(); state.advance(deltaSeconds, hover, focused() ? focus : ""); }

    @Override protected void renderSelf(UiRenderContext context) {
        PortalViewport view = viewport();
        if (view.scale() <= 0) return;
        String chosen = ChampionsFontBridge.resolve("championscore:minimalistic");
        // Content held in state is cleared whenever the resolved font differs from the one last
        // drawn with.
        if (!chosen.equals(font)) {
            font = chosen;
            state.content = null;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(view.x(), view.y(), 0);
            graphics.m_280168_().m_85841_((float)view.scale(), (float)view.scale(), 1);
            TutorialScene.draw(new GachaGuiCanvas(context, java.util.Map.of(), font), state, focused() ? focus : "", UiMotionStyle.reducedMotion());
            graphics.m_280262_();
        } finally { graphics.m_280168_().m_85849_(); }
    }

    private TutorialScene.Hit hit(double mouseX, double mouseY) {
        PortalViewport view = viewport();
        if (!view.contains(mouseX, mouseY)) return null;
        // The mouse position is converted into the viewport's local space before testing; when
        // controls overlap, the first in TutorialScene.controls order wins.
        return TutorialScene.controls(state).stream().filter(candidate -> candidate.contains(view.localX(mouseX), view.localY(mouseY))).findFirst().orElse(null);
    }

    @Override public void updateHover(double mouseX, double mouseY) { super.updateHover(mouseX, mouseY); TutorialScene.Hit candidate = hit(mouseX, mouseY); hover = candidate == null ? "" : candidate.key(); }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button starts a press, and disabled controls are ignored, so a click
        // can never focus them.
        if (button != 0 || !visible() || !enabled()) return false;
        TutorialScene.Hit candidate = hit(mouseX, mouseY);
        if (candidate == null || !candidate.enabled()) return false;
        pressed = candidate.key();
        focus = pressed;
        return true;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // pressed is cleared before any check, so a release with any button ends the press.
        String old = pressed; pressed = "";
        if (button != 0 || old.isEmpty()) return false;
        TutorialScene.Hit candidate = hit(mouseX, mouseY);
        // The action runs only when the release lands on the same enabled control that was
        // pressed; releasing elsewhere cancels it but still consumes the event.
        if (candidate != null && candidate.enabled() && candidate.key().equals(old)) perform(old);
        return true;
    }

    private void perform(String id) {
        // close and play both just close the currently open Screen, if there is one, and send no
        // payload.
        if (id.equals("close") || id.equals("play")) { Screen screen = Minecraft.m_91087_().f_91080_; if (screen != null) screen.m_7379_(); return; }
        // Pages hold ten steps: with 25 steps the last page index is 24 / 10 = 2, so next stops at
        // 2; with no steps (0 - 1) / 10 truncates to 0.
        if (id.startsWith("step:")) state.select(id.substring(5));
        else if (id.equals("current")) state.current();
        else if (id.equals("previous")) state.page = Math.max(0, state.page - 1);
        else if (id.equals("next")) state.page = Math.min((state.model.steps().size() - 1) / 10, state.page + 1);
        else if (id.equals("scroll-up")) state.scrollBy(-130);
        else if (id.equals("scroll-down")) state.scrollBy(130);
        else if (id.equals("skip") && state.pending <= 0) {
            // Skipping takes two presses: the first, when not skipped and no window is open, arms
            // a four second window and returns; a second press while nanoTime is still inside that
            // window falls through and sends. Resume, when already skipped, sends on the first
            // press.
            if (!state.skipped && System.nanoTime() > state.skipArmUntil) { state.skipArmUntil = System.nanoTime() + 4_000_000_000L; return; }
            // Setting pending to 0.80 makes further skip and guide presses be ignored until it is
            // zero or below.
            JsonObject payload = new JsonObject(); payload.addProperty("revision", state.model.revision()); payload.addProperty("operation", state.skipped ? "resume" : "skip"); payload.addProperty("value", ""); state.pending = 0.80; ClientUiSessions.action(action, payload.toString().getBytes(StandardCharsets.UTF_8));
        } else if (id.startsWith("guide:") && state.pending <= 0) {
            TutorialViewModel.Step selected = state.selected(); String actionId = id.substring(6);
            // Guide presses are ignored unless the selected step is active and lists an action
            // with this id, which also means the orElseThrow below cannot fail.
            if (selected == null || !selected.active() || selected.actions().stream().noneMatch(guide -> guide.id().equals(actionId))) return;
            TutorialViewModel.Action guide = selected.actions().stream().filter(candidate -> candidate.id().equals(actionId)).findFirst().orElseThrow();
            // Actions with a clientAction are opened locally through TutorialNativeBridge and send
            // nothing to the session.
            if (!guide.clientAction().isEmpty()) { TutorialNativeBridge.open(guide.clientAction()); return; }
            JsonObject payload = new JsonObject(); payload.addProperty("revision", state.model.revision()); payload.addProperty("operation", "guide"); payload.addProperty("value", actionId); state.pending = 0.80; ClientUiSessions.action(action, payload.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        PortalViewport view = viewport();
        if (!view.contains(mouseX, mouseY)) return false;
        // Over the left 280 local units with more than ten steps, the wheel pages the step list,
        // positive scrollY going to the previous page; elsewhere a notch of 1.0 scrolls content by
        // -44.
        if (view.localX(mouseX) < 280 && state.model.steps().size() > 10) perform(scrollY > 0 ? "previous" : "next");
        else state.scrollBy(-scrollY * 44);
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) { state.scrollBy(key == GLFW.GLFW_KEY_PAGE_DOWN ? 164 : -164); return true; }
        if (key == GLFW.GLFW_KEY_HOME) { state.scrollBy(-state.maxScroll); return true; }
        if (key == GLFW.GLFW_KEY_END) { state.scrollBy(state.maxScroll); return true; }
        // Only enabled controls take part in keyboard focus movement and activation.
        java.util.List<TutorialScene.Hit> hits = TutorialScene.controls(state).stream().filter(TutorialScene.Hit::enabled).toList();
        if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_LEFT) {
            // With no focused control the index is -1. With 5 hits, Down goes to 0 and Up goes to
            // 4.
            int index = -1; for (int i = 0; i < hits.size(); i++) if (hits.get(i).key().equals(focus)) index = i;
            // Up, Left and Shift+Tab move backward (bit 1 is GLFW's shift flag); since && binds
            // tighter than ||, plain Tab moves forward.
            int direction = (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_TAB && (modifiers & 1) != 0) ? -1 : 1;
            // With no enabled controls focus is left unchanged, but the key is still consumed.
            if (!hits.isEmpty()) focus = hits.get(UiFocusManager.step(index, direction, hits.size())).key();
            return true;
        }
        // Enter and Space activate the focused control through perform and are consumed even when
        // nothing is focused.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) { hits.stream().filter(hit -> hit.key().equals(focus)).findFirst().ifPresent(hit -> perform(hit.key())); return true; }
        return false;
    }

    @Override public Component accessibilityText() {
        TutorialViewModel.Step step = state.selected();
        String label = TutorialScene.controls(state).stream().filter(candidate -> candidate.key().equals(focus)).map(TutorialScene.Hit::label).findFirst().orElse("");
        // Reads the title, then the selected step's title and description, or the finish text when
        // no step is selected, then the focused control's label, which is empty with no focus.
        return Component.m_237113_(state.model.title() + ". " + (step == null ? state.model.finishText() : step.title() + ". " + step.description()) + ". " + label);
    }
}
