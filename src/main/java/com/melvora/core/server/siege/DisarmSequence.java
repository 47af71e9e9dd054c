/*
 * Builds pseudo-random direction prompts for one disarm checkpoint and checks a player's input
 * against them. generate seeds a Random from the two ids and the checkpoint, so a caller can
 * rebuild the same array on demand instead of storing it. accepts then compares one observed
 * direction with one slot of that array.
 */
package com.melvora.core.server.siege;

import com.melvora.core.api.model.PromptDirection;

import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * Deterministic disarm prompt generator and checkpoint validator.
 *
 * <p>The same {@code siegeId}, {@code attemptId} and checkpoint always yield the
 * same sequence. A direction is never repeated more than twice in a row.</p>
 */
public final class DisarmSequence {
    private DisarmSequence() {
        // Static contract.
    }

    public static PromptDirection[] generate(UUID siegeId, UUID attemptId,
                                             int checkpoint, int length) {
        Objects.requireNonNull(siegeId, "siegeId");
        Objects.requireNonNull(attemptId, "attemptId");
        // Only checkpoints 0, 1 and 2 are accepted, and a zero or negative length throws instead
        // of returning an empty array.
        if (length < 1 || checkpoint < 0 || checkpoint > 2) {
            throw new IllegalArgumentException("Invalid sequence request");
        }

        // Multiplying by checkpoint + 1 rather than checkpoint keeps checkpoint 0 from
        // contributing nothing, so each checkpoint gets its own seed.
        long seed = siegeId.getMostSignificantBits() ^ attemptId.getLeastSignificantBits()
                ^ (0x9E3779B97F4A7C15L * (checkpoint + 1L));
        Random random = new Random(seed);
        PromptDirection[] sequence = new PromptDirection[length];
        PromptDirection previous = null;
        int sameAxisRun = 0;
        for (int index = 0; index < length; index++) {
            PromptDirection next;
            do {
                next = PromptDirection.values()[random.nextInt(PromptDirection.values().length)];
            } while (next == previous && (sameAxisRun >= 1 || random.nextBoolean()));
            sameAxisRun = next == previous ? sameAxisRun + 1 : 0;
            sequence[index] = next;
            previous = next;
        }
        return sequence;
    }

    public static boolean accepts(PromptDirection[] sequence, int index,
                                  PromptDirection observed) {
        // A null array, a null input or an out-of-range index all count as a wrong answer rather
        // than throwing.
        return sequence != null && observed != null
                && index >= 0 && index < sequence.length
                && sequence[index] == observed;
    }
}
