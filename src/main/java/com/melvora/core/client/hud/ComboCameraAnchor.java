/*
 * Keeps a combo panel beside the player on screen in third-person view. At the AFTER_PARTICLES
 * stage, capture projects a point above the player's position into 0..1 screen fractions, measures
 * the player's width on screen, and stores the result in a static Sample that is cleared on each
 * pass through that stage. rectangle, called on an instance, turns the latest Sample into a
 * Subject, asks ComboFollowLayout for a spot clear of the player, the aim reticle and the occupied
 * rects, and then eases its own position toward that spot. A Sample older than 250 ms or from
 * another world is ignored, and the panel then uses the centred layout.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.client.ui.UiRect;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

/** Captures the player through the perspective-aware third-person projection of each rendered frame. */
@Mod.EventBusSubscriber(
   modid = "championscore",
   value = {Dist.CLIENT}
)
public final class ComboCameraAnchor {
   // Written by capture and read by rectangle; because it is static, every instance shares the
   // same latest sample.
   private static Sample sample;
   // Preferred side, -1 or 1, kept between calls so that ComboFollowLayout.side can hold it steady
   // near the screen centre.
   private int side = 1;
   private int lastWidth;
   private int lastHeight;
   // NaN means no previous position, so the next target found is snapped to rather than eased
   // toward.
   private double x = Double.NaN;
   private double y;
   private long time;
   private Object world;

   @SubscribeEvent
   public static void capture(RenderLevelStageEvent e) {
      if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
         Minecraft minecraft = Minecraft.m_91087_();
         // Cleared first so that any early return leaves no stale sample for this frame.
         sample = null;
         if (minecraft.f_91074_ != null && minecraft.f_91073_ != null && !minecraft.f_91066_.m_92176_().m_90612_()) {
            if (minecraft.m_91288_() != minecraft.f_91074_) {
               return;
            }

            Vec3 origin = minecraft.f_91074_.m_20318_(e.getPartialTick());
            Vec3 camera = e.getCamera().m_90583_();
            Vec3 point = origin.m_82520_(0.0D, (double)minecraft.f_91074_.m_20206_() * 0.57D, 0.0D).m_82546_(camera);
            ComboFollowLayout.Projected projected = ComboFollowLayout.project(point.f_82479_, point.f_82480_, point.f_82481_, e.getPoseStack().m_85850_().m_252922_(), e.getProjectionMatrix());
            if (projected == null) {
               return;
            }

            // The projected x lies in 0..1, and mapping it back to -1..1 lets the corner loop
            // compare values in clip-space units.
            double centre = projected.x() * 2.0D - 1.0D;
            double radius = 0.0D;
            double extent = (double)minecraft.f_91074_.m_20205_() * 0.65D;
            double[] offsetsX = new double[]{-extent, extent};
            int countX = offsetsX.length;

            for(int indexX = 0; indexX < countX; ++indexX) {
               double offsetX = offsetsX[indexX];
               double[] offsetsZ = new double[]{-extent, extent};
               int countZ = offsetsZ.length;

               for(int indexZ = 0; indexZ < countZ; ++indexZ) {
                  double offsetZ = offsetsZ[indexZ];
                  // Four corners at ±extent around the point on the x and z axes are projected.
                  // Their largest clip-space x distance from the centre, halved, becomes the
                  // radius as a fraction of screen width; for example, a corner at 0.3 against a
                  // centre of 0.1 gives 0.1.
                  Vector4f corner = (new Vector4f((float)(point.f_82479_ + offsetX), (float)point.f_82480_, (float)(point.f_82481_ + offsetZ), 1.0F)).mul(e.getPoseStack().m_85850_().m_252922_()).mul(e.getProjectionMatrix());
                  // Corners behind or very near the camera (w at most 0.05) are skipped, so a
                  // radius of 0 remains possible.
                  if (corner.w > 0.05F && Float.isFinite(corner.x / corner.w)) {
                     radius = Math.max(radius, Math.abs((double)(corner.x / corner.w) - centre) * 0.5D);
                  }
               }
            }

            sample = new Sample(minecraft.f_91073_, projected.x(), projected.y(), radius, System.nanoTime());
         }
      }
   }

   public UiRect rectangle(int sw, int sh, int w, int h, List<UiRect> occupied) {
      Minecraft minecraft = Minecraft.m_91087_();
      long now = System.nanoTime();
      Sample current = sample;
      boolean third = !minecraft.f_91066_.m_92176_().m_90612_() && minecraft.m_91288_() == minecraft.f_91074_ && current != null && current.world() == minecraft.f_91073_ && now - current.time() < 250000000L;
      // Third-person coordinates become pixels, with x and radius scaled by width and y by height;
      // the fallback is a centred subject with a fixed 20 px radius.
      ComboFollowLayout.Subject subject = third ? new ComboFollowLayout.Subject(current.x() * (double)sw, current.y() * (double)sh, current.radius() * (double)sw, true) : new ComboFollowLayout.Subject((double)sw * 0.5D, (double)sh * 0.5D, 20.0D, false);
      // Outside third person the side is forced to the right (1).
      this.side = third ? ComboFollowLayout.side(subject.x(), sw, this.side) : 1;
      double ax = AimReticle.x(sw);
      double ay = AimReticle.y(sh);
      UiRect target = ComboFollowLayout.place(sw, sh, w, h, subject, this.side, occupied, ax, ay);
      if (target == null) {
         // Clearing x forces a snap the next time a target is found.
         this.x = Double.NaN;
         return null;
      } else {
         // Large changes snap instead of gliding; for example, with sw 800, a jump of more than
         // 320 px goes straight to the target.
         boolean snap = this.world != minecraft.f_91073_ || sw != this.lastWidth || sh != this.lastHeight || !Double.isFinite(this.x) || now - this.time > 250000000L || Math.hypot(target.x() - this.x, target.y() - this.y) > (double)sw * 0.4D || UiMotionStyle.reducedMotion();
         if (snap) {
            this.x = (double)target.x();
            this.y = (double)target.y();
         } else {
            double dt = (double)(now - this.time) / 1.0E9D;
            // ease caps dt at 0.1 s, so a slow frame moves the panel at most about 75% of the way
            // to the target.
            this.x = ComboFollowLayout.ease(this.x, (double)target.x(), dt);
            this.y = ComboFollowLayout.ease(this.y, (double)target.y(), dt);
         }

         this.time = now;
         this.world = minecraft.f_91073_;
         this.lastWidth = sw;
         this.lastHeight = sh;
         UiRect smooth = new UiRect((int)Math.round(this.x), (int)Math.round(this.y), w, h);
         // The eased rect lies between the old and new spots and may cover the player, the reticle
         // or another panel, so it is checked again and replaced by the target if it is not safe.
         if (!ComboFollowLayout.safe(smooth, sw, sh, subject, occupied, ax, ay)) {
            this.x = (double)target.x();
            this.y = (double)target.y();
            return target;
         } else {
            return smooth;
         }
      }
   }

   private static record Sample(Object world, double x, double y, double radius, long time) {
   }
}
