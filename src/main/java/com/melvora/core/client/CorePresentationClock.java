/*
 * Estimates how fast the server advances game time relative to 20 ticks per second, for client
 * presentation. The start phase of each client tick counts local ticks. The end phase records a
 * sample whenever the level's game time moves by anything other than the expected step, keeping
 * the last four samples in a ring buffer. sample turns those samples into a rate, and serverTicks
 * and serverGameTime scale elapsed time by it. All state is static, and a level change or leaving
 * the level resets the sample history.
 */
package com.melvora.core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side estimate of the server tick rate, measured from game time syncs. */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class CorePresentationClock {
    /**
     * Ratios at or above this fraction of 20 ticks per second count as normal and are reported as
     * 1.
     */
    static final double HEALTHY = 0.9;
    /**
     * Ten seconds in nanoseconds; tickEnd drops the samples once the newest one is older than
     * this.
     */
    static final long EXPIRY_NS = 10_000_000_000L;
    private static final int SAMPLES = 4;
    private static long ticks;
    private static long lastGameTime = Long.MIN_VALUE;
    private static Object lastLevel;
    private static final long[] syncValue = new long[SAMPLES];
    private static final long[] syncNs = new long[SAMPLES];
    /**
     * syncHead is the next slot to write, and syncCount (at most SAMPLES) is how many slots hold
     * valid samples.
     */
    private static int syncCount;
    private static int syncHead;
    private static double rate = 1.0;
    private static long estimatedServerTime = Long.MIN_VALUE;
    private static long anchor = Long.MIN_VALUE;
    private static Object anchorLevel;

    private CorePresentationClock() {}

    /**
     * Falls back to the general property when the siege-specific one is absent or blank. Only a
     * value of false, in any case and after trimming, disables the feature, so an unset property
     * enables it.
     */
    public static boolean enabled() {
        String v = System.getProperty("dragonminez.champions.cutsceneRealTime.siege");
        if (v == null || v.isBlank()) {
            v = System.getProperty("dragonminez.champions.cutsceneRealTime");
        }
        return v == null || v.isBlank() || !"false".equalsIgnoreCase(v.trim());
    }

    @SubscribeEvent
    public static void tickStart(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Counts only while a level is loaded and m_91104_() is false, in line with the pause note
        // on ticks().
        if (mc.f_91073_ != null && !mc.m_91104_()) {
            ticks++;
        }
    }

    @SubscribeEvent
    public static void tickEnd(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            reset();
            return;
        }
        long gt = mc.f_91073_.m_46467_();
        long now = System.nanoTime();
        // A new level object starts a fresh history: its first game time becomes the baseline, and
        // no sample is taken.
        if (lastLevel != mc.f_91073_) {
            reset();
            lastLevel = mc.f_91073_;
            lastGameTime = gt;
            return;
        }
        // One step per tick is expected, or none while m_91104_() is true; any other value, such
        // as a jump after a sync, is recorded as a sample.
        long expected = lastGameTime + (mc.m_91104_() ? 0 : 1);
        if (lastGameTime != Long.MIN_VALUE && gt != expected) {
            sample(gt, now);
        }
        lastGameTime = gt;
        if (syncCount > 0 && now - syncNs[(syncHead - 1 + SAMPLES) % SAMPLES] > EXPIRY_NS) {
            syncCount = 0;
            rate = 1.0;
        }
    }

    private static void sample(long value, long ns) {
        syncValue[syncHead] = value;
        syncNs[syncHead] = ns;
        syncHead = (syncHead + 1) % SAMPLES;
        if (syncCount < SAMPLES) {
            syncCount++;
        }
        // A rate needs two samples at least one second apart. For example, values 1000 and 1030
        // two seconds apart give 15 ticks per second, a ratio of 0.75.
        if (syncCount < 2) {
            return;
        }
        int newest = (syncHead - 1 + SAMPLES) % SAMPLES;
        int oldest = (syncHead - syncCount + SAMPLES) % SAMPLES;
        double seconds = (syncNs[newest] - syncNs[oldest]) / 1_000_000_000D;
        if (seconds < 1D) {
            return;
        }
        double tps = (syncValue[newest] - syncValue[oldest]) / seconds;
        rate = normalize(tps / 20D);
    }

    static double normalize(double r) {
        // Ratios inside (0, 0.9) are kept but raised to at least 0.05, and everything else becomes
        // 1. So 0.5 stays 0.5, 0.01 becomes 0.05, and 0.95 becomes 1.
        return r > 0D && r < HEALTHY ? Math.max(0.05D, r) : 1D;
    }

    private static void reset() {
        lastLevel = null;
        lastGameTime = Long.MIN_VALUE;
        syncCount = 0;
        rate = 1D;
        estimatedServerTime = Long.MIN_VALUE;
    }

    /** Client tick counter for presentation; Minecraft pause freezes it. */
    public static long ticks() {
        return ticks;
    }

    public static long now(Level level) {
        if (level == null) {
            return ticks;
        }
        long gt = level.m_46467_();
        if (!enabled() || level != Minecraft.m_91087_().f_91073_) {
            return gt;
        }
        // The anchor is set to game time minus ticks on a new level and is only ever raised after
        // that, so within one level the result never drops. For example, game time 1000 at tick
        // 400 gives anchor 600, and at tick 410 with game time 1005 the method returns 1010.
        if (anchorLevel != level || anchor == Long.MIN_VALUE) {
            anchorLevel = level;
            anchor = gt - ticks;
        } else if (gt > ticks + anchor) {
            anchor = gt - ticks;
        }
        return ticks + anchor;
    }

    public static double serverRate() {
        return enabled() ? rate : 1D;
    }

    public static double serverTicks(double clientTicks) {
        return clientTicks * serverRate();
    }

    public static long serverGameTime(Level level) {
        if (level == null) {
            return 0L;
        }
        long client = level.m_46467_();
        if (!enabled() || rate >= 1D || syncCount == 0) {
            estimatedServerTime = client;
            return client;
        }
        int newest = (syncHead - 1 + SAMPLES) % SAMPLES;
        // since counts 50 ms units since the newest sample; for example, 1 s at rate 0.5 adds
        // floor(20 * 0.5) = 10 to the sampled value.
        double since = (System.nanoTime() - syncNs[newest]) / 50_000_000D;
        long estimate = syncValue[newest] + (long) Math.floor(since * rate);
        // A backward step of under 600 ticks keeps the previous estimate so the shown time does
        // not rewind, but a larger drop is accepted.
        if (estimatedServerTime != Long.MIN_VALUE && estimate < estimatedServerTime
                && estimatedServerTime - estimate < 600L) {
            estimate = estimatedServerTime;
        }
        estimatedServerTime = estimate;
        return estimate;
    }
}
