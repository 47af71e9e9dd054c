package com.melvora.core.client.hud;

import com.melvora.core.client.death.DeathCards;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks time during which another surface takes over the HUD, so hidden layers do not age
 *  through it, and signals when the HUD returns. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class HudSceneClock {
    /** Longest gap between two hidden frames that is counted, so long pauses do not inflate
     *  the hidden total. */
    private static final long MAX_STEP = 250_000_000L;
    /** Takeovers shorter than this end without a return signal. */
    private static final long MIN_FADE_TAKE = 150_000_000L;
    /**
     * Volatile because the render thread's readers may run apart from this event handler's writes.
     */
    private static volatile long hiddenTotal, returnedAt;
    private static long lastHidden, hiddenSince;

    private HudSceneClock() {}

    /**
     * Lowest priority with receiveCanceled sees the final outcome after every other handler has
     * had its chance to cancel the HUD.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterHudGates(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // A canceled HUD event or a death card owning the HUD both count as a takeover.
        boolean taken = (event.isCanceled() || DeathCards.ownsHud())
                && mc.f_91074_ != null && mc.f_91080_ == null;
        if (taken) {
            // On the first hidden frame only the start time is recorded; later frames add the
            // capped gap.
            if (lastHidden == 0L) hiddenSince = now;
            else hiddenTotal += Math.min(MAX_STEP, Math.max(0L, now - lastHidden));
            lastHidden = now;
        } else if (lastHidden != 0L) {
            // A takeover shorter than 150 ms ends without changing returnedAt, so brief flickers
            // do not restart layer motion.
            if (now - hiddenSince >= MIN_FADE_TAKE) returnedAt = now;
            lastHidden = 0L;
        }
    }

    static long hiddenTotal() { return hiddenTotal; }

    /** The single restart signal for every layer; changes once each genuine return */
    static long returnedAt() { return returnedAt; }
}
