/*
 * Keeps the eased state of the combo readout. retarget takes a new model, advance moves time
 * forward, and the value methods return the interpolated damage and hit count for the current
 * frame. Damage is stored as a mantissa over a power of 1000, so very large totals fit in a
 * double. When the target's scale changes, the value on screen is rescaled so easing carries on
 * from it. A new epoch, fewer hits or a lower total restarts the easing from zero.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.hud.ComboHudModel;

import java.math.BigDecimal;

/** Eases the combo HUD's damage and hit count toward each new model instead of replaying growth from zero. */
final class ComboHudMotion {
    private static final double DURATION = 0.22;
    private BigDecimal total = BigDecimal.ZERO;
    private String targetText = "0";
    /**
     * Starts at Long.MIN_VALUE so the first model almost always counts as a change.
     */
    private long epoch = Long.MIN_VALUE;
    private int exponent;
    private int targetHits;
    private double fromDamage, targetDamage;
    private double fromHits;
    /**
     * Starts finished, so nothing animates before the first retarget.
     */
    private double age = DURATION;

    boolean retarget(ComboHudModel model) {
        BigDecimal next = new BigDecimal(model.total());
        // An unchanged model leaves the current easing alone and returns false.
        if (epoch == model.epoch() && targetHits == model.hits() && total.compareTo(next) == 0) return false;
        boolean restart = epoch != model.epoch() || model.hits() < targetHits || next.compareTo(total) < 0;
        // The shown values are sampled before any field is overwritten.
        double shownDamage = damageValue(false);
        double shownHits = hitValue(false);
        // Takes the number of digits before the decimal point minus one and rounds it down to a
        // multiple of 3. For 1234567: precision 7 and scale 0 give 6, so targetDamage becomes
        // 1.234567. A total of 0.5 gives exponent 0.
        int nextExponent = Math.max(0, (next.precision() - next.scale() - 1) / 3) * 3;
        // Rescales the current value to the new exponent. Example: 999 shown at exponent 3 becomes
        // 0.999 at exponent 6.
        fromDamage = restart ? 0.0 : shownDamage * Math.pow(10.0, exponent - nextExponent);
        fromHits = restart ? 0.0 : shownHits;
        targetDamage = next.movePointLeft(nextExponent).doubleValue();
        exponent = nextExponent; targetHits = model.hits(); total = next;
        targetText = model.displayTotal(); epoch = model.epoch(); age = 0.0;
        return true;
    }

    /**
     * Negative deltas are ignored and age is capped at DURATION.
     */
    void advance(double delta) { age = Math.min(DURATION, age + Math.max(0.0, delta)); }

    private double progress(boolean reduced) {
        return reduced ? 1.0 : 1.0 - Math.pow(1.0 - Math.min(1.0, age / DURATION), 3.0);
    }

    double damageValue(boolean reduced) { return fromDamage + (targetDamage - fromDamage) * progress(reduced); }
    double hitValue(boolean reduced) { return fromHits + (targetHits - fromHits) * progress(reduced); }
    /**
     * Floors the count while easing, so it never shows a hit that has not been reached.
     */
    int hits(boolean reduced) { return reduced || age >= DURATION ? targetHits : (int) Math.floor(hitValue(false)); }

    private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp"};

    /**
     * While easing, the value is normalised into the range 1 to 1000 and cut to one decimal.
     * Example: 0.85 at exponent 6 becomes 850 at exponent 3 and reads 850K. Exponents past Sp
     * print as E followed by the exponent.
     */
    String damage(boolean reduced) {
        if (reduced || age >= DURATION) return targetText;
        double value = damageValue(false);
        int shownExponent = exponent;
        while (value > 0.0 && value < 1.0 && shownExponent >= 3) { value *= 1000.0; shownExponent -= 3; }
        while (value >= 1000.0) { value /= 1000.0; shownExponent += 3; }
        if (value <= 0.0) return "0";
        if (shownExponent == 0) return Long.toString((long) Math.floor(value));
        double truncated = Math.floor(value * 10.0) / 10.0;
        String number = truncated == (long) truncated
                ? Long.toString((long) truncated) : Double.toString(truncated);
        int suffix = shownExponent / 3;
        return number + (suffix < SUFFIXES.length ? SUFFIXES[suffix] : "E" + shownExponent);
    }
}
