/*
 * Holds one step of a directional disarm sequence during a siege: the current direction, the
 * upcoming ones, the ticks left and a revision counter, with getter-style methods.
 */
package com.melvora.core.api.model;

import java.util.UUID;

public record DisarmPrompt(UUID siegeId, UUID deviceId, UUID attemptId, int checkpoint,
		int promptIndex, PromptDirection current, PromptDirection[] next, int remainingTicks,
		int burst, int revision, int durationTicks) {
	public DisarmPrompt {
		// The array is cloned here and again in getNext, which keeps the stored array apart from
		// callers; null becomes an empty array.
		next = next == null ? new PromptDirection[0] : next.clone();
	}

	public UUID getSiegeId() {
		return siegeId;
	}

	public UUID getDeviceId() {
		return deviceId;
	}

	public UUID getAttemptId() {
		return attemptId;
	}

	public int getCheckpoint() {
		return checkpoint;
	}

	public int getPromptIndex() {
		return promptIndex;
	}

	public PromptDirection getCurrent() {
		return current;
	}

	public PromptDirection[] getNext() {
		return next.clone();
	}

	public int getRemainingTicks() {
		return remainingTicks;
	}

	public int getBurst() {
		return burst;
	}

	public int getRevision() {
		return revision;
	}

	public int getDurationTicks() {
		return durationTicks;
	}
}
