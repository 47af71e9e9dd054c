/*
 * Draws a HUD compass of resource cells described by the node's "model" object and briefly
 * highlights resources whose values changed. model() parses each update and compares it with the
 * previous model, and updateSelf ages the highlight. renderSelf then either draws the cells into
 * the resource dock at native size or scales the whole compass to fit the node.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ResourceCompassModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.hud.HudManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class UiResourceCompass extends UiNode {
    private ResourceCompassModel model;
    /**
     * Ids whose value differs from the previous model; ids that were added or removed are not
     * included.
     */
    private final Set<String> changed = new HashSet<>();
    /**
     * Highlight age: 0 right after a change, growing with delta and capped at 1.
     */
    private double age = 1;
    public UiResourceCompass(JsonObject node) { model(node); clip(true); }
    public void model(JsonObject node) {
        ResourceCompassModel next = ResourceCompassModel.parse(node.getAsJsonObject("model"));
        changed.clear();
        if (model != null) {
            for (ResourceCompassModel.Resource r : next.resources()) {
                // Only ids present in both models with a different value count as changed.
                if (model.resources().stream().anyMatch(old -> old.id().equals(r.id()) && !old.value().equals(r.value()))) changed.add(r.id());
            }
        }
        model = next;
        // Age restarts at 0 only when something changed, so an identical update does not replay
        // the highlight.
        age = changed.isEmpty() ? 1 : 0;
        invalidate();
    }
    /** Número de células de recurso. */
    public int cells() { return model == null ? 0 : model.resources().size(); }

    /** Recursos na ordem da bússola: {@code { id, icon, value, color, accent }}. */
    public List<String[]> resources() {
        // Color and accent are returned as decimal strings of their int values.
        if (model == null) return List.of();
        ArrayList<String[]> out = new ArrayList<>();
        for (ResourceCompassModel.Resource r : model.resources()) {
            out.add(new String[] { r.id(), r.icon(), r.value(),
                Integer.toString(r.color()), Integer.toString(r.accent()) });
        }
        return out;
    }
    @Override public UiSize measure(UiConstraints c) {
        // Preferred size is the model's own width and height, clamped by the constraints.
        return new UiSize(c.clampWidth(model.width()), c.clampHeight(model.height()));
    }
    @Override protected void updateSelf(float delta) { age = Math.min(1, age + Math.max(0, delta)); }
    @Override protected void renderSelf(UiRenderContext context) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn under these client option checks, while the tab list is visible, or
        // when the model hides on screens and mc.f_91080_ is set.
        if (mc.f_91066_.f_92062_ || mc.f_91066_.f_92099_.m_90857_()
            || ChampionsTabList.visible()
            || (model.hideOnScreens() && mc.f_91080_ != null)) return;
        UiRect b = bounds();
        // Com uma doca ativa que não desenha as células, nada é desenhado aqui.
        if (HudManager.resourceDock() != null && !HudManager.resourceDockDrawsCells()) {
            return;
        }
        // Na doca, as células são desenhadas sem escala, a partir do canto do nó.
        if (HudManager.resourceDock() != null) {
            GuiGraphics g = context.graphics();
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(b.x(), b.y(), 0f);
                // Highlight strength is 1 - age / 0.45: 1 right after a change, 0.5 at age 0.225,
                // and 0 from 0.45 on; with reduced motion it is always 0.
                ResourceCompassScene.drawDock(
                    new GachaGuiCanvas(context, Map.of(), "championscore:minimalistic"),
                    model, b.width(), b.height(), changed,
                    UiMotionStyle.reducedMotion()
                        ? 0 : Math.max(0, 1 - age / 0.45));
                g.m_280262_();
            } finally { g.m_280168_().m_85849_(); }
            return;
        }
        // Fits the model uniformly, centered horizontally and aligned to the top; e.g. a 200x40
        // model in 300x40 bounds gets scale 1 and a 50-pixel left offset.
        double scale = Math.min((double)b.width() / model.width(), (double)b.height() / model.height());
        if (scale <= 0) return;
        GuiGraphics g = context.graphics();
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_85837_(b.x() + (b.width() - model.width() * scale) / 2, b.y(), 0);
            g.m_280168_().m_85841_((float)scale, (float)scale, 1);
            ResourceCompassScene.draw(new GachaGuiCanvas(
                context, Map.of(), "championscore:minimalistic"), model,
                ChampionsLanguageBridge.selectedLanguage(mc), changed,
                UiMotionStyle.reducedMotion() ? 0 : Math.max(0, 1 - age / 0.45));
            g.m_280262_();
        } finally { g.m_280168_().m_85849_(); }
    }
}
