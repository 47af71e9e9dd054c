/*
 * Immutable view of one siege: the clans, core and device ids, phase, core level and integrity,
 * layer and checkpoint progress, several timers, device and core positions, and the viewing
 * player's role, eligibility and action reason, stamped with a revision. Two shorter constructors
 * serve callers that know only the siege itself; they fill every player-related field with fixed
 * defaults. All constructors end in the canonical one.
 */
package com.melvora.core.api.model;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record SiegeSnapshot(UUID id, UUID attackerClan, UUID defenderClan, UUID coreId,
                            UUID deviceId, SiegeState state, int coreLevel,
                            long integrity, long maxIntegrity, int layer, int totalLayers,
                            long remainingTicks, UUID operator, int checkpoint,
                            int checkpointProgress, BlockPos devicePosition,
                            BlockPos corePosition, boolean dataAvailable,
                            CoreState coreState, long overloadRemainingTicks,
                            long phaseRemainingTicks, long breachRemainingTicks,
                            SiegePlayerRole playerRole, boolean playerEligible,
                            String actionReason, long revision) {
    /**
     * Takes no core position and delegates with a null core position, using the same defaults as
     * the constructor below.
     */
    public SiegeSnapshot(UUID id, UUID attackerClan, UUID defenderClan, UUID coreId,
                         UUID deviceId, SiegeState state, int coreLevel, long integrity,
                         long maxIntegrity, int layer, int totalLayers, long remainingTicks,
                         UUID operator, int checkpoint, int checkpointProgress,
                         BlockPos devicePosition) {
        // dataAvailable is derived from integrity, so a negative integrity such as -1 marks the
        // data unavailable; phaseRemainingTicks copies remainingTicks, core state is null,
        // overload and breach timers are 0, the role is OBSERVER, eligibility is false, the reason
        // is NOT_PROJECTED and the revision is 0.
        this(id, attackerClan, defenderClan, coreId, deviceId, state, coreLevel, integrity,
                maxIntegrity, layer, totalLayers, remainingTicks, operator, checkpoint,
                checkpointProgress, devicePosition, null, integrity >= 0L, null, 0L,
                remainingTicks, 0L, SiegePlayerRole.OBSERVER, false, "NOT_PROJECTED", 0L);
    }

    /**
     * Same as the constructor above, but keeps the given core position.
     */
    public SiegeSnapshot(UUID id, UUID attackerClan, UUID defenderClan, UUID coreId,
                         UUID deviceId, SiegeState state, int coreLevel, long integrity,
                         long maxIntegrity, int layer, int totalLayers, long remainingTicks,
                         UUID operator, int checkpoint, int checkpointProgress,
                         BlockPos devicePosition, BlockPos corePosition) {
        this(id, attackerClan, defenderClan, coreId, deviceId, state, coreLevel, integrity,
                maxIntegrity, layer, totalLayers, remainingTicks, operator, checkpoint,
                checkpointProgress, devicePosition, corePosition, integrity >= 0L, null, 0L,
                remainingTicks, 0L, SiegePlayerRole.OBSERVER, false, "NOT_PROJECTED", 0L);
    }

    public SiegeSnapshot {
        // Runs for every constructor, so each stored position is either null or the result of
        // m_7949_() on the position passed in.
        devicePosition = devicePosition == null ? null : devicePosition.m_7949_();
        corePosition = corePosition == null ? null : corePosition.m_7949_();
    }

    public UUID getId() {
        return id;
    }

    public UUID getAttackerClan() {
        return attackerClan;
    }

    public UUID getDefenderClan() {
        return defenderClan;
    }

    public UUID getCoreId() {
        return coreId;
    }

    public UUID getDeviceId() {
        return deviceId;
    }

    public SiegeState getState() {
        return state;
    }

    public int getCoreLevel() {
        return coreLevel;
    }

    public long getIntegrity() {
        return integrity;
    }

    public long getMaxIntegrity() {
        return maxIntegrity;
    }

    public int getLayer() {
        return layer;
    }

    public int getTotalLayers() {
        return totalLayers;
    }

    public long getRemainingTicks() {
        return remainingTicks;
    }

    public UUID getOperator() {
        return operator;
    }

    public int getCheckpoint() {
        return checkpoint;
    }

    public int getCheckpointProgress() {
        return checkpointProgress;
    }

    public BlockPos getDevicePosition() {
        return devicePosition;
    }

    public BlockPos getCorePosition() {
        return corePosition;
    }

    /**
     * For snapshots built by either shorter constructor, this is true exactly when integrity is 0
     * or more.
     */
    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public CoreState getCoreState() {
        return coreState;
    }

    public long getOverloadRemainingTicks() {
        return overloadRemainingTicks;
    }

    /**
     * Equals remainingTicks when built by either shorter constructor.
     */
    public long getPhaseRemainingTicks() {
        return phaseRemainingTicks;
    }

    public long getBreachRemainingTicks() {
        return breachRemainingTicks;
    }

    public SiegePlayerRole getPlayerRole() {
        return playerRole;
    }

    public boolean isPlayerEligible() {
        return playerEligible;
    }

    /**
     * NOT_PROJECTED when built by either shorter constructor.
     */
    public String getActionReason() {
        return actionReason;
    }

    public long getRevision() {
        return revision;
    }
}
