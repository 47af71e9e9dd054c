/*
 * Captures an in-progress convergence from an old node tree so it can continue across a UI
 * rebuild. The capture is either a portal snapshot or a gacha stage's presentation, playback time
 * and reveal. A portal capture can be handed to a sequential convergence stage in a new tree
 * through attach. Otherwise render draws it as an overlay that fades out over 360 ms and then
 * reports finished. Reduced motion finishes at once.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaPresentation;
import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;
import com.melvora.core.client.chat.ChampionsLanguageBridge;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class UiConvergenceHandoff {
    private final PortalState portal;
    private final GachaPresentation reveal;
    /**
     * The stage's playback time at capture; the overlay draws the reveal frozen at this time.
     */
    private final double revealTime;
    /**
     * The nanoTime of the first render call; 0 means rendering has not started.
     */
    private long started;
    private boolean finished;

    private UiConvergenceHandoff(PortalState portal, GachaPresentation reveal,
            double revealTime) {
        this.portal = portal;
        this.reveal = reveal;
        this.revealTime = revealTime;
    }

    /**
     * Searches depth-first in pre-order and returns the first match. A portal is checked before a
     * gacha stage, and a portal without a snapshot falls through to its children.
     */
    static UiConvergenceHandoff capture(UiNode node) {
        if (node == null) return null;

        if (node instanceof UiPortal portalNode) {
            PortalState state = portalNode.convergenceSnapshot();
            if (state != null) return new UiConvergenceHandoff(state, null, 0);
        }
        if (node instanceof UiGachaStage stage
                && stage.convergenceStage()) {
            UiConvergenceHandoff handoff = new UiConvergenceHandoff(null,
                    stage.playback().presentation(), stage.playback().time());
            handoff.conv = stage.convReveal();
            return handoff;
        }
        for (UiNode child : node.children()) {
            UiConvergenceHandoff result = capture(child);
            if (result != null) return result;
        }
        return null;
    }

    boolean finished() { return finished; }

    /**
     * When set, this reveal is drawn before the portal or gacha scenes are considered.
     */
    private ConvergenciaReveal conv;

    /**
     * Only portal captures attach. The portal goes to the first sequential convergence stage found
     * depth-first, and the result says whether one was found.
     */
    boolean attach(UiNode node) {
        if (portal == null || node == null) return false;
        if (node instanceof UiGachaStage stage && stage.convergenceStage()
                && stage.playback().presentation().sequential()) {
            stage.convergenceSource(portal);
            return true;
        }
        for (UiNode child : node.children())
            if (attach(child)) return true;
        return false;
    }

    void render(GuiGraphics graphics, Font font, UiTheme theme, int width,
            int height, boolean reducedMotion) {
        if (reducedMotion) {
            finished = true;
            return;
        }
        long now = System.nanoTime();
        if (started == 0L) started = now;
        // Normalises elapsed time over 360 ms: 180 ms gives 0.5.
        double time = Math.min(1D, (now - started) / 360_000_000D);
        if (time >= 1D) {
            finished = true;
            return;
        }

        UiRenderContext context = new UiRenderContext(graphics, font, theme, 0F);
        PortalViewport viewport = PortalViewport.fit(0, 0, width, height);
        graphics.m_280262_();
        // The pose pushed here is popped in finally, so a failed draw still leaves the pose stack
        // balanced.
        graphics.m_280168_().m_85836_();
        try {
            // Applies the fitted viewport's offset, a depth of 650 and a uniform scale, so scene
            // coordinates map into the viewport.
            graphics.m_280168_().m_85837_(viewport.x(), viewport.y(), 650D);
            graphics.m_280168_().m_85841_((float) viewport.scale(),
                    (float) viewport.scale(), 1F);
            // The portal's theme is used when present; otherwise the captured reveal, which
            // capture always sets in that case, supplies it.
            GachaTheme skin = portal != null
                    ? portal.model().theme() : reveal.theme();
            // Opacity is 1 minus the eased time, so the overlay fades from fully visible to
            // invisible.
            GachaScene.Canvas canvas = new OpacityCanvas(
                    new GachaGuiCanvas(context, new HashMap<>(),
                    skin.font()), 1D - PresentationMotion.ease(time));
            if (conv != null) {
                conv.draw(new PresentationCanvas(canvas, reveal.media(),
                        ChampionsLanguageBridge
                                .selectedLanguage(Minecraft.m_91087_())), false);
            } else if (portal != null) PortalScene.draw(canvas, portal,
                    "", "", true);
            else GachaScene.draw(new PresentationCanvas(canvas, reveal.media(),
                    ChampionsLanguageBridge
                    .selectedLanguage(Minecraft.m_91087_())), reveal, revealTime,
                    false, true);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }
}
