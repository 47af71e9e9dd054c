/*
 * Holds an immutable view of one base core: its owning clan, location, level, state, integrity,
 * layers, radius and next billing tick. It adds getter-style methods that return each component
 * unchanged for callers written against get methods.
 */
package com.melvora.core.api.model;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record BaseCoreSnapshot(UUID id, UUID clanId, String dimension, BlockPos position,
		int level, CoreState state, long integrity, long maxIntegrity, int layers,
		int exposedLayer, int radius, long nextBillingTick) {
	public BaseCoreSnapshot {
		// A null position stays null; any other position is replaced by the result of its m_7949_
		// call before it is stored.
		position = position == null ? null : position.m_7949_();
	}

	public UUID getId() {
		return id;
	}

	public UUID getClanId() {
		return clanId;
	}

	public String getDimension() {
		return dimension;
	}

	public BlockPos getPosition() {
		return position;
	}

	public int getLevel() {
		return level;
	}

	public CoreState getState() {
		return state;
	}

	public long getIntegrity() {
		return integrity;
	}

	public long getMaxIntegrity() {
		return maxIntegrity;
	}

	public int getLayers() {
		return layers;
	}

	public int getExposedLayer() {
		return exposedLayer;
	}

	public int getRadius() {
		return radius;
	}

	public long getNextBillingTick() {
		return nextBillingTick;
	}
}
