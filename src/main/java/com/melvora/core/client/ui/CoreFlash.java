/*
 * Scales a requested intensity into 0..1 against two client options: zero when the m_231924_ value
 * is not above zero, and at most HIDDEN_CAP while hidden() reports the m_231935_ flag set.
 */
package com.melvora.core.client.ui;

import net.minecraft.client.Minecraft;

public final class CoreFlash {
    public static final float HIDDEN_CAP = 0.30f;

    private CoreFlash() {}

    public static boolean hidden() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91066_ != null && minecraft.f_91066_.m_231935_().m_231551_();
    }

    public static float k() {
        return hidden() ? HIDDEN_CAP : 1f;
    }

    public static float wash(float rawIntensity) {
        // Written as not-greater-than-zero so NaN also returns 0.
        if (!(rawIntensity > 0f)) {
            return 0f;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91066_ != null && minecraft.f_91066_.m_231924_().m_231551_() <= 0d) {
            return 0f;
        }
        return Math.min(1f, rawIntensity) * k();
    }
}
