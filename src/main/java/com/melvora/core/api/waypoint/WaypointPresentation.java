package com.melvora.core.api.waypoint;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Optional presentation details of a waypoint: subtitle, icon, area radius, tracked entity,
 * priority, focus and lifetime. Text lengths and the area radius are validated, priority and
 * lifetime are clamped.
 */
public record WaypointPresentation(Component subtitle, String icon, double areaRadius, UUID entity,
                                   int priority, boolean focused, int lifetimeTicks) {
    public static final WaypointPresentation DEFAULT = new WaypointPresentation(
            Component.m_237119_(), "", 0D, null, 0, true, 0);
    public WaypointPresentation {
        // A null subtitle becomes empty; a given subtitle is copied so the record does not share
        // the caller's component.
        subtitle = subtitle == null ? Component.m_237119_() : subtitle.m_6881_();
        icon = icon == null ? "" : icon;
        if (icon.length() > 128 || subtitle.getString().length() > 256)
            throw new IllegalArgumentException("waypoint text too long");
        // The area radius is rejected rather than clamped, unlike priority and lifetime below.
        if (!Double.isFinite(areaRadius) || areaRadius < 0D || areaRadius > 100_000D)
            throw new IllegalArgumentException("invalid area radius");
        // Lifetime is capped at 1,728,000 ticks, which is 24 hours at 20 ticks per second;
        // negative values become 0.
        lifetimeTicks = Math.max(0, Math.min(1_728_000, lifetimeTicks));
        priority = Math.max(-1000, Math.min(1000, priority));
    }
}
