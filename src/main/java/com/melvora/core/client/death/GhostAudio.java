package com.melvora.core.client.death;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.ModList;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Colours the world's sound behind the ghost screen: every source gets a slightly
 * lowered pitch and, where OpenAL EFX is available, a reverb send and a low-pass
 * direct filter. Any failure simply leaves the source without the effect.
 */
final class GhostAudio {
    /**
     * Sources that received the EFX routing, so release() can detach exactly those and no others;
     * safe to add to from one thread while another clears it.
     */
    private static final Set<Integer> AFFECTED = ConcurrentHashMap.newKeySet();
    private static volatile boolean initialized;
    private static volatile boolean available;
    private static volatile boolean disabled;
    private static int slot;
    private static int effect;
    private static int filter;

    /**
     * When Sound Physics Remastered is installed it manages the EFX routing of
     * sources itself, so the EFX part is skipped. Evaluated once.
     */
    private static final boolean SOUND_PHYSICS = ModList.get() != null
            && ModList.get().isLoaded("sound_physics_remastered");

    private GhostAudio() {}

    /**
     * Pitch is scaled on every call, so applying twice to the same source compounds it (0.94 ×
     * 0.94 ≈ 0.884); the EFX part is skipped entirely when Sound Physics is loaded or EFX never
     * initialised.
     */
    static void apply(int source) {
        if (disabled) return;
        try {
            AL10.alSourcef(source, AL10.AL_PITCH,
                    AL10.alGetSourcef(source, AL10.AL_PITCH) * 0.94F);
            // init() runs at most once, so a failed setup leaves every later source with only the
            // pitch change.
            if (SOUND_PHYSICS || !init() || !available) return;

            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, 0);
            // A single error check covers both routing calls; on failure EFX is switched off for
            // all later sources, but this source is not recorded in AFFECTED.
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                // EFX routing was rejected; stop applying the effect.
                available = false;
                return;
            }
            AFFECTED.add(source);
        } catch (Throwable ignored) {
            // Any exception, including a missing native call, switches off the whole class, pitch
            // change included, for the rest of the run.
            disabled = true;
        }
    }

    static void release() {
        // When no source was routed through this class's slot and filter, there is nothing to
        // detach, so the set is just emptied.
        if (AFFECTED.isEmpty()) {
            AFFECTED.clear();
            return;
        }
        try {
            for (int source : AFFECTED) {
                // Detach the direct filter and the auxiliary send.
                AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, 0);
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);
            }
            // Reads and so clears any pending AL error, so a detach failure here is not picked up
            // by the error check in a later apply().
            AL10.alGetError();
        } catch (Throwable ignored) {
        }
        AFFECTED.clear();
    }

    private static boolean init() {
        if (initialized) return available;
        // Set before the attempt so a failure is never retried; available stays false unless the
        // last error check passes.
        initialized = true;
        try {
            long device = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
            if (device == 0L
                    || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) return false;

            slot = EXTEfx.alGenAuxiliaryEffectSlots();
            effect = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            // alGetError here also catches errors from generating the slot and effect, not only
            // from choosing the EAX reverb type.
            if (AL10.alGetError() == AL10.AL_NO_ERROR) {
                // A soft, diffuse cavern reverb with a light echo.
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DENSITY, 0.82F);          // thick enough to sound enclosed…
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DIFFUSION, 0.9F);         // …but smooth
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_GAIN, 0.34F);             // a quiet wet level
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_GAINHF, 0.42F);           // soft highs
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_TIME, 3.4F);        // long tail
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_HFRATIO, 0.55F);    // HF decays faster
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_REFLECTIONS_GAIN, 0.08F); // faint early reflections
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_GAIN, 1.1F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_DELAY, 0.045F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_ECHO_TIME, 0.22F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_ECHO_DEPTH, 0.18F);
            } else {
                // EAX reverb unsupported: fall back to the standard reverb.
                AL10.alGetError();
                EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_TIME, 3.4F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAIN, 0.34F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAINHF, 0.42F);
                EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DIFFUSION, 0.9F);
            }
            EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
            EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0.8F);

            // Low-pass on the direct path: slightly quieter, with the highs cut.
            filter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, 0.82F);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 0.38F);
            // One check for the whole slot, effect and filter setup; any pending error leaves EFX
            // off permanently.
            available = AL10.alGetError() == AL10.AL_NO_ERROR;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }
}
