/*
 * Reports the on-screen aim point by calling a static reticle() method on an optional crosshair
 * class, which is looked up once by reflection and then cached. position() returns that point only
 * when the point has at least two finite coordinates, and otherwise returns null. x, y and box
 * fall back to the screen centre whenever position() is null. A failed lookup or any exception
 * thrown by the call is swallowed and counts as no point, so callers never see an error from it.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiRect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Current third-person aim coordinate supplied by the crosshair module. */
public final class AimReticle {
   private static final int RIGHT_EXTRA = 8;
   /**
    * The handle is written before resolved is set, and both fields are volatile, so a thread that
    * sees resolved as true also sees the final handle, which is null when the lookup failed.
    */
   private static volatile MethodHandle reticle;
   private static volatile boolean resolved;

   private AimReticle() {
   }

   public static float[] position() {
      MethodHandle value = handle();
      if (value == null) {
         return null;
      } else {
         try {
            float[] point = (float[])value.invokeExact();
            // A missing array, one shorter than two, or one holding NaN or infinite coordinates is
            // rejected; for example, {NaN, 5} yields null.
            return point != null && point.length >= 2 && Float.isFinite(point[0]) && Float.isFinite(point[1]) ? point : null;
         } catch (Throwable ignored) {
            return null;
         }
      }
   }

   public static double x(int width) {
      float[] point = position();
      return point == null ? width / 2.0D : point[0];
   }

   public static double y(int height) {
      float[] point = position();
      return point == null ? height / 2.0D : point[1];
   }

   public static UiRect box(int width, int height, int half) {
      float[] point = position();
      int centreX = point == null ? width / 2 : Math.round(point[0]);
      int centreY = point == null ? height / 2 : Math.round(point[1]);
      int left = Math.max(0, centreX - half);
      int top = Math.max(0, centreY - half);
      // Only a real reticle point widens the box 8 pixels to the right; for example, width 100,
      // point (50, 40) and half 10 give left 40, top 30, right 68 and bottom 50.
      int right = Math.min(width, centreX + half + (point == null ? 0 : 8));
      int bottom = Math.min(height, centreY + half);
      // Width and height are floored at 1, so a point at or past a screen edge still gives a
      // non-empty rect.
      return new UiRect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
   }

   private static MethodHandle handle() {
      if (resolved) {
         return reticle;
      } else {
         // Double-checked locking makes the reflective lookup run at most once, even when several
         // threads arrive together.
         synchronized(AimReticle.class) {
            if (!resolved) {
               try {
                  Class<?> crosshair = Class.forName("com.dragonminez.client.gui.hud.ChampionsCrosshair");
                  reticle = MethodHandles.publicLookup().findStatic(crosshair, "reticle", MethodType.methodType(float[].class));
               } catch (ReflectiveOperationException | LinkageError missing) {
                  reticle = null;
               }

               resolved = true;
               return reticle;
            } else {
               return reticle;
            }
         }
      }
   }
}
