/*
 * Holds the single disarm prompt the server last sent, counts it down, and turns direction presses
 * into input packets. receive only accepts updates for the held siege and attempt that are not
 * older than the current prompt. It records the game and local tick at arrival, so remainingTicks
 * can count down between packets. handleDirection sends at most one input per prompt index, and
 * stop, clearLocal and cancel drop the prompt, with only cancel telling the server.
 */
package com.melvora.core.client;

import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.SiegePackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;

/** Client copy of the active disarm prompt, kept until the server ends the attempt. */
public final class DisarmClientState {
    private static DisarmPrompt prompt;
    private static int lastSentIndex = -1;
    private static long receivedGameTick;
    private static long receivedClientTick;

    private DisarmClientState() {}

    public static void receive(DisarmPrompt value) {
        if (value == null || value.current() == null) {
            return;
        }
        // While a prompt is held, packets for another siege or attempt are ignored until the
        // prompt is cleared.
        if (prompt != null) {
            if (!value.siegeId().equals(prompt.siegeId())
                    || !value.attemptId().equals(prompt.attemptId())) {
                return;
            }
            // Packets are ordered by checkpoint, then revision, then prompt index; an older triple
            // is dropped and an equal one replaces the prompt. For example, while holding (2, 1,
            // 3), an incoming (2, 1, 2) is dropped and (2, 2, 0) is kept.
            if (value.checkpoint() < prompt.checkpoint()
                    || value.checkpoint() == prompt.checkpoint()
                    && (value.revision() < prompt.revision()
                    || value.revision() == prompt.revision()
                    && value.promptIndex() < prompt.promptIndex())) {
                return;
            }
        }
        prompt = value;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        receivedGameTick = level == null ? 0 : level.m_46467_();
        receivedClientTick = CorePresentationClock.ticks();
        // A new or refreshed prompt can take one more input.
        lastSentIndex = -1;
    }

    public static void stop(UUID siegeId) {
        if (prompt != null && (siegeId == null || siegeId.equals(prompt.siegeId()))) {
            prompt = null;
            receivedGameTick = 0;
        }
        // This is reset even when a prompt for another siege is kept.
        lastSentIndex = -1;
    }

    public static void clearLocal() {
        stop(null);
    }

    public static boolean active() {
        return prompt != null;
    }

    public static DisarmPrompt prompt() {
        return prompt;
    }

    /** Estimates the prompt's remaining time from the ticks elapsed since it arrived. */
    public static float remainingTicks() {
        if (prompt == null) {
            return 0;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, or an arrival tick of 0 (also the case when game time was 0 on arrival),
        // the server's value is shown unchanged.
        if (level == null || receivedGameTick == 0L) {
            return prompt.remainingTicks();
        }
        float elapsed = Math.max(0L, level.m_46467_() - receivedGameTick)
                + Math.max(0F, Minecraft.m_91087_().m_91296_());
        // With the clock enabled, local ticks since arrival are scaled by the estimated server
        // rate instead. With 100 remaining, 40 local ticks elapsed, rate 0.5 and m_91296_() at 0,
        // the result is 100 - 20 = 80.
        if (CorePresentationClock.enabled()) {
            elapsed = (float) CorePresentationClock.serverTicks(
                    Math.max(0L, CorePresentationClock.ticks() - receivedClientTick)
                            + Math.max(0F, Minecraft.m_91087_().m_91296_()));
        }
        return Math.max(0F, prompt.remainingTicks() - elapsed);
    }

    public static boolean handleDirection(PromptDirection direction) {
        // The result reports whether a prompt is active, so a null direction returns true when a
        // prompt is held but sends nothing.
        if (prompt == null || direction == null) {
            return prompt != null;
        }
        // Repeated presses on the same prompt index are consumed without sending another packet.
        if (prompt.promptIndex() == lastSentIndex) {
            return true;
        }
        lastSentIndex = prompt.promptIndex();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            // The first sound at pitch 1.5 marks a press that matches the current direction, and
            // the second at 0.65 marks a miss.
            minecraft.f_91074_.m_5496_(direction == prompt.current()
                    ? SoundEvents.f_12490_.m_203334_() : SoundEvents.f_12209_.m_203334_(),
                    0.35F, direction == prompt.current() ? 1.5F : 0.65F);
        }
        // Attempt, siege, checkpoint, index and revision together identify exactly which prompt
        // this input answers.
        NetworkHandler.sendToServer(new SiegePackets.DisarmInputC2S(prompt.attemptId(),
                prompt.siegeId(), prompt.checkpoint(), prompt.promptIndex(), direction.id(),
                prompt.revision()));
        return true;
    }

    public static void cancel() {
        if (prompt != null) {
            NetworkHandler.sendToServer(new SiegePackets.DisarmCancelC2S());
        }
        // The prompt is cleared locally at once, without waiting for the server to end the
        // attempt.
        prompt = null;
        lastSentIndex = -1;
    }
}
