/*
 * Easing curves for floating text: smooth is a clamped smoothstep that pop and fade build on, and
 * drift is a quadratic ease-out of progress.
 */
package com.melvora.core.client.visual;

/** Pure animation math. */
final class FloatingTextMotion {
  private FloatingTextMotion() {}

  static float smooth(float t) {
    t = Math.max(0.0F, Math.min(1.0F, t));
    return t * t * (3.0F - 2.0F * t);
  }

  static float pop(float age, float peak, boolean reducedMotion) {
    if (reducedMotion) {
      return 1.0F;
    }
    // Scale rises from 0.78 to peak over 1.5 units of age, then decays back toward 1 with a
    // 2.4-unit time constant.
    if (age < 1.5F) {
      return 0.78F + (peak - 0.78F) * smooth(age / 1.5F);
    }
    return 1.0F + (peak - 1.0F) * (float) Math.exp(-(age - 1.5F) / 2.4F);
  }

  static float fade(float age, float remaining, float fadeTicks) {
    return smooth(age / 1.2F) * smooth(remaining / fadeTicks);
  }

  static float drift(float progress) {
    return 1.0F - (float) Math.pow(1.0F - Math.max(0.0F, Math.min(1.0F, progress)), 2.0D);
  }
}
