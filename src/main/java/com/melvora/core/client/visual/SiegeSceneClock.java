package com.melvora.core.client.visual;

import com.melvora.core.client.CorePresentationClock;

import net.minecraft.world.level.Level;

/** Client-side scene clock for siege effects; delegates to the shared {@code CorePresentationClock}. */
public final class SiegeSceneClock {

    private SiegeSceneClock() {}

    /** Current presentation time for the given level. */
    public static long now(Level level) {
        // All siege visuals and sounds share this single time base, so effects and beeps stay in
        // step.
        return CorePresentationClock.now(level);
    }

    /** Whether the presentation clock is enabled. */
    public static boolean enabled() {
        return CorePresentationClock.enabled();
    }
}
