/*
 * Validates a navigation target when it is built: a missing dimension or position throws
 * IllegalArgumentException, a null label, options or presentation take a default, and a long label
 * or out-of-range position throws.
 */
package com.melvora.core.api.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Validated navigation target: a position in a dimension with a label, display options and
 * presentation details. Missing optional parts fall back to defaults.
 */
public record Waypoint(ResourceKey<Level> dimension, BlockPos position, Component label,
                       WaypointOptions options, WaypointPresentation presentation) {
    /**
     * Delegates to the canonical constructor with the default presentation, so every check below
     * still runs.
     */
    public Waypoint(ResourceKey<Level> dimension, BlockPos position, Component label, WaypointOptions options) {
        this(dimension, position, label, options, WaypointPresentation.DEFAULT);
    }
    public Waypoint {
        if (dimension == null || position == null) throw new IllegalArgumentException("waypoint target is required");
        label = label == null ? Component.m_237119_() : label.m_6881_();
        options = options == null ? WaypointOptions.QUEST : options;
        presentation = presentation == null ? WaypointPresentation.DEFAULT : presentation;
        // Checked after the null fallback, so it measures the label that will be stored.
        if (label.getString().length() > 256) throw new IllegalArgumentException("waypoint label too long");
        // Two coordinate accessors may reach ±30,000,000 and the third -2048 to 4096; a value
        // exactly on a bound passes.
        if (Math.abs(position.m_123341_()) > 30_000_000 || Math.abs(position.m_123343_()) > 30_000_000
                || position.m_123342_() < -2048 || position.m_123342_() > 4096)
            throw new IllegalArgumentException("waypoint position out of bounds");
    }
}
