/*
 * Replaces the vanilla player list overlay with an animated list drawn by
 * ChampionsPlayerListRenderer. While that list is showing, it also cancels the chat panel and a
 * fixed set of other overlays. render cancels every PLAYER_LIST pre-render event, advances the
 * shared TabListMotion by the measured frame time, and draws only while the motion's opacity is
 * above 0.001. lastFrame and level are static state shared by render, visible and logout, and
 * visible() is true only if a frame was drawn in the last 250 ms. logout clears that state so the
 * next session starts closed.
 */
package com.melvora.core.client.hud;

import com.melvora.core.api.hud.HudDensity;
import com.melvora.core.client.ui.ChampionsPlayerListRenderer;
import com.melvora.core.client.ui.UiMotionStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "championscore",
   value = {Dist.CLIENT}
)
public final class ChampionsTabList {
   private static final TabListMotion MOTION = new TabListMotion();
   // Overlay paths that isolateHud cancels while the list owns the HUD, but only when the
   // overlay's namespace matches the one checked there; other namespaces are never hidden by this
   // set.
   private static final Set<String> OCCLUDED_DMZ_HUDS = Set.of("portrait_hud", "championshud", "xenoversehud", "alternativehud", "scouterhud", "techniquehud", "champions_mission_hud", "champions_notifications", "technique_charge_hud", "champions_mission_markers", "beam_clash_hud");
   private static long lastFrame;
   private static Object level;

   private ChampionsTabList() {
   }

   public static boolean visible() {
      // 250,000,000 ns is 250 ms, so a list that has faded in but stopped receiving render events
      // counts as hidden after a quarter second.
      return MOTION.opacity() > 0.001D && System.nanoTime() - lastFrame < 250000000L;
   }

   public static boolean ownsHud() {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91080_ == null && minecraft.f_91073_ != null && minecraft.f_91074_ != null && minecraft.m_91403_() != null && !minecraft.f_91066_.f_92062_ && !minecraft.f_91066_.f_92063_) {
         // This repeats the open test from render, so other overlays are hidden on the very frame
         // the list starts opening, before visible() has become true.
         return visible() || minecraft.f_91066_.f_92099_.m_90857_() && (!minecraft.m_91090_() || minecraft.m_91403_().m_105142_().size() > 1 || minecraft.f_91073_.m_6188_().m_83416_(0) != null);
      } else {
         return false;
      }
   }

   // Lowest priority makes this listener run after listeners with higher priority have handled the
   // same event.
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void isolateHud(RenderGuiOverlayEvent.Pre event) {
      if (ownsHud()) {
         ResourceLocation id = event.getOverlay().id();
         // The chat panel is hidden in any namespace, while the other overlays are hidden only
         // when both their namespace and their path match.
         if (id.equals(VanillaGuiOverlay.CHAT_PANEL.id()) || "dragonminez".equals(id.m_135827_()) && OCCLUDED_DMZ_HUDS.contains(id.m_135815_())) {
            event.setCanceled(true);
         }

      }
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
      // Resetting here means a reconnect never resumes a half-faded list from the last session.
      MOTION.reset();
      lastFrame = 0L;
      level = null;
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void render(RenderGuiOverlayEvent.Pre event) {
      if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id())) {
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91073_ != null && minecraft.f_91074_ != null && minecraft.m_91403_() != null && !minecraft.f_91066_.f_92062_ && minecraft.f_91080_ == null && !minecraft.f_91066_.f_92063_) {
            long now = System.nanoTime();
            // The first frame after a reset assumes 1/60 s. For example, a 400 ms gap gives dt
            // 0.4, which is over 0.25, so the motion resets and dt falls back to 1/60.
            double dt = lastFrame == 0L ? 0.016666666666666666D : (double)(now - lastFrame) / 1.0E9D;
            // A change of level also restarts the animation, so a new world starts with the list
            // closed rather than mid-fade.
            if (level != minecraft.f_91073_ || dt > 0.25D) {
               MOTION.reset();
               dt = 0.016666666666666666D;
               level = minecraft.f_91073_;
            }

            lastFrame = now;
            Scoreboard scoreboard = minecraft.f_91073_.m_6188_();
            Objective sidebarObjective = scoreboard.m_83416_(0);
            boolean open = minecraft.f_91066_.f_92099_.m_90857_() && (!minecraft.m_91090_() || minecraft.m_91403_().m_105142_().size() > 1 || sidebarObjective != null);
            boolean reduced = UiMotionStyle.reducedMotion() || minecraft.f_91066_.m_231924_().m_231551_() == 0.0D;
            MOTION.advance(open, dt, reduced);
            // In this branch the vanilla draw is always cancelled; the list object still receives
            // open-or-fading, so it keeps being treated as active while it fades out.
            event.setCanceled(true);
            PlayerTabOverlay list = minecraft.f_91065_.m_93088_();
            list.m_94556_(open || MOTION.opacity() > 0.001D);
            if (!(MOTION.opacity() <= 0.001D)) {
               GuiGraphics g = event.getGuiGraphics();
               int width = minecraft.m_91268_().m_85445_();
               float density = HudDensity.factor(minecraft.m_91268_().m_85449_(), minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
               // Layout is done in logical units, the pixel width divided by density; for example,
               // width 480 at density 1.5 gives 320, and the pose scale below multiplies the
               // density back in.
               int logicalWidth = Math.round((float)width / density);
               g.m_280262_();
               g.m_280168_().m_85836_();
               // The colour is copied before drawing so the finally block can restore it even if
               // the renderer throws.
               float[] previousColor = RenderSystem.getShaderColor().clone();

               try {
                  RenderSystem.enableBlend();
                  RenderSystem.defaultBlendFunc();
                  float scale = (float)(reduced ? 1.0D : MOTION.scale());
                  // First the pose is moved to the top centre plus the animation offset, then
                  // scaled about that point, and then shifted left by half the logical width, so
                  // the renderer can draw from x 0 to logicalWidth and still appear centred.
                  g.m_280168_().m_85837_((double)width / 2.0D, 10.0D + MOTION.offset(), 0.0D);
                  g.m_280168_().m_85841_(scale * density, scale * density, 1.0F);
                  g.m_280168_().m_85837_((double)(-logicalWidth) / 2.0D, -10.0D, 0.0D);
                  g.m_280246_(1.0F, 1.0F, 1.0F, (float)MOTION.opacity());
                  ChampionsPlayerListRenderer.render(g, list, logicalWidth, Math.round((float)minecraft.m_91268_().m_85446_() / density), scoreboard, sidebarObjective);
                  g.m_280262_();
               } finally {
                  // The finally block restores the saved colour and closes the pose call made
                  // before the try, so later overlays start from an unchanged state.
                  g.m_280262_();
                  g.m_280246_(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
                  g.m_280168_().m_85849_();
               }

            }
         } else {
            // Whenever the gate fails, the animation and frame clock are cleared, so a later open
            // starts from closed, and the vanilla list is still suppressed.
            MOTION.reset();
            lastFrame = 0L;
            minecraft.f_91065_.m_93088_().m_94556_(false);
            event.setCanceled(true);
         }
      }
   }
}
