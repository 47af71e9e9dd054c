/*
 * Receives travel presentations as JSON in accept and feeds them to one shared static timeline,
 * which both the client tick and every HUD render push forward through advance. Each advance
 * measures the real seconds since the previous call and checks whether the player has reached the
 * arrival point. Once 0.18 s pass without failure it plays the departure cue once and closes the
 * matching session screen, and it plays the arrival cue when the timeline hands it out. The render
 * and FOV handlers draw the scene and add the camera kick while the timeline is active. stop
 * resets the timeline, the tracked sounds and the clock on logout, when there is no connection, or
 * when the player is dead.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PresentationMotion;
import com.melvora.core.api.portal.TravelPresentation;
import com.melvora.core.api.portal.TravelTimeline;
import com.melvora.core.client.CorePresentationClock;
import com.melvora.core.client.chat.ChampionsLanguageBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class PortalTravelOverlay {
    /**
     * Shared by every handler; it holds the start and arrival presentations, the age and whether
     * travel is still active.
     */
    private static final TravelTimeline timeline = new TravelTimeline();
    private static long last;
    private static boolean departure;
    private static final List<SimpleSoundInstance> sounds = new ArrayList<>();

    /**
     * Only an accepted value changes anything; begin and cancel both cut the sounds this overlay
     * started, and begin also rearms the departure cue.
     */
    public static void accept(String json) {
        TravelPresentation value = TravelPresentation.parse(json);
        if (timeline.accept(value)) {
            if (value.phase().equals("begin") || value.phase().equals("cancel")) {
                SoundManager manager = Minecraft.m_91087_().m_91106_();
                sounds.forEach(manager::m_120399_);
                sounds.clear();
            }
            if (value.phase().equals("begin")) {
                // Timing restarts from this moment, so the first dt of a new trip excludes any
                // time before begin.
                last = System.nanoTime();
                departure = false;
            }
        }
    }

    /** Fades out the matching session screen during the first 0.18 seconds of travel. */
    public static float menuOpacity() {
        Minecraft mc = Minecraft.m_91087_();
        if (timeline.active()
                && mc.f_91080_ instanceof UiSessionScreen screen
                && screen.sessionId().toString().equals(timeline.start().session())) {
            return (float) (1.0 - PresentationMotion
                    .ease(timeline.age() / 0.18));
        }
        return 1.0f;
    }

    private static void stop() {
        timeline.clear();
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        sounds.forEach(sm::m_120399_);
        sounds.clear();
        // With last at 0 the next advance uses a dt of 0 instead of a gap spanning the idle time.
        last = 0L;
    }

    private static void cue(String id, TravelPresentation e) {
        // A muted presentation or an empty id plays nothing; played sounds are tracked so stop,
        // begin and cancel can cut them.
        if (e.muted() || id.isEmpty()) {
            return;
        }
        SimpleSoundInstance sound = SimpleSoundInstance.m_119755_(
                SoundEvent.m_262824_(new ResourceLocation(id)), 1.0f, (float) e.volume());
        sounds.add(sound);
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A present but dead player also ends travel.
        if (mc.m_91403_() == null || (mc.f_91074_ != null && !mc.f_91074_.m_6084_())) {
            stop();
            return;
        }
        advance();
    }

    private static void advance() {
        if (!timeline.active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // For example, calls 16,666,667 ns apart give a dt of about 0.0167 s.
        double dt = last == 0L ? 0.0 : (now - last) / 1_000_000_000D;
        last = now;
        TravelPresentation dest = timeline.arrival();
        // Ready needs the arrival dimension id to match the current level, a distance value under
        // 64.0 from the arrival point, and the level check at the player's block position to pass.
        boolean ready = dest != null && mc.f_91073_ != null && mc.f_91074_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(dest.dimension())
                && mc.f_91074_.m_20275_(dest.x(), dest.y(), dest.z()) < 64.0
                && mc.f_91073_.m_46805_(mc.f_91074_.m_20183_());
        timeline.advance(dt, ready, CorePresentationClock.serverRate());
        // The timeline can finish inside its own advance, and then there is nothing left to cue.
        if (!timeline.active()) {
            return;
        }
        TravelPresentation value = timeline.start();
        // The flag makes the departure cue fire once per trip, at the end of the same 0.18 s
        // window that menuOpacity fades over.
        if (!departure && !timeline.failed() && timeline.age() >= 0.18) {
            departure = true;
            cue(value.departureSound(), value);
            if (mc.f_91080_ instanceof UiSessionScreen screen
                    && !value.session().isEmpty()
                    && screen.sessionId().toString().equals(value.session())) {
                screen.m_7379_();
            }
        }
        if (timeline.takeArrivalCue()) {
            cue(value.arrivalSound(), value);
        }
        // Drops finished sounds so the list keeps only those still playing.
        sounds.removeIf(s -> !mc.m_91106_().m_120403_(s));
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        // Advancing here as well lets timing follow the frame rate, not only the tick rate.
        advance();
        if (!timeline.active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        TravelPresentation value = timeline.start();
        GuiGraphics g = event.getGuiGraphics();
        g.m_280168_().m_85836_();
        try {
            // Draw above the rest of the HUD.
            g.m_280168_().m_252880_(0.0F, 0.0F, 1000.0F);
            // Maps a 960x540 design space onto the scaled window; 1920x1080 gives a factor of 2 on
            // each axis.
            g.m_280168_().m_85841_(mc.m_91268_().m_85445_() / 960f, mc.m_91268_().m_85446_() / 540f, 1f);
            UiRenderContext ctx = new UiRenderContext(g, mc.f_91062_,
                    UiTheme.dark(), 0f);
            GachaGuiCanvas canvas = new GachaGuiCanvas(ctx, Map.of(), "championscore:minimalistic");
            TravelScene.draw(new PresentationCanvas(canvas, value.media(),
                    ChampionsLanguageBridge.selectedLanguage(mc)), timeline,
                    UiMotionStyle.reducedMotion()
                    || mc.f_91066_.m_231924_().m_231551_().doubleValue() == 0.0);
            g.m_280262_();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // Adds the timeline's FOV kick, scaled by the screen-effect setting.
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        if (timeline.active() && !UiMotionStyle.reducedMotion()
                && mc.f_91074_ != null && mc.f_91074_.m_6084_()
                && mc.m_91288_() == mc.f_91074_ && mc.f_91080_ == null) {
            // Clamped to 1–179; a FOV of 70 with a kick of 10 at scale 0.5 gives 75.
            event.setFOV(Math.max(1.0, Math.min(179.0,
                    event.getFOV() + timeline.kick()
                            * mc.f_91066_.m_231924_().m_231551_().doubleValue())));
        }
    }
}
