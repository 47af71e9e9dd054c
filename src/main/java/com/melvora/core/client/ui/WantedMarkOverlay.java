/*
 * Keeps a table of wanted marks per target player, filled from packets, and draws up to eight of
 * them as plates above nearby players during the GUI pass. accept stores or removes marks, capture
 * snapshots the view and projection matrices and camera position after particles render each
 * frame, and render prunes stale entries, projects each target's head position with that snapshot
 * and draws. ensure wipes the table and snapshot whenever the client level object changes, and
 * logout does the same on disconnect.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.combat.WantedMark;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.AimReticle;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.visual.MarkerProjection;
import com.melvora.core.network.WantedMarkPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws wanted-mark plates above nearby, visible marked players, using the
 * camera matrices captured during level rendering to project their positions.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "championscore")
public final class WantedMarkOverlay {
  /**
   * generation identifies one mark run; started drives the fade-in and survives refreshes of the
   * same generation, while refreshed drives expiry and fade-out.
   */
  private record Entry(UUID generation, WantedMark mark, long started, long refreshed) {}
  private static final Map<UUID, Entry> entries = new HashMap<>();
  private static Object level; private static org.joml.Matrix4f view, projection; private static net.minecraft.world.phys.Vec3 camera;
  private static long sampled;
  private WantedMarkOverlay() {}

  private static void ensure() {
    var current = Minecraft.m_91087_().f_91073_;
    if (current != level) { entries.clear(); view = null; camera = null; level = current; }
  }

  public static void accept(WantedMarkPacket packet) {
    ensure();
    if (packet.json().isEmpty()) { entries.remove(packet.target()); return; }
    // At most 64 distinct targets are held; when full, new targets are ignored but existing ones
    // still update.
    if (!entries.containsKey(packet.target()) && entries.size() >= 64) return;
    long now = System.nanoTime(); var old = entries.get(packet.target());
    // A packet with a new generation restarts the fade-in; one with the same generation keeps the
    // old start time.
    entries.put(packet.target(), new Entry(packet.generation(), WantedMark.parse(packet.json()),
        old != null && old.generation.equals(packet.generation()) ? old.started : now, now));
  }
  @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { entries.clear(); level = null; view = null; camera = null; }
  @SubscribeEvent public static void capture(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    // The matrices are copied so later pose-stack changes during the frame cannot alter the
    // snapshot that render uses.
    ensure(); view = new org.joml.Matrix4f(event.getPoseStack().m_85850_().m_252922_());
    projection = new org.joml.Matrix4f(event.getProjectionMatrix()); camera = event.getCamera().m_90583_();
    sampled = System.nanoTime();
  }

  @SubscribeEvent public static void render(RenderGuiEvent.Post event) {
    // Entries not refreshed within 1.2 s are dropped here, whether or not they would have been
    // drawn.
    ensure(); long now = System.nanoTime(); entries.values().removeIf(value -> now - value.refreshed > 1_200_000_000L);
    var minecraft = Minecraft.m_91087_();
    // Nothing is drawn while the tab list or death cards own the HUD, before any snapshot exists,
    // or when the snapshot is older than 250 ms.
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_
        || minecraft.f_91066_.f_92063_ || minecraft.f_91066_.f_92099_.m_90857_() || ChampionsTabList.visible()
        || DeathCards.ownsHud() || view == null || now - sampled > 250_000_000L) return;
    int width = minecraft.m_91268_().m_85445_(), height = minecraft.m_91268_().m_85446_(), drawn = 0;
    // Plates shrink at large GUI scales: at scale 4 they draw at half size, at scale 2 or below at
    // full size.
    double scale = Math.min(1.0, 2.0 / minecraft.m_91268_().m_85449_());
    // Targets are ordered by the value of m_20280_ against the local player, with unknown players
    // sorted last, so the eight-plate limit keeps the nearest.
    for (var item : entries.entrySet().stream().sorted(Comparator.comparingDouble(value -> {
      var target = minecraft.f_91073_.m_46003_(value.getKey());
      return target == null ? Double.MAX_VALUE : minecraft.f_91074_.m_20280_(target);
    })).toList()) {
      var target = minecraft.f_91073_.m_46003_(item.getKey());
      if (target == null || target == minecraft.f_91074_ || target.m_5833_() || !target.m_6084_()
          || target.m_20177_(minecraft.f_91074_) || minecraft.f_91074_.m_20280_(target) > 2304
          || !minecraft.f_91074_.m_142582_(target)) continue;
      // Anchor sits 0.85 above the target's height, expressed relative to the camera position the
      // matrices expect.
      var pos = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() + 0.85, 0).m_82546_(camera);
      var point = MarkerProjection.project(pos.f_82479_, pos.f_82480_, pos.f_82481_, view, projection, width, height, 12);
      if (point == null || point.edge()) continue;
      var entry = item.getValue();
      // Example: 0.09 s after start and 1.1 s since refresh gives 0.5 × 0.5 = 0.25 opacity.
      double alpha = Math.min(1.0, (now - entry.started) / 1_000_000_000.0 / 0.18)
          * Math.min(1.0, (1.2 - (now - entry.refreshed) / 1_000_000_000.0) / 0.2);
      var graphics = event.getGuiGraphics(); graphics.m_280168_().m_85836_();
      try {
        // The 144×24 plate centres on the point and is clamped 4 px inside the screen; at scale
        // 0.5 and point.x 10, 10 − 36 = −26 clamps to 4.
        double x = Math.max(4.0, Math.min(width - 144.0 * scale - 4.0, point.x() - 72.0 * scale));
        double y = Math.max(4.0, point.y() - 24.0 * scale); UiRect crosshair = AimReticle.box(width, height, 12);
        // Move the plate above (or below) the crosshair area when they overlap
        if (x < crosshair.right() && x + 144.0 * scale > crosshair.x() && y < crosshair.bottom() && y + 24.0 * scale > crosshair.y())
          y = crosshair.y() - 24.0 * scale - 2 >= 4 ? crosshair.y() - 24.0 * scale - 2 : crosshair.bottom() + 2;
        // Translate then scale, so drawing below uses unscaled plate-local coordinates; z 180
        // lifts it above earlier GUI layers.
        graphics.m_280168_().m_85837_(x, y, 180); graphics.m_280168_().m_85841_((float) scale, (float) scale, 1);
        var canvas = new OpacityCanvas(new GachaGuiCanvas(new UiRenderContext(graphics, minecraft.f_91062_, UiTheme.dark(), 0), Map.of(), "championscore:minimalistic"), alpha);
        ChampionsPortalStyle.plate(canvas, 0, 0, 144, 24, 3, -1072686043);
        GachaScene.rect(canvas, 5, 0, 18, 1, -1197964);
        String language = ChampionsLanguageBridge.selectedLanguage(minecraft);
        canvas.text(entry.mark.media().text(entry.mark.title(), language), 6, 3, 8.0, -1197964, false, 132);
        canvas.text(CombatNoticeScene.count(entry.mark.amount(), 1.0, true) + " " + entry.mark.media().text(entry.mark.resource(), language), 6, 13, 9.0, -1777967, false, 132);
        graphics.m_280262_();
      } finally { graphics.m_280168_().m_85849_(); }
      if (++drawn >= 8) break;
    }
  }
}
