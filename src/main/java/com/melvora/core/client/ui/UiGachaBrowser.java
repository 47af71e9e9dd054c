/*
 * Turns a JSON node's "catalog" and "action" into an interactive gacha browser that draws a scene
 * and maps input onto its controls. Each update gathers the icon URLs needed for the current
 * category page, the controls and all media images, and hands them to the remote icon cache before
 * advancing the state's animations. Mouse and key input resolve to control keys from
 * GachaBrowserScene.controls(state) in viewport-local coordinates. A press records a key and a
 * release performs it; "close" shuts the current screen, "confirm" sends the state's JSON to the
 * action, and any other key navigates the state.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaBrowserState;
import com.melvora.core.api.gacha.GachaCatalog;
import com.melvora.core.api.portal.PresentationMedia;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class UiGachaBrowser extends UiNode {
    private final GachaBrowserState state;
    private final RemoteIconCache remoteIcons = new RemoteIconCache();
    private ResourceLocation action;
    /**
     * Control keys for the hovered, keyboard-focused and mouse-pressed control; an empty string
     * means none.
     */
    private String hover = "", focus = "", pressed = "";
    /**
     * Shared with every GachaGuiCanvas built during rendering and cleared on dispose.
     */
    private final Map<String, ItemStack> items = new HashMap<>();

    public UiGachaBrowser(JsonObject node) {
        this.state = new GachaBrowserState(GachaCatalog.parse(node.getAsJsonObject("catalog")));
        this.action = ResourceLocation.m_135820_(node.get("action").getAsString());
        clip(true);
    }
    public GachaBrowserState state() { return state; }

    /**
     * Updates the existing state through refresh rather than building a new one as the constructor
     * does, so the object returned by state() stays the same.
     */
    public void model(JsonObject node) {
        state.refresh(GachaCatalog.parse(node.getAsJsonObject("catalog")));
        action = ResourceLocation.m_135820_(node.get("action").getAsString());
    }

    @Override public boolean focusable() { return true; }
    /**
     * Asks for 640x360, reduced to whatever the constraints allow.
     */
    @Override public UiSize measure(UiConstraints c) { return new UiSize(c.clampWidth(640), c.clampHeight(360)); }
    @Override protected void updateSelf(float delta) {
        // A LinkedHashSet drops repeated URLs but keeps their order: the visible categories first,
        // then control icons, then every media image.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        // Six categories per page, so page 2 covers categories 12 to 17; the 6L keeps the
        // multiplication in long.
        state.catalog().categories().stream().skip(state.categoryPage() * 6L).limit(6)
            .forEach(c -> { if (!c.iconUrl().isEmpty()) urls.add(c.iconUrl());
                String mapped = state.catalog().media().images().get(c.icon());
                if (mapped != null) urls.add(mapped); });
        GachaBrowserScene.controls(state).forEach(h -> { PresentationMedia.ControlIcon c = state.catalog().media().controlIcons().get(h.key());
            if (c != null && !c.iconUrl().isEmpty()) urls.add(c.iconUrl()); });
        urls.addAll(state.catalog().media().images().values());
        remoteIcons.prepare(urls);
        state.language = ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_());
        // The focus key reaches the animation only while this node has focus, so the keyboard
        // highlight fades once focus moves elsewhere.
        state.advance(delta); state.animateFocus(hover, focused() ? focus : "", delta, UiMotionStyle.reducedMotion());
    }

    /**
     * Null when the point lies outside the fitted viewport; otherwise the first control containing
     * the local point wins where controls overlap.
     */
    private GachaBrowserScene.Hit hit(double x, double y) {
        PortalViewport viewport = PortalViewport.fit(bounds().x(), bounds().y(), bounds().width(), bounds().height());
        if (!viewport.contains(x, y)) return null;
        double px = viewport.localX(x), py = viewport.localY(y);
        return GachaBrowserScene.controls(state).stream().filter(h -> h.contains(px, py)).findFirst().orElse(null);
    }
    @Override public void updateHover(double x, double y) { super.updateHover(x, y); var h = hit(x, y); hover = h == null ? "" : h.key(); }
    @Override public boolean mouseClicked(double x, double y, int button) {
        // Only button 0 counts, and a click on a disabled control or empty space is not consumed.
        if (!visible() || !enabled() || button != 0) return false;
        var h = hit(x, y); if (h != null && h.enabled()) { pressed = h.key(); focus = h.key(); return true; } return false;
    }
    /**
     * pressed is cleared before any check, so a press never carries over to a later release.
     */
    @Override public boolean mouseReleased(double x, double y, int button) { String target = pressed; pressed = ""; var h = hit(x, y);
        // The action runs only when the release lands on the same enabled control that was
        // pressed; dragging off cancels it, yet the release is still consumed.
        if (button != 0 || target.isEmpty()) return false; if (h != null && h.enabled() && h.key().equals(target)) perform(target); return true; }
    private void perform(String key) {
        // Closing returns at once, leaving focus as it was.
        if (key.equals("close")) { Screen screen = Minecraft.m_91087_().f_91080_; if (screen != null) screen.m_7379_(); return; }
        // state.confirm() may return null, in which case nothing is sent.
        if (key.equals("confirm")) { String json = state.confirm(); if (json != null && action != null) ClientUiSessions.action(action, json.getBytes(StandardCharsets.UTF_8)); } else state.navigate(key);
        focus = "";
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Only enabled controls, in scene order, take part in keyboard movement and activation.
        List<GachaBrowserScene.Hit> hits = GachaBrowserScene.controls(state).stream().filter(GachaBrowserScene.Hit::enabled).toList();
        if (key == 258 || key == 263 || key == 262 || key == 265 || key == 264) {
            // If the focus key matches more than one control, the last match sets the index.
            if (hits.isEmpty()) return true; int index = -1; for (int i = 0; i < hits.size(); i++) if (hits.get(i).key().equals(focus)) index = i;
            // Codes 263 and 265 step back, as does 258 when modifier bit 1 is set; codes 262, 264
            // and plain 258 step forward.
            int delta = key == 263 || key == 265 || (key == 258 && (modifiers & 1) != 0) ? -1 : 1;
            // With no current focus index is -1, so stepping forward lands on the first control
            // and back on the last.
            focus = hits.get(UiFocusManager.step(index, delta, hits.size())).key(); return true;
        }
        // With nothing focused the first enabled control is focused and performed at once; a focus
        // key that is no longer enabled does nothing, but the key is still consumed.
        if (key == 257 || key == 32) { if (focus.isEmpty() && !hits.isEmpty()) focus = hits.get(0).key(); String selected = focus; if (hits.stream().anyMatch(h -> h.key().equals(selected))) perform(focus); return true; }
        // Code 259 always navigates "back", whatever is focused.
        if (key == 259) { state.navigate("back"); return true; } return false;
    }
    @Override public Component accessibilityText() {
        // The label is empty when no control matches the focus, so the spoken text then ends with
        // ". " and nothing after it.
        String label = GachaBrowserScene.controls(state).stream().filter(h -> h.key().equals(focus)).map(GachaBrowserScene.Hit::label).findFirst().orElse("");
        return Component.m_237113_(state.text(state.catalog().title()) + ". " + state.text(state.catalog().balance()) + ". " + state.text(label));
    }
    @Override protected void disposeSelf() { remoteIcons.close(); items.clear(); }
    @Override protected void renderSelf(UiRenderContext c) {
        GuiGraphics g = c.graphics(); PortalViewport viewport = PortalViewport.fit(bounds().x(), bounds().y(), bounds().width(), bounds().height());
        // A non-positive scale draws nothing; the call before the try is paired with the one in
        // finally, which runs even if drawing throws.
        float s = (float) viewport.scale(); if (s <= 0) return; g.m_280168_().m_85836_();
        // Moving to the viewport origin and scaling uniformly lets the scene draw in the same
        // local space that hit() tests against.
        try { g.m_280168_().m_85837_(viewport.x(), viewport.y(), 0); g.m_280168_().m_85841_(s, s, 1);
            GachaBrowserScene.draw(new PresentationCanvas(new GachaGuiCanvas(c, items, state.catalog().theme().font()).remoteIcons(remoteIcons), state.catalog().media(), ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_())), state, hover, focused() ? focus : "", UiMotionStyle.reducedMotion());
            g.m_280262_(); } finally { g.m_280168_().m_85849_(); }
    }
}
