/*
 * Turns a gacha presentation's playhead time into sound cues. Latches and index markers make each
 * sound fire once, even when advance is called every frame with a rising time. If a cue's moment
 * has already passed when advance first sees it, the cue is marked as spent without playing, so
 * late or skipped frames never replay stale sounds. One instance should follow one presentation
 * from start to finish.
 */
package com.melvora.core.api.gacha;

import java.util.ArrayList;
import java.util.List;

/** Produces every authored sound at most once. */
public final class GachaAudioTimeline {
    public record Cue(String sound, float gain, boolean interrupt) {}
    /**
     * These are one-shot latches for the charge-up and shot sounds.
     */
    private boolean charge;
    private boolean shot;
    /**
     * These hold the highest reward index already revealed or accented; -1 means none yet, so
     * reward 0 still qualifies.
     */
    private int release = -1;
    private int accent = -1;
    /**
     * A bit mask of the two resonance beats already passed: bit 0 is the first beat, bit 1 the
     * second.
     */
    private int resonance;

    public List<Cue> advance(GachaPresentation p, double time, boolean silent) {
        List<Cue> cues = new ArrayList<>();
        if (p.idle()) return cues;
        if (!charge) {
            charge = true;
            // If the first call comes after the charge phase, the latch is still set, but no sound
            // plays.
            if (time < p.charge()) cues.add(new Cue(p.chargeSound(), 0.60F, false));
        }
        for (int beat = 0; beat < 2; beat++) {
            // The beats fall at 42% and 78% of the charge duration. With charge 5.0 they fall at
            // 2.1 and 3.9. A chime plays only if time is within 0.20 of its beat and the charge
            // lasts at least 4.0; its gain is 0.14 on the first beat and 0.20 on the second.
            double at = p.charge() * (beat == 0 ? 0.42D : 0.78D);
            if (time >= at && (resonance & (1 << beat)) == 0) {
                resonance |= 1 << beat;
                if (time < at + 0.20D && p.charge() >= 4.0D) {
                    cues.add(new Cue("minecraft:block.amethyst_block.chime", 0.14F + beat * 0.06F, false));
                }
            }
        }
        if (time >= p.charge() && !shot) {
            shot = true;
            // The shot is marked once the charge ends, but it sounds only before the impact time.
            if (time < p.impactTime()) cues.add(new Cue(p.shotSound(), 0.85F, true));
        }
        int i = p.activeReward(time);
        if (i >= 0) {
            // Because release only grows, each reward index is revealed once, in order.
            if (time >= p.revealTime(i) && i > release) {
                release = i;
                cues.add(new Cue(p.rewards().get(i).sound(), 0.52F + (float) p.rewards().get(i).emphasis() * 0.16F, true));
                if (p.isSpecial(i) && !p.special().chargeSound().isEmpty()) cues.add(new Cue(p.special().chargeSound(), 0.25F, false));
            }
            // The accent comes after the reveal. It is spent once its time passes and sounds only
            // within 0.30 of it; level 2 specials get the louder 0.62 gain.
            if (p.isSpecial(i) && time >= p.accentTime(i) && i > accent) {
                accent = i; // Each special reward may emit its own authored presence.
                if (time < p.accentTime(i) + 0.30D) {
                    cues.add(new Cue(p.specialSound(i), p.specialLevel(i) == 2 ? 0.62F : 0.48F, false));
                }
            }
        }
        // Silent mode still advances the timeline state but emits no cues.
        return silent ? List.of() : List.copyOf(cues);
    }
}
