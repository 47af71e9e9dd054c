/*
 * Queues combat notices that arrive as JSON, draws each as a scaled card beside its world
 * position, and plays an optional sound cue. accept parses a notice, drops repeats by event id and
 * keeps at most three live notices and 512 remembered ids. capture saves the view and projection
 * matrices and the camera position during level rendering, and render uses them on each GUI frame
 * to project every notice point and to place its card clear of screen areas already taken. All
 * state is static and is reset by ensure whenever the client level object changes, and also on
 * logout.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.combat.CombatNotice;
import com.melvora.core.api.hud.HudDensity;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.AimReticle;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.hud.HudLayout;
import com.melvora.core.client.visual.MarkerProjection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Shows combat notices on the HUD next to the world position they refer to. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class CombatNoticeOverlay {
    /**
     * Pairs a notice with the System.nanoTime reading taken when it was queued; its age and expiry
     * are measured from that.
     */
    private record Entry(CombatNotice notice, long started) {}
    private static final Deque<Entry> notices = new ArrayDeque<>();
    /**
     * Insertion-ordered ids of accepted notices, so repeats are ignored and the oldest ids are
     * evicted first once there are more than 512.
     */
    private static final LinkedHashSet<UUID> seen = new LinkedHashSet<>();
    /**
     * Cues started here, kept so clear can stop them.
     */
    private static final List<SimpleSoundInstance> sounds = new ArrayList<>();
    /**
     * Level the stored state belongs to, compared by reference in ensure.
     */
    private static Object level;
    private static Matrix4f view;
    private static Matrix4f projection;
    private static Vec3 camera;
    /**
     * Time the matrices were captured; render draws nothing if they are more than 250 ms old, for
     * example while the level is not being rendered.
     */
    private static long sampled;
    /**
     * Time the last cue played; a new cue needs more than 180 ms since then.
     */
    private static long lastSound;

    private CombatNoticeOverlay() {}

    /** Parses a notice and queues it if it belongs to the current dimension and was not seen before. */
    public static void accept(String json) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs first so that a notice arriving after a level change is not mixed with state from
        // the previous level.
        ensure();
        CombatNotice n = CombatNotice.parse(json);
        // Notices for another dimension are dropped before their id is recorded, so the same id
        // can still be accepted later.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().toString().equals(n.dimension())) return;
        // add returns false for an id already present, so each event is shown once.
        if (!seen.add(n.eventId())) return;
        while (seen.size() > 512) seen.remove(seen.iterator().next());
        while (notices.size() >= 3) notices.removeFirst();
        long now = System.nanoTime();
        notices.addLast(new Entry(n, now));
        // Example: two notices 100 ms apart both show, but only the first plays a cue, because
        // lastSound moves only when a cue actually plays.
        if (!n.muted() && !n.sound().isBlank() && now - lastSound > 180_000_000L) {
            lastSound = now;
            // Prunes the list with the sound manager check before adding, so it does not keep
            // growing.
            sounds.removeIf(sound -> !mc.m_91106_().m_120403_(sound));
            SimpleSoundInstance cue = SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(new ResourceLocation(n.sound())), 1.15F, n.volume());
            sounds.add(cue);
            mc.m_91106_().m_120367_(cue);
        }
    }

    private static void ensure() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Compared by reference, so any new level object clears the queue, ids, matrices and cues,
        // even for the same dimension.
        if (current != level) { clear(); level = current; }
    }

    private static void clear() {
        notices.clear(); seen.clear(); view = null; projection = null;
        camera = null; sampled = 0; lastSound = 0;
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        // Stops every cue this class started.
        sounds.forEach(sm::m_120399_); sounds.clear();
    }

    /**
     * level is reset after clear so the next ensure compares against no level.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); level = null; }

    @SubscribeEvent public static void capture(RenderLevelStageEvent e) {
        // Only this stage supplies the matrices; every other stage is ignored.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ensure();
        // Copies the matrices so later changes to the pose stack do not alter the saved view.
        view = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        projection = new Matrix4f(e.getProjectionMatrix());
        camera = e.getCamera().m_90583_();
        sampled = System.nanoTime();
    }

    @SubscribeEvent public static void render(RenderGuiEvent.Post e) {
        ensure();
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // Expiry runs before the early return, so notices still age out while hidden. Example: a
        // 3-second notice queued 3.2 s ago is removed.
        notices.removeIf(item -> (now - item.started()) / 1_000_000_000.0 >= item.notice().seconds());
        // Draws nothing without a player, while a screen is open, when any of the checked options
        // is set, while the tab list or death cards own the HUD, or when no fresh matrices exist.
        if (notices.isEmpty() || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || mc.f_91066_.f_92063_ || mc.f_91066_.f_92099_.m_90857_()
                || ChampionsTabList.visible() || DeathCards.ownsHud()
                || view == null || now - sampled > 250_000_000L) return;
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        double scale = 0.8
                * HudDensity.factor(mc.m_91268_().m_85449_(), mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
        // Areas cards must avoid: reserved HUD areas, the reticle box and a 190 by 30 strip at the
        // bottom centre. Each placed card is added, so later cards avoid it too.
        List<UiRect> occupied = new ArrayList<>(HudLayout.reservations());
        occupied.add(AimReticle.box(sw, sh, 17));
        occupied.add(new UiRect(sw / 2 - 95, sh - 30, 190, 30));
        for (Entry entry : notices) {
            CombatNotice n = entry.notice();
            // The point is made relative to the captured camera position before projection.
            Vec3 point = new Vec3(n.x(), n.y(), n.z()).m_82546_(camera);
            MarkerProjection.Point p = MarkerProjection.project(point.f_82479_, point.f_82480_, point.f_82481_,
                    view, projection, sw, sh, 24);
            int w = (int) Math.ceil(CombatNoticeScene.WIDTH * scale);
            int h = (int) Math.ceil(CombatNoticeScene.height(n) * scale);
            // If the point cannot be projected or lands on the edge, the card goes to a fixed spot
            // at 56% and 53% of the screen. Otherwise it sits 14 px right of the point, centred
            // vertically on it.
            double x = p == null || p.edge() ? sw * 0.56 : p.x() + 14;
            double y = p == null || p.edge() ? sh * 0.53 : p.y() - h / 2.0;
            UiRect box = place(sw, sh, w, h, x, y, occupied);
            // A card with no free position is skipped for this frame only.
            if (box == null) continue;
            occupied.add(box);
            GuiGraphics g = e.getGuiGraphics();
            // The push is paired with the pop in finally, so the pose stack stays balanced even if
            // drawing throws.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(box.x(), box.y(), 220);
                g.m_280168_().m_85841_((float) scale, (float) scale, 1);
                var ctx = new UiRenderContext(g, mc.f_91062_, UiTheme.dark(), 0);
                CombatNoticeScene.draw(new GachaGuiCanvas(ctx, Map.of(),
                                "championscore:minimalistic"), n,
                        ChampionsLanguageBridge.selectedLanguage(mc),
                        (now - entry.started()) / 1_000_000_000.0,
                        n.reduced() || UiMotionStyle.reducedMotion()
                                || mc.f_91066_.m_231924_().m_231551_() == 0);
                g.m_280262_();
            } finally { g.m_280168_().m_85849_(); }
        }
    }

    /**
     * Tries six positions in order: the requested y, then h+7 below, then h+7 above, each at the
     * requested x and then shifted w+28 to the left. Each is clamped to 6 px from the left, top
     * and right edges and 34 px from the bottom. It returns the first one that keeps a 3 px gap
     * from every occupied rectangle, or null.
     */
    static UiRect place(int sw, int sh, int w, int h, double x, double y, List<UiRect> occupied) {
        for (int dy : new int[]{0, h + 7, -h - 7}) for (int dx : new int[]{0, -w - 28}) {
            UiRect box = new UiRect((int) Math.max(6, Math.min(sw - w - 6, x + dx)),
                    (int) Math.max(6, Math.min(sh - h - 34, y + dy)), w, h);
            // After clamping, this bound test fails only when the screen is too small for the
            // card, for example when sw is less than w+12.
            if (box.x() + w > sw - 6 || box.y() + h > sh - 6
                    || occupied.stream().anyMatch(r -> box.x() < r.right() + 3 && box.right() > r.x() - 3
                    && box.y() < r.bottom() + 3 && box.bottom() > r.y() - 3)) continue;
            return box;
        }
        return null;
    }
}
