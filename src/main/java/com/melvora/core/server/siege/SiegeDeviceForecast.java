/*
 * Estimates the ticks left before a device takes its final hit. It adds the pulse wear for the
 * current layer, for any whole layers still ahead and for the last layer, plus an overload pause
 * after each non-final layer. It reuses SiegeDamagePolicy.pulseDamage, so the forecast and the
 * real damage use the same pulse size. progress turns the same layer and integrity values into a
 * fraction from 0 to 1.
 */
package com.melvora.core.server.siege;

/**
 * Forecast of the ticks until the final hit on a Siege Device.
 *
 * <p>Wear consumes whole pulses; the last layer stops one point short of
 * destruction. An overload pause separates each layer transition.</p>
 */
public final class SiegeDeviceForecast {
    /** Returned when the inputs cannot produce a forecast. */
    public static final long UNKNOWN = -1L;

    private SiegeDeviceForecast() {
        // Static simulation only.
    }

    public static long ticksToFinalHit(long integrity, long maxIntegrity,
                                       int layer, int layerCount,
                                       int basisPoints, int pulseIntervalTicks,
                                       long existingOverloadRemaining,
                                       long overloadTicks) {
        if (integrity < 0L || maxIntegrity <= 0L || layerCount < 1 || layer < 0
                || layer >= layerCount || pulseIntervalTicks <= 0) {
            return UNKNOWN;
        }
        long pulse = Math.max(1L, SiegeDamagePolicy.pulseDamage(maxIntegrity, basisPoints));
        // Despite its name, this holds the integrity clamped to maxIntegrity, not a tick count.
        long ticks = Math.min(integrity, maxIntegrity);
        long total = Math.max(0L, existingOverloadRemaining);
        if (layer == layerCount - 1) {
            return add(total, wear(ticks - 1L, pulse, pulseIntervalTicks));
        }

        long pause = Math.max(0L, overloadTicks);
        total = add(total, add(wear(ticks, pulse, pulseIntervalTicks), pause));
        // Example: maxIntegrity 10000 with 500 basis points gives a 500-point pulse. At integrity
        // 1200 on layer 0 of 2, with 20-tick pulses and a 100-tick pause, this layer costs 3
        // pulses plus the pause, or 160 ticks. No full layers follow, and the last layer needs 20
        // pulses for 9999 points, or 400 ticks, for 560 in total.
        long fullLayers = layerCount - layer - 2L;
        long perLayer = add(wear(maxIntegrity, pulse, pulseIntervalTicks), pause);
        total = add(total, multiply(fullLayers, perLayer));
        return add(total, wear(maxIntegrity - 1L, pulse, pulseIntervalTicks));
    }

    private static long wear(long damage, long pulse, int interval) {
        if (damage <= 0L) {
            return 0L;
        }
        // Rounds up, because a partial remainder still takes a whole pulse.
        long pulses = damage / pulse + (damage % pulse == 0L ? 0 : 1);
        return multiply(pulses, interval);
    }

    public static double progress(long integrity, long maxIntegrity,
                                  int layer, int layerCount) {
        if (integrity < 0L || maxIntegrity <= 0L || layerCount < 1) {
            return 0.0D;
        }
        int boundedLayer = Math.max(0, Math.min(layerCount - 1, layer));
        double active = 1.0D - Math.min(integrity, maxIntegrity) / (double) maxIntegrity;
        // Example: layer 1 of 4 at 2500 of 10000 integrity gives (1 + 0.75) / 4 = 0.4375.
        return Math.max(0.0D, Math.min(1.0D, (boundedLayer + active) / layerCount));
    }

    private static long add(long a, long b) {
        long result = a + b;
        // Saturates to Long.MAX_VALUE on signed overflow, so very long forecasts stay large
        // instead of wrapping around.
        return ((a ^ result) & (b ^ result)) < 0L ? Long.MAX_VALUE : result;
    }

    private static long multiply(long a, long b) {
        if (a == 0L || b == 0L) {
            return 0L;
        }
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }
}
