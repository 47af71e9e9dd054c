package com.melvora.core.client.ui;

import com.melvora.core.api.hud.HudDensity;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.hud.HudLayout;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Queues clan rank notices and owns their timing, sound playback and placement on the HUD;
 * the drawing itself lives in {@link ClanRankScene}.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class ClanRankOverlay {
    /**
     * At most eight notices wait; when a ninth arrives the oldest waiting one is discarded, never
     * the one on screen.
     */
    private static final int MAX_QUEUE = 8;
    private static final ArrayDeque<ClanRankScene.Notice> QUEUE = new ArrayDeque<>();
    private static ClanRankScene.Notice current;
    private static double started;
    private static int cue;
    /**
     * Zero means no frame has been seen since startup or logout, so the first held frame adds no
     * pause time.
     */
    private static double lastFrame;

    private ClanRankOverlay() {
    }

    /**
     * Monotonic seconds, so wall-clock changes cannot stretch or cut a notice short.
     */
    private static double now() {
        return System.nanoTime() / 1_000_000_000D;
    }

    /**
     * Queues a notice. Malformed payloads are dropped so one bad notice does not stop later ones;
     * notices without a change are ignored and the oldest is dropped when the queue is full.
     */
    public static void accept(String json) {
        final ClanRankScene.Notice notice;
        try {
            notice = ClanRankScene.Notice.parse(json);
        } catch (RuntimeException invalid) {
            return;
        }
        // A plain change of zero points is dropped, but tier, division and down notices are kept
        // even with a zero delta.
        if (notice.delta() == 0L && !notice.celebration() && !notice.down()) return;
        if (QUEUE.size() >= MAX_QUEUE) QUEUE.pollFirst();
        QUEUE.addLast(notice);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting lastFrame keeps the gap spent logged out from being counted as paused time on
        // the next hidden frame.
        QUEUE.clear();
        current = null;
        lastFrame = 0D;
    }

    /**
     * Shifts the start time forward by the time elapsed since the last frame while the HUD is
     * hidden, so the animation pauses instead of running on unseen.
     */
    static double heldStart(double started, double time, double last, boolean hidden) {
        // Example: started 10.0, last frame 12.0, now 12.5 while hidden gives 10.5, so elapsed
        // time stays at 2.0. A backwards clock step adds nothing.
        return hidden && last != 0D ? started + Math.max(0D, time - last) : started;
    }

    /**
     * Runs last and also sees cancelled events, so it can read the final cancel state and still
     * tick when another handler hid the HUD.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void holdClock(RenderGuiEvent.Pre event) {
        double time = now();
        double last = lastFrame;
        // lastFrame advances every frame, even with no notice showing, so the next pause is
        // measured from the latest frame.
        lastFrame = time;
        if (current != null) {
            started = heldStart(started, time, last,
                    event.isCanceled() || ChampionsTabList.ownsHud() || DeathCards.ownsHud());
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        double time = now();
        if (mc.f_91074_ == null) return;
        // While the tab list or death cards own the HUD, nothing is drawn or played here.
        boolean owned = ChampionsTabList.ownsHud() || DeathCards.ownsHud();
        if (owned) return;
        // The duration check comes before dequeuing, so the next notice can start in the same
        // frame the previous one ends.
        if (current != null && time - started >= current.duration()) current = null;
        if (current == null) {
            // A new notice waits while a screen is open or the GUI is hidden, so its animation
            // never begins unseen.
            if (QUEUE.isEmpty() || mc.f_91080_ != null || mc.f_91066_.f_92062_ || owned) return;
            current = QUEUE.pollFirst();
            started = time;
            cue = 0;
        }
        double t = time - started;
        // Sounds are played before the F1/F3 check, so cues still fire on schedule when the notice
        // is not drawn.
        sounds(current, t);
        // With the GUI hidden (F1) or the debug screen open (F3) the notice is not drawn.
        if (mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        // A view-bobbing or motion scale of zero counts as reduced motion too.
        boolean reduced = UiMotionStyle.reducedMotion()
                || mc.f_91066_.m_231924_().m_231551_() == 0D;
        Window window = mc.m_91268_();
        int sw = window.m_85445_();
        int sh = window.m_85446_();
        GuiGraphics g = event.getGuiGraphics();
        GachaGuiCanvas canvas = new GachaGuiCanvas(
                new UiRenderContext(g, mc.f_91062_, UiTheme.dark(), 0F), Map.of(),
                "championscore:minimalistic");
        ClanHubScene.Text text = (key, args) ->
                Component.m_237110_(key, args).getString();
        g.m_280168_().m_85836_();
        try {
            if (current.celebration()) {
                // Scale the fixed-size scene to fit the viewport and center it.
                double scale = Math.min(sw / (double) ClanRankScene.WIDTH,
                        sh / (double) ClanRankScene.HEIGHT);
                g.m_280168_().m_85837_((sw - ClanRankScene.WIDTH * scale) / 2D,
                        (sh - ClanRankScene.HEIGHT * scale) / 2D, 260D);
                g.m_280168_().m_85841_((float) scale, (float) scale, 1F);
                ClanRankScene.celebration(canvas, current, t, reduced, text);
            } else {
                // Toasts scale with HUD density and are placed around reserved HUD areas; if place
                // returns null there is no room and the toast is skipped for that frame.
                float scale = HudDensity.factor(window.m_85449_(), window.m_85441_(), window.m_85442_());
                int w = (int) Math.ceil(ClanRankScene.TOAST_W * scale);
                int h = (int) Math.ceil(ClanRankScene.TOAST_H * scale);
                ArrayList<UiRect> occupied = new ArrayList<>(HudLayout.reservations());
                UiRect box = CombatNoticeOverlay.place(sw, sh, w, h,
                        (sw - w) / 2D, 34F * scale, occupied);
                if (box != null) {
                    // Z offset 240 lifts the toast above other HUD layers; the celebration uses
                    // 260.
                    g.m_280168_().m_252880_(box.x(), box.y(), 240F);
                    g.m_280168_().m_85841_(scale, scale, 1F);
                    ClanRankScene.toast(canvas, current, t, reduced, text);
                }
            }
            // Flushes batched draws while the pose is still pushed.
            g.m_280262_();
        } finally {
            // Always pop the pose pushed above.
            g.m_280168_().m_85849_();
        }
    }

    /**
     * cue records which sounds have played for the current notice, so each plays once even though
     * this runs every frame.
     */
    private static void sounds(ClanRankScene.Notice n, double t) {
        JsonObject s = n.sounds();
        if (n.celebration()) {
            if (cue == 0) {
                play(ClanHubModel.string(s, "build"), 1F, 0.75F);
                cue = 1;
            }
            if (cue == 1 && t >= n.impact()) {
                play(ClanHubModel.string(s, "impact"), n.tier() ? 1F : 1.15F, 1F);
                cue = 2;
            }
            // The gain sound follows the impact by 0.6 s.
            if (cue == 2 && t >= n.impact() + 0.6D) {
                play(ClanHubModel.string(s, "gain"), 1.3F, 0.8F);
                cue = 3;
            }
        } else if (cue == 0) {
            if (n.down()) play(ClanHubModel.string(s, "down"), 0.9F, 0.8F);
            else play(ClanHubModel.string(s, "gain"), n.delta() >= 0 ? 1.2F : 0.75F, 0.8F);
            cue = 1;
        }
    }

    private static void play(String id, float pitch, float volume) {
        // A missing or blank sound id means that cue plays nothing.
        if (id == null || id.isBlank()) return;
        ResourceLocation location = ResourceLocation.m_135820_(id);
        // Ids that are not valid resource locations are skipped silently.
        if (location == null) return;
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvent.m_262824_(location), pitch, volume));
    }
}
