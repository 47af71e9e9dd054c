package com.melvora.core.server.siege;

/** Pure arithmetic for siege pulse damage. */
final class SiegeDamagePolicy {

    private SiegeDamagePolicy() {
        // Static policy.
    }

    /**
     * Returns one pulse of damage, but on the last layer never removes the
     * final integrity point.
     */
    static long automaticDamage(long integrity, long maxIntegrity,
                                int layer, int layerCount,
                                int basisPoints) {
        // Invalid layer or integrity inputs yield zero damage rather than an exception.
        if (integrity <= 0L || maxIntegrity <= 0L || layerCount < 1
                || layer < 0 || layer >= layerCount) {
            return 0L;
        }
        long pulse = pulseDamage(maxIntegrity, basisPoints);
        // On the last layer the cap is integrity minus one, so automatic pulses leave one point;
        // with integrity 1 the result is 0.
        long maximum = layer == layerCount - 1 ? integrity - 1L : integrity;
        return Math.min(maximum, pulse);
    }

    static long pulseDamage(long maxIntegrity, int basisPoints) {
        if (maxIntegrity <= 0L) {
            return 0L;
        }
        // Basis points are clamped to 1..10000, then applied in two parts to avoid overflow: max
        // 25000 at 250 points gives 2*250 + 5000*250/10000 = 625.
        long percent = Math.max(1, Math.min(10_000, basisPoints));
        long wholeUnits = maxIntegrity / 10_000L;
        long remainder = maxIntegrity % 10_000L;
        return Math.max(1L, wholeUnits * percent + remainder * percent / 10_000L);
    }
}
