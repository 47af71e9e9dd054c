/*
 * Holds one soul's immutable healing settings: a senzu stock, an automatic-use switch and health
 * threshold, a regeneration rate, a delay after damage, and the first tick a senzu may be used
 * again. Each modifier builds a new record, and the compact constructor checks it again. Paired
 * double and BigDecimal methods make the same decisions about using a senzu and about how much to
 * regenerate.
 */
package com.melvora.core.server.soul;

import java.math.BigDecimal;

public record SoulCare(int version, int stock, boolean automatic,
    int threshold, double regenerationPercent, int damageDelaySeconds,
    long nextSenzuTick) {
  public SoulCare {
    if (version != 1 || stock < 0 || stock > 64 || threshold < 10 || threshold > 90
        || !Double.isFinite(regenerationPercent)
        || regenerationPercent < 0 || regenerationPercent > 100
        || damageDelaySeconds < 0 || damageDelaySeconds > 3_600
        || nextSenzuTick < 0) {
      throw new IllegalArgumentException("soul_care");
    }
  }

  /**
   * Starts with no stock, automatic use at 30% health, regeneration of 0.10% of maximum per call,
   * a 10-second damage delay, and no cooldown.
   */
  public static SoulCare defaults() {
    return new SoulCare(1, 0, true, 30, 0.10D, 10, 0);
  }

  /**
   * The value must also fit the record's 0–64 range, so the tighter of nativeStackLimit and 64
   * applies.
   */
  public SoulCare stock(int value, int nativeStackLimit) {
    if (nativeStackLimit < 1 || value > nativeStackLimit) throw new IllegalArgumentException("senzu_capacity");
    return new SoulCare(version, value, automatic, threshold, regenerationPercent,
        damageDelaySeconds, nextSenzuTick);
  }

  /**
   * The percent becomes the threshold, so a value outside 10–90 throws.
   */
  public SoulCare automatic(boolean enabled, int percent) {
    return new SoulCare(version, stock, enabled, percent, regenerationPercent,
        damageDelaySeconds, nextSenzuTick);
  }

  public SoulCare regeneration(double percent, int delaySeconds) {
    return new SoulCare(version, stock, automatic, threshold, percent,
        delaySeconds, nextSenzuTick);
  }

  /**
   * A soul at full health never uses a senzu. With health 6 of 20, the ratio is 30%, which is at
   * or below the default threshold of 30, so it fires if stock and cooldown allow.
   */
  public boolean shouldUseSenzu(double health, double maximum, long tick) {
    return validHealth(health, maximum) && health < maximum
        && automatic && stock > 0 && tick >= nextSenzuTick
        && health / maximum * 100D <= threshold;
  }

  /**
   * The next allowed tick saturates at Long.MAX_VALUE instead of overflowing; tick 100 with a
   * cooldown of 200 gives 300.
   */
  public SoulCare consumed(long tick, int cooldownTicks) {
    if (stock < 1 || tick < 0 || cooldownTicks < 0) {
      throw new IllegalArgumentException("senzu_consumption");
    }
    long next = tick > Long.MAX_VALUE - cooldownTicks
        ? Long.MAX_VALUE : tick + cooldownTicks;
    return new SoulCare(version, stock - 1, automatic, threshold,
        regenerationPercent, damageDelaySeconds, next);
  }

  /**
   * Compares health×100 with maximum×threshold to avoid division: health 6 of 20 at threshold 30
   * gives 600 ≤ 600, so it is true.
   */
  public boolean shouldUseSenzu(BigDecimal health, BigDecimal maximum, long tick) {
    return validHealth(health, maximum) && health.compareTo(maximum) < 0
        && automatic && stock > 0 && tick >= nextSenzuTick()
        && health.multiply(BigDecimal.valueOf(100))
            .compareTo(maximum.multiply(BigDecimal.valueOf(threshold))) <= 0;
  }

  /**
   * Seconds become ticks at 20 per second, so a 10-second delay needs 200 ticks since the last
   * damage. Maximum 20 at 0.10% gives 0.02, capped by the missing health: at 19.99 the result is
   * 0.01.
   */
  public BigDecimal regenerationAmount(BigDecimal health, BigDecimal maximum,
      long tick, long lastDamageTick) {
    if (!validHealth(health, maximum) || tick < lastDamageTick
        || tick - lastDamageTick < damageDelaySeconds * 20L) return BigDecimal.ZERO;
    return maximum.multiply(BigDecimal.valueOf(regenerationPercent))
        .movePointLeft(2).min(maximum.subtract(health));
  }

  /**
   * Zero health counts as invalid, so a dead soul never regenerates.
   */
  private static boolean validHealth(BigDecimal health, BigDecimal maximum) {
    return health != null && maximum != null && health.signum() > 0
        && maximum.signum() > 0 && health.compareTo(maximum) <= 0;
  }

  /**
   * Follows the BigDecimal version with double arithmetic.
   */
  public double regenerationAmount(double health, double maximum,
      long tick, long lastDamageTick) {
    if (!validHealth(health, maximum) || tick < lastDamageTick
        || tick - lastDamageTick < damageDelaySeconds * 20L) return 0;
    return Math.min(maximum - health,
        maximum * (regenerationPercent / 100D));
  }

  private static boolean validHealth(double health, double maximum) {
    return Double.isFinite(health) && Double.isFinite(maximum)
        && maximum > 0 && health > 0 && health <= maximum;
  }
}
