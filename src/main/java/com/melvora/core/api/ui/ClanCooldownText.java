package com.melvora.core.api.ui;

/** Language-neutral cooldown text shared by server chat lines and the finder screen. */
public final class ClanCooldownText {
    private ClanCooldownText() {}

    /**
     * Remaining time, rounded up to whole seconds so a running cooldown never reads as zero:
     * 90,061,000 ms gives "1d 1h", 3,900,000 ms "1h 5min", 270,000 ms "4min 30s", 1 ms "1s".
     * Zero or less gives "0s".
     */
    public static String format(long ms) {
        long seconds = ms <= 0L ? 0L : (ms + 999L) / 1000L;
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long rest = seconds % 60L;
        if (days > 0) return hours > 0 ? days + "d " + hours + "h" : days + "d";
        if (hours > 0) return minutes > 0 ? hours + "h " + minutes + "min" : hours + "h";
        if (minutes > 0) return rest > 0 ? minutes + "min " + rest + "s" : minutes + "min";
        return rest + "s";
    }

    /**
     * Rounds a remaining time up to the next multiple of {@code step}, so a snapshot that carries it
     * changes once per step instead of every tick. Zero or less stays 0; a step of zero or less
     * leaves the value as it is. Example: 12,001 ms with a 10,000 ms step gives 20,000.
     */
    public static long coarse(long ms, long step) {
        if (ms <= 0L) return 0L;
        if (step <= 0L) return ms;
        long steps = ms / step + (ms % step == 0L ? 0L : 1L);
        return steps > Long.MAX_VALUE / step ? Long.MAX_VALUE : steps * step;
    }
}
