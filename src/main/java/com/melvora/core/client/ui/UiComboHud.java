/*
 * Draws the combo readout from a parsed ComboHudModel, scaled to fit its bounds and pinned to the
 * right edge. model replaces the data and resets the timers that updateSelf advances each frame.
 * ComboHudMotion eases the damage and hit figures, which renderSelf hands to ComboHudScene
 * together with those timers.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.hud.ComboHudModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Combat combo HUD node.
 *
 * <p>The readout is scaled uniformly to fit its bounds and anchored to the right edge, so it
 * is neither cropped nor stretched.</p>
 */
public final class UiComboHud extends UiNode {
    private ComboHudModel model;
    private double elapsed;
    private double hitAge;
    private boolean followPlayer = true;
    /**
     * Read from the model's followPlayer flag, true when the flag is absent.
     */
    public boolean followsPlayer() { return followPlayer; }
    private final ComboHudMotion motion = new ComboHudMotion();

    public UiComboHud(JsonObject node) {
        model(node);
        clip(true);
    }

    /** Replaces the combat model and recalculates layout, since text and resources may change size. */
    public void model(JsonObject node) {
        ComboHudModel next = ComboHudModel.parse(node.getAsJsonObject("model"));
        // hitAge resets only when retarget reports a change, so an update that doesn't count as
        // one keeps the hit animation running instead of replaying it.
        if (motion.retarget(next)) hitAge = 0.0;
        followPlayer = GachaPresentation.bool(node.getAsJsonObject("model"), "followPlayer", true);
        model = next;
        // elapsed restarts on every model update, unlike hitAge.
        elapsed = 0.0;
        invalidate();
    }

    @Override
    public UiSize measure(UiConstraints c) {
        return new UiSize(c.clampWidth(model.width()), c.clampHeight(model.height()));
    }

    @Override
    protected void updateSelf(float delta) {
        // Negative deltas are ignored for the two timers, though motion receives the raw delta.
        elapsed += Math.max(0F, delta);
        hitAge += Math.max(0F, delta);
        motion.advance(delta);
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        UiRect b = bounds();
        // The uniform scale is the smaller ratio; bounds 200x50 with a 100x50 model give min(2, 1)
        // = 1, and the x offset 200 - 100 places the readout flush right.
        double scale = Math.min((double) b.width() / model.width(),
                (double) b.height() / model.height());
        // Zero-size bounds give scale 0 and nothing is drawn.
        if (scale <= 0) return;
        GuiGraphics g = context.graphics();
        g.m_280168_().m_85836_();
        // The pose push is popped in finally, so a failure while drawing can't leave the matrix
        // stack unbalanced.
        try {
            g.m_280168_().m_85837_(b.x() + b.width() - model.width() * scale, b.y(), 0);
            g.m_280168_().m_85841_((float) scale, (float) scale, 1F);
            boolean reduced = UiMotionStyle.reducedMotion();
            ComboHudScene.drawReadout(new GachaGuiCanvas(context, Map.of(), "championscore:minimalistic"),
                    model, ChampionsLanguageBridge.selectedLanguage(mc), elapsed, hitAge, motion.damage(reduced),
                    motion.hits(reduced), reduced);
            g.m_280262_();
        } finally {
            g.m_280168_().m_85849_();
        }
    }
}
