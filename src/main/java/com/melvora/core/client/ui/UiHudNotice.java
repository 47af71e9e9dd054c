/*
 * Shows a title and an optional subtitle in a rounded panel whose border and left stripe take a
 * colour from the severity string. value() replaces all three at once, turning null into empty
 * text or "info" and invalidating layout; measure() sizes the box from the wider themed line.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.ChampionsPresentationTheme;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A titled HUD notice with a severity-coloured accent. */
public final class UiHudNotice extends UiNode {
    private Component title = Component.m_237119_();
    private Component subtitle = Component.m_237119_();
    private String severity = "info";

    public UiHudNotice(Component title, Component subtitle, String severity) {
        value(title, subtitle, severity);
        padding(6);
        minimumSize(120, 28);
    }

    @Override
    public UiSize measure(UiConstraints constraints) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client or no font there is nothing to measure text with, so the base sizing is
        // used.
        if (mc == null || mc.f_91062_ == null) return super.measure(constraints);
        // Width is the wider themed line plus 14, but never under the minimum: lines of 100 and 80
        // give 114, raised to 120.
        int textWidth = Math.max(mc.f_91062_.m_92852_(themed(title)),
            mc.f_91062_.m_92852_(themed(subtitle)));
        // A blank subtitle gives height 18 and any other gives 28, never less than twice the
        // padding (12 at padding 6).
        int height = subtitle.getString().isBlank() ? 18 : 28;
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), textWidth + 14)),
            constraints.clampHeight(Math.max(height, padding() * 2)));
    }

    private static Component themed(Component c) { return ChampionsPresentationTheme.text(c); }

    public UiHudNotice value(Component title, Component subtitle, String severity) {
        this.title = title == null ? Component.m_237119_() : title;
        this.subtitle = subtitle == null ? Component.m_237119_() : subtitle;
        this.severity = severity == null ? "info" : severity;
        invalidate();
        return this;
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        // Matching ignores case; "error" and "critical" share a colour and unknown values use the
        // theme accent.
        int accent = switch (severity.toLowerCase(Locale.ROOT)) {
            case "success" -> 0xFF5ED68A;
            case "warning" -> 0xFFFFB84D;
            case "error", "critical" -> 0xFFFF5F6D;
            default -> context.theme().accent();
        };
        context.roundedFill(bounds(), UiTheme.withAlpha(context.theme().panelRaised(), 0.94F), 4);
        context.roundedBorder(bounds(), accent, 4);
        // The stripe is 2px wide, inset 3px top and bottom, and its height is clamped at 0 for
        // boxes under 6px tall.
        context.fill(new UiRect(bounds().x(), bounds().y() + 3, 2,
            Math.max(0, bounds().height() - 6)), accent);
        context.text(themed(title), bounds().x() + 7, bounds().y() + 5, context.theme().text());
        if (!subtitle.getString().isBlank()) {
            context.text(themed(subtitle), bounds().x() + 7, bounds().y() + 16,
                context.theme().muted());
        }
    }
}
