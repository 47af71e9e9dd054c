/*
 * A Forge event fired when a soul's function applies to a mob. It carries the soul and core ids,
 * the function name, its level, and the affected Mob.
 */
package com.melvora.core.api.event;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Event;

public final class SoulFunctionEvent extends Event {
    private final UUID soulId;
    private final UUID coreId;
    private final String function;
    private final int level;
    /**
     * This is the live Mob instance, not a copy, so listeners act on the entity itself.
     */
    private final Mob entity;

    /**
     * The fields are stored as given, and level is not range-checked.
     */
    public SoulFunctionEvent(UUID soulId, UUID coreId, String function, int level, Mob entity) {
        this.soulId = soulId;
        this.coreId = coreId;
        this.function = function;
        this.level = level;
        this.entity = entity;
    }

    public UUID getSoulId() { return soulId; }
    public UUID getCoreId() { return coreId; }
    public String getFunction() { return function; }
    public int getLevel() { return level; }
    public Mob getEntity() { return entity; }
}
