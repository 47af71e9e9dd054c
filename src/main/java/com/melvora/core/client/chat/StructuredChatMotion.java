/*
 * Records when the last chat line appeared and turns the elapsed time into an offset that eases
 * from 6 to 0 over the accessible slide duration. The offset is 0 when reduced motion is set, when
 * no line has appeared yet, or when f_91080_ is non-null.
 */
package com.melvora.core.client.chat;

import com.melvora.core.client.ui.UiEasing;
import com.melvora.core.client.ui.UiMotionStyle;

import net.minecraft.client.Minecraft;

/** Brief chat-arrival smoothing that disappears immediately for reduced motion. */
public final class StructuredChatMotion {
    /**
     * nanoTime of the last appeared() call; 0 means none yet.
     */
    private static long shown;

    private StructuredChatMotion() {}

    public static void appeared() {
        shown = System.nanoTime();
    }

    public static float offset() {
        if (UiMotionStyle.reducedMotion()
                || Minecraft.m_91087_().f_91080_ != null || shown == 0L) {
            return 0F;
        }
        float progress = (System.nanoTime() - shown) / 1_000_000_000F;
        float eased = UiEasing.CUBIC_OUT.apply(progress
                / UiMotionStyle.accessible().slideSeconds());
        return 6F * (1F - eased);
    }
}
