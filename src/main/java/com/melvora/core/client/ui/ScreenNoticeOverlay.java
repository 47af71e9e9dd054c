/*
 * Takes notices delivered as an id plus JSON, keeps them in a queue tied to the current client
 * level, and draws them each GUI frame, placed around reserved HUD areas and eased toward their
 * slots. accept and render both call ensure first, so a level change (including joining or
 * leaving) wipes the queue, eased positions and timers before anything is read. Eased positions
 * persist per notice id in a static map that is pruned to live notices and reset when the window
 * size changes. All state is static and shared between these entry points.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.HudDensity;
import com.melvora.core.api.hud.ScreenNotice;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.AimReticle;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.hud.HudLayout;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class ScreenNoticeOverlay {
    private static final ScreenNoticeQueue QUEUE = new ScreenNoticeQueue();
    /**
     * Compared by identity with the client's current level, so any new level instance counts as a
     * change.
     */
    private static Object level;
    private static double lastSound, lastFrame;
    private static int lastWidth, lastHeight;
    private static final Map<String, double[]> positions = new HashMap<>();

    private ScreenNoticeOverlay() {}
    /**
     * Seconds from a monotonic clock; only differences are used, for expiry, fades, sound spacing
     * and easing.
     */
    private static double now() { return System.nanoTime() / 1_000_000_000.0; }

    private static void ensure() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        if (next == level) return;
        QUEUE.clear(); positions.clear(); level = next; lastFrame = 0; lastSound = 0;
    }

    public static void accept(String id, String json) {
        ensure();
        // An empty payload dismisses the notice with that id instead of showing one.
        if (json.isEmpty()) { QUEUE.dismiss(id, now()); return; }
        // Notices that arrive with no level loaded are dropped.
        if (level == null) return;
        var n = ScreenNotice.parse(json);
        double time = now();
        boolean inserted = QUEUE.put(n, time);
        // Sound plays only for a newly inserted id, not for an update to a notice already shown,
        // and at most once per 0.2 s across all notices.
        if (inserted && !n.sound().isBlank() && time - lastSound > 0.2) {
            lastSound = time;
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(new ResourceLocation(n.sound())), 1f, n.volume()));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Nulling level means the next ensure treats whatever level is then current as new and
        // resets the timers as well.
        QUEUE.clear(); positions.clear(); level = null;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        // Expiry runs before the early returns below, so notices still time out while the overlay
        // is hidden.
        ensure(); double time = now(); QUEUE.expire(time);
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player, with a screen open, while the checked client options
        // or key are set, or while the tab list or death cards own the display.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || mc.f_91066_.f_92099_.m_90857_() || ChampionsTabList.visible() || DeathCards.ownsHud()) return;

        Window window = mc.m_91268_();
        int sw = window.m_85445_(), sh = window.m_85446_();
        // dt is 0 on the first frame after a reset and capped at 0.1 s, so after a stall the
        // easing factor is at most 1 - e^-1.6 ≈ 0.80 and notices never teleport.
        double dt = lastFrame == 0 ? 0 : Math.min(.1, time - lastFrame); lastFrame = time;
        // A resize invalidates all eased positions, so notices start again at their new targets.
        if (sw != lastWidth || sh != lastHeight) { positions.clear(); lastWidth = sw; lastHeight = sh; }
        var active = new HashSet<String>();
        QUEUE.entries().forEach(x -> active.add(x.notice().id()));
        positions.keySet().retainAll(active);

        float scale = HudDensity.factor(window.m_85449_(), window.m_85441_(), window.m_85442_());
        // The notice box is scaled by HUD density and rounded up, e.g. scale 1.5 gives 393×86 from
        // 262×57.
        int w = (int) Math.ceil(ScreenNoticeScene.WIDTH * scale), h = (int) Math.ceil(ScreenNoticeScene.HEIGHT * scale);
        var occupied = new ArrayList<>(HudLayout.reservations());
        occupied.add(AimReticle.box(sw, sh, 20));
        // Besides HUD reservations and the reticle box, a 220×40 strip centred at the bottom edge
        // is kept clear.
        occupied.add(new UiRect(sw / 2 - 110, sh - 40, 220, 40));
        for (var entry : QUEUE.entries()) {
            var n = entry.notice();
            // The target is horizontally centred, 48 px above the bottom for bottom notices or 42
            // × scale from the top otherwise; a null box means no free spot, and the notice is
            // skipped this frame.
            var box = CombatNoticeOverlay.place(sw, sh, w, h, (sw - w) / 2d,
                    n.bottom() ? sh - h - 48d : 42f * scale, occupied);
            if (box == null) continue;
            boolean reduced = n.reduced() || UiMotionStyle.reducedMotion() || mc.f_91066_.m_231924_().m_231551_() == 0;
            // A notice seen for the first time starts on its target, so it does not slide in from
            // elsewhere.
            double[] xy = positions.computeIfAbsent(n.id(), x -> new double[] { box.x(), box.y() });
            // Ease toward the target slot; jump straight there when reduced.
            double motion = reduced ? 1 : 1 - Math.exp(-dt * 16);
            // At 60 fps dt ≈ 0.0167, so motion ≈ 1 - e^-0.267 ≈ 0.23 of the remaining distance per
            // frame.
            double nx = xy[0] + (box.x() - xy[0]) * motion, ny = xy[1] + (box.y() - xy[1]) * motion;
            var moving = new UiRect((int) nx, (int) ny, w, h);
            // If the eased rectangle comes within 3 px of any occupied area, including earlier
            // notices' targets, it snaps to its own target so it never overlaps while easing.
            if (occupied.stream().anyMatch(r -> moving.x() < r.right() + 3 && moving.right() > r.x() - 3
                    && moving.y() < r.bottom() + 3 && moving.bottom() > r.y() - 3)) {
                nx = box.x(); ny = box.y();
            }
            xy[0] = nx; xy[1] = ny;
            // The target, not the eased position, is reserved, so later notices are placed around
            // where this one settles.
            occupied.add(box);
            GuiGraphics g = e.getGuiGraphics(); g.m_280168_().m_85836_();
            try {
                // The notice is drawn at depth 230 and scaled so the scene can keep drawing in its
                // unscaled coordinates; the finally block always pops the pose pushed above.
                g.m_280168_().m_85837_(nx, ny, 230);
                g.m_280168_().m_85841_(scale, scale, 1);
                ScreenNoticeScene.draw(new GachaGuiCanvas(new UiRenderContext(g, mc.f_91062_, UiTheme.dark(), 0), Map.of(),
                        "championscore:minimalistic"), n, ChampionsLanguageBridge.selectedLanguage(mc),
                        time - entry.started(), entry.expires() - time, reduced);
                g.m_280262_();
            } finally { g.m_280168_().m_85849_(); }
        }
    }
}
