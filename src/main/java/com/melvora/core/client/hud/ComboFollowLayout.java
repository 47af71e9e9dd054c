/*
 * Provides stateless geometry for placing a combo panel. project maps a camera-relative point to
 * 0..1 screen fractions, and side picks a left or right preference with a dead zone around the
 * centre. place tries ten candidate rects around the subject and keeps the lowest-scoring one that
 * safe accepts, and ease smooths movement from frame to frame. safe rejects a box that overlaps
 * the third-person subject, the square around the aim point, or the 3 px padding of any occupied
 * rect. The overloads without ax and ay use the screen centre as the aim point.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiRect;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Pure three-dimensional projection and dynamic safe placement for the combo HUD. */
public final class ComboFollowLayout {
   private ComboFollowLayout() {
   }

   public static ComboFollowLayout.Projected project(double x, double y, double z, Matrix4f view, Matrix4f projection) {
      Vector4f value = (new Vector4f((float)x, (float)y, (float)z, 1.0F)).mul(view).mul(projection);
      // Points with w at most 0.05 lie behind or too close to the camera; a NaN w passes the first
      // test but fails isFinite.
      if (!(value.w <= 0.05F) && Float.isFinite(value.w)) {
         double screenX = value.x / value.w;
         double screenY = value.y / value.w;
         // Points beyond 0.94 of the half-screen on either axis are rejected; inside that range y
         // is flipped to grow downward, so (0.5, 0.5) becomes (0.75, 0.25).
         return Double.isFinite(screenX) && Double.isFinite(screenY) && !(Math.abs(screenX) > 0.94D) && !(Math.abs(screenY) > 0.94D) ? new ComboFollowLayout.Projected((screenX + 1.0D) * 0.5D, (1.0D - screenY) * 0.5D) : null;
      } else {
         return null;
      }
   }

   public static int side(double projectedX, int width, int previous) {
      // Between 46% and 54% of the width the previous side is kept, with 0 treated as right; for
      // example, width 1000 and x 500 return the previous side.
      if (projectedX < (double)width * 0.46D) {
         return -1;
      } else {
         return projectedX > (double)width * 0.54D ? 1 : (previous == 0 ? 1 : previous);
      }
   }

   public static UiRect place(int sw, int sh, int w, int h, ComboFollowLayout.Subject subject, int side, List<UiRect> occupied) {
      return place(sw, sh, w, h, subject, side, occupied, (double)sw * 0.5D, (double)sh * 0.5D);
   }

   public static UiRect place(int sw, int sh, int w, int h, ComboFollowLayout.Subject subject, int side, List<UiRect> occupied, double ax, double ay) {
      // A panel wider or taller than the screen minus 16 px is never placed, and null is returned.
      if (w <= sw - 16 && h <= sh - 16) {
         double cx = subject.thirdPerson() ? subject.x() : (double)sw * 0.5D;
         double gap = Math.max(3.0D, (double)w * 0.1D);
         double cy = subject.thirdPerson() ? subject.y() : (double)sh * 0.5D + (double)h + gap;
         // For example, w 100 and sw 800 with a subject radius of 300 clamp to min(160, 300) =
         // 160, which stays above the floor of 10.
         double radius = subject.thirdPerson() ? Math.max((double)w * 0.1D, Math.min((double)sw * 0.2D, subject.radius())) : (double)w * 0.16D;
         UiRect best = null;
         double score = Double.MAX_VALUE;
         // The preferred side is tried first, and each side is tried at vertical shifts of 0, 1,
         // -1, 2 and -2 panel heights plus a gap.
         int[] directions = new int[]{side, -side};

         for(int directionIndex = 0; directionIndex < directions.length; ++directionIndex) {
            int direction = directions[directionIndex];
            int[] shifts = new int[]{0, 1, -1, 2, -2};
            int shiftCount = shifts.length;

            for(int shiftIndex = 0; shiftIndex < shiftCount; ++shiftIndex) {
               int shift = shifts[shiftIndex];
               int x = (int)Math.round(direction < 0 ? cx - radius - gap - (double)w : cx + radius + gap);
               int y = (int)Math.round(cy - (double)h * 0.5D + (double)shift * ((double)h + gap));
               // Clamping to an 8 px margin can push a box back onto the subject, which the safe
               // check below then rejects.
               x = Math.max(8, Math.min(sw - w - 8, x));
               y = Math.max(8, Math.min(sh - h - 8, y));
               UiRect box = new UiRect(x, y, w, h);
               if (safe(box, sw, sh, subject, occupied, ax, ay)) {
                  // The score is 20 per shift step plus 35 for the other side. A shift of 1 on the
                  // preferred side (20) beats the other side unshifted (35), which in turn beats a
                  // shift of 2 (40); ties keep the earlier candidate.
                  double distance = (double)(Math.abs(shift) * 20 + (direction == side ? 0 : 35));
                  if (distance < score) {
                     score = distance;
                     best = box;
                  }
               }
            }
         }

         // Null when every one of the ten candidates is unsafe.
         return best;
      } else {
         return null;
      }
   }

   public static boolean safe(UiRect box, int sw, int sh, ComboFollowLayout.Subject subject, List<UiRect> occupied) {
      return safe(box, sw, sh, subject, occupied, (double)sw * 0.5D, (double)sh * 0.5D);
   }

   public static boolean safe(UiRect box, int sw, int sh, ComboFollowLayout.Subject subject, List<UiRect> occupied, double ax, double ay) {
      if (subject.thirdPerson()) {
         double r = Math.max((double)box.width() * 0.1D, Math.min((double)sw * 0.2D, subject.radius()));
         // The subject zone reaches r pixels to each side and one box height above and below the
         // subject point.
         if (box.x() < subject.x() + r && box.right() > subject.x() - r && box.y() < subject.y() + (double)box.height() && box.bottom() > subject.y() - (double)box.height()) {
            return false;
         }
      }

      // The aim square's half-size is at least 4 px; for example, a box width of 100 gives 13,
      // which makes a 26 px square.
      int aim = Math.max(4, (int)Math.ceil((double)box.width() * 0.13D));
      return !intersects(box, new UiRect((int)Math.round(ax) - aim, (int)Math.round(ay) - aim, aim * 2, aim * 2)) && occupied.stream().noneMatch((r) -> {
         return intersects(box, r);
      });
   }

   public static boolean intersects(UiRect a, UiRect b) {
      // Boxes count as touching within 3 px, so panels keep a small gap between them.
      return a.x() < b.right() + 3 && a.right() + 3 > b.x() && a.y() < b.bottom() + 3 && a.bottom() + 3 > b.y();
   }

   public static double ease(double from, double to, double delta) {
      // t = 1 - e^(-14·dt), with dt clamped to 0..0.1; dt 1/60 gives about 0.208, dt 0.1 gives
      // about 0.753, and a negative dt gives 0.
      double t = -Math.expm1(-14.0D * Math.max(0.0D, Math.min(0.1D, delta)));
      return from + (to - from) * t;
   }

   public static record Projected(double x, double y) {
   }

   public static record Subject(double x, double y, double radius, boolean thirdPerson) {
   }
}
