package com.melvora.core.api;

import com.melvora.core.api.model.ResourceDecision;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Backend that creates and manages Soul NPC entities.
 *
 * <p>Resource operations are unavailable by default.</p>
 */
public interface SoulNpcBackend {
    /** Creates a Soul NPC entity in the given level. */
    Mob create(ServerLevel level, UUID id, String displayName, String skinJson, int effectivePowerLevel,
               Vec3 position);

    /** Configures an existing Soul NPC entity. */
    void configure(Mob mob);

    /**
     * The defaults describe a backend with no hovering, no senzu and no resource support.
     */
    default boolean canHover(Mob entity) { return false; }

    /** No senzu capacity by default. */
    default int senzuCapacity() { return 0; }

    /**
     * 240 ticks is 12 seconds at 20 ticks per second.
     */
    default int senzuCooldownTicks() { return 240; }

    default String soulStatistics(Mob entity) { return "{}"; }

    default ResourceDecision healSoulSenzu(Mob entity, String operation) {
        return ResourceDecision.UNAVAILABLE;
    }

    /**
     * Health is read as a float and widened to BigDecimal.
     */
    default BigDecimal soulHealth(Mob entity) { return BigDecimal.valueOf(entity.m_21223_()); }

    default BigDecimal soulMaximumHealth(Mob entity) { return BigDecimal.valueOf(entity.m_21233_()); }

    /** Heals a living entity by a positive amount, capped at the largest float. */
    default boolean healSoul(Mob entity, BigDecimal amount) {
        // Dead entities, null amounts and zero or negative amounts are refused with false.
        if (!entity.m_6084_() || amount == null || amount.signum() <= 0) return false;
        // Amounts above Float.MAX_VALUE are capped so the float conversion cannot become infinity.
        entity.m_5634_(amount.min(BigDecimal.valueOf(Float.MAX_VALUE)).floatValue());
        return true;
    }

    default ResourceDecision exchangeSenzu(UUID payer, int delta, String operation) {
        return ResourceDecision.UNAVAILABLE;
    }

    default ResourceDecision senzuReceipt(UUID payer, int delta, String operation) {
        return ResourceDecision.UNAVAILABLE;
    }

    default ResourceDecision chargeTrainingPoints(UUID payer, long amount, String operation) {
        return ResourceDecision.UNAVAILABLE;
    }

    /**
     * The empty string means no training-point data is available.
     */
    default String trainingPoints(UUID payer) { return ""; }

    default ResourceDecision trainingPointReceipt(UUID payer, long amount, String operation) {
        return ResourceDecision.UNAVAILABLE;
    }

    /** Applies effective statistics JSON to the backend entity; does nothing by default. */
    default void applySoulAttributes(Mob entity, String effectiveJson) {
    }
}
