/*
 * Draws a compact HUD tutorial tracker laid out at 208 by 56 units and scaled uniformly into the
 * node bounds. model replaces the tracker, binds it to TutorialCoach (undone in disposeSelf) and
 * drops the cached translation, which updateSelf rebuilds for the selected language. Nothing is
 * drawn while a Screen is open or TutorialClientState.external() is true.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class UiTutorialTracker extends UiNode {
    private TutorialViewModel.Tracker model;
    private TutorialViewModel.Tracker translated;
    private String language = "";
    private double changeAge = 2;

    public UiTutorialTracker(JsonObject node) { model(node); clip(true); }

    public void model(JsonObject node) {
        TutorialViewModel.Tracker next = TutorialViewModel.Tracker.parse(node.getAsJsonObject("model"));
        // changeAge restarts only when the parsed tracker is unequal to the current one.
        if (!next.equals(model)) changeAge = 0; model = next; translated = null;
        TutorialCoach.bind(this, node.getAsJsonObject("model"), next);
    }

    @Override protected void disposeSelf() { TutorialCoach.unbind(this); }
    @Override public UiSize measure(UiConstraints constraints) { return new UiSize(constraints.clampWidth(208), constraints.clampHeight(56)); }
    @Override protected void updateSelf(float deltaSeconds) {
        changeAge += deltaSeconds; String selected = ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_()); if (translated == null || !selected.equals(language)) { language = selected; translated = model.localized(language); }
    }

    @Override protected void renderSelf(UiRenderContext context) {
        if (Minecraft.m_91087_().f_91080_ != null || TutorialClientState.external()) return;
        // For example, a 416 by 84 area gives min(2, 1.5) = 1.5, which keeps the aspect ratio.
        UiRect area = bounds(); double scale = Math.min(area.width() / 208.0, area.height() / 56.0); if (scale <= 0) return;
        GuiGraphics graphics = context.graphics(); graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(area.x(), area.y(), 0.0F); graphics.m_280168_().m_85841_((float)scale,(float)scale,1);
            // The change highlight fades from 1 to 0 over 0.70 s: 0.35 s after a change it is 0.5,
            // and reduced motion forces 0.
            TutorialScene.tracker(new GachaGuiCanvas(context, java.util.Map.of(), ChampionsFontBridge.resolve("championscore:minimalistic")), translated == null ? model : translated, UiMotionStyle.reducedMotion() ? 0 : Math.max(0, 1 - changeAge / 0.70), language); graphics.m_280262_();
        } finally { graphics.m_280168_().m_85849_(); }
    }
}
