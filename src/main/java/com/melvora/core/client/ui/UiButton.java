/*
 * A retained button node that sizes itself from its label, draws a fill blended by hover, press,
 * selected and danger states, and runs an optional click action. Pressing shrinks it by an inset.
 * It uses either the portal skin or a rounded fill with border, glow, focus ring and shine. Labels
 * and tooltips are shortened with an ellipsis to fit. updateSelf counts hover time and fades the
 * tooltip in after 0.35 s, render reads that fade, and disposeSelf cancels the tween.
 */
package com.melvora.core.client.ui;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Retained interactive button. */
public class UiButton extends UiNode {
    private Component label;
    private ResourceLocation fontId;

    /**
     * Re-runs label so the font also applies to a label set earlier.
     */
    public UiButton font(ResourceLocation font) {
        fontId = font;
        label(label);
        return this;
    }

    private Runnable action;
    private boolean selected;
    private boolean danger;
    /**
     * Never null; a blank tooltip is never shown.
     */
    private Component tooltip = Component.m_237119_();
    /**
     * Seconds hovered so far, capped at 0.35 and reset to 0 when the button is not hovered.
     */
    private float tooltipSeconds;
    /**
     * Created lazily in updateSelf; render treats a null tween as fully faded out.
     */
    private UiTween tooltipFade;
    /**
     * The last target, 0 or 1, so the tween is retargeted only when the target changes.
     */
    private float tooltipTarget;

    public UiButton(Component label) {
        this.label = label;
        this.padding(4);
        this.grow(0);
        this.minimumSize(24, 20);
    }

    @Override public boolean focusable() { return true; }

    /**
     * The click handler reads the field when clicked and skips a null action.
     */
    public UiButton action(Runnable action) {
        this.action = action;
        onClick(node -> { if (this.action != null) this.action.run(); });
        return this;
    }

    public UiButton label(Component label) {
        // A null label becomes the default component; with a font id set, the label's style is
        // rebuilt with that font.
        this.label = label == null ? Component.m_237119_() : label;
        if (fontId != null) {
            this.label = this.label.m_6881_().m_130938_(style -> style.m_131150_(
                    fontId));
        }
        this.invalidate();
        return this;
    }
    public Component label() { return label; }
    public UiButton selected(boolean value) { selected = value; return this; }
    public boolean selected() { return selected; }
    public UiButton danger(boolean value) { danger = value; invalidate(); return this; }
    public boolean danger() { return danger; }
    public UiButton tooltip(Component value) {
        tooltip = value == null ? Component.m_237119_() : value;
        invalidate();
        return this;
    }

    @Override
    public UiSize measure(UiConstraints constraints) {
        int textWidth;
        int textHeight;
        try {
            Font font = Minecraft.m_91087_().f_91062_;
            textWidth = font.m_92852_(label == null ? Component.m_237119_() : label);
            textHeight = font.f_92714_;
        } catch (RuntimeException ignored) {
            textWidth = label == null ? 0 : label.getString().length() * 6;
            textHeight = 9;
        }
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(),
                textWidth + 12 + padding() * 2)),
                constraints.clampHeight(Math.max(minimumHeight(), textHeight + padding() * 2)));
    }

    @Override protected void renderSelf(UiRenderContext context) {
        float hover = hoverProgress();
        float press = pressProgress();
        int base = danger ? context.theme().dangerRaised() : context.theme().panel();
        int hoverColor = danger ? UiTheme.mix(context.theme().dangerRaised(), context.theme().danger(), .22F)
                : context.theme().accentHover();
        // Blends base toward the hover colour by hover progress, then tints for selected and
        // press.
        int fill = UiTheme.mix(base, hoverColor, hover);
        if (selected) fill = UiTheme.mix(fill, context.theme().accent(), .22F);
        if (press > 0) fill = UiTheme.mix(fill, danger ? context.theme().danger() : context.theme().accent(), press * .62F);
        if (!enabled()) fill = UiTheme.withAlpha(fill, .52F);
        // The inset is (1-pressedScale)*press*half the shorter side: scale 0.9, full press and
        // height 20 give round(1.0) = 1 px per edge.
        int inset = Math.round((1F - motion().effective().pressedScale()) * press
                * Math.min(bounds().width(), bounds().height()) * .5F);
        UiRect fillBounds = new UiRect(bounds().x() + inset, bounds().y() + inset,
                Math.max(0, bounds().width() - inset * 2),
                Math.max(0, bounds().height() - inset * 2));
        // The portal skin replaces the fill, border, glow, focus ring and shine; it uses the
        // stronger of hover and focus.
        if (context.theme().portalSkin()) {
            ChampionsPortalStyle.button(new GachaGuiCanvas(context, Map.of(),
                    "championscore:minimalistic").backgroundLayer(), fillBounds.x(),
                    fillBounds.y(), fillBounds.width(), fillBounds.height(),
                    Math.max(hover, focusProgress()), selected, enabled(), danger
                            ? context.theme().danger() : context.theme().accent());
        } else {
            context.roundedFill(fillBounds, fill, 3);
            context.roundedBorder(fillBounds, UiTheme.mix(context.theme().border(),
                    danger ? context.theme().danger() : context.theme().accent(),
                    hover * .72F), 3);
            if (motion().effective().glow() && hover > .001F)
                context.glow(fillBounds, danger ? context.theme().danger()
                        : context.theme().accent(), hover);
            if (focusProgress() > 0)
                context.focusRing(fillBounds, UiTheme.withAlpha(
                        context.theme().focus(), focusProgress()));
            if (shineActive() && motion().effective().shine())
                context.shine(fillBounds, shineProgress(), context.theme().accent());
        }
        Component text = fittedLabel(context, label == null ? Component.m_237119_() : label,
                Math.max(0, fillBounds.width() - 8));
        // The label is centred vertically but stays at least 2 px below the top edge.
        context.centered(text, fillBounds.x() + fillBounds.width() / 2,
                fillBounds.y() + Math.max(2, (fillBounds.height() - context.font().f_92714_) / 2),
                enabled() ? context.theme().text() : context.theme().muted());
        float fade = tooltipFade == null ? 0F : tooltipFade.value();
        // The tooltip is drawn only while hovered, with a visible fade and non-blank text.
        if (fade > .001F && this.hovered() && !tooltip.getString().isBlank()) {
            context.tooltip(() -> {
                int viewportW = Math.max(1, context.graphics().m_280182_());
                // Width is the text plus 12 px, at least 24 and at most the viewport width minus
                // 8.
                int width = Math.min(Math.max(24, context.font()
                        .m_92852_(tooltip) + 12), Math.max(1, viewportW - 8));
                // The tooltip is centred on the button, then clamped so it stays within the
                // viewport horizontally.
                int tooltipX = Math.max(0, Math.min(Math.max(0,
                    viewportW - width), Math.max(0, fillBounds.x()
                        + fillBounds.width() / 2 - width / 2)));
                // The tooltip goes above the button when at least 24 px of room is there,
                // otherwise 4 px below. It is then clamped to the screen height minus 16.
                int tooltipY = fillBounds.y() >= 24 ? fillBounds.y() - 20
                        : fillBounds.bottom() + 4;
                tooltipY = Math.max(0, Math.min(context.graphics()
                        .m_280206_() - 16, tooltipY));
                UiRect box = new UiRect(tooltipX, tooltipY, width, 16);
                context.roundedFill(box, UiTheme.withAlpha(context.theme()
                    .panelRaised(), fade), 3);
                context.roundedBorder(box, UiTheme.withAlpha(context.theme()
                    .border(), fade), 3);
                context.centered(fittedLabel(context, tooltip,
                        Math.max(0, width - 12)),
                        tooltipX + width / 2, tooltipY + 4,
                        FadeAlpha.text(context.theme().text(), fade));
            });
        }
    }

    @Override
    protected void updateSelf(float deltaSeconds) {
        if (tooltipFade == null) tooltipFade = new UiTween(0, 0, 0,
                UiEasing.CUBIC_OUT);
        boolean eligible = this.hovered() && !tooltip.getString().isBlank();
        // At 60 fps (dt ≈ 0.0167 s) hovering reaches 0.35 s after about 21 frames.
        tooltipSeconds = eligible ? Math.min(0.35F,
                tooltipSeconds + Math.max(0, deltaSeconds)) : 0F;
        float target = eligible && tooltipSeconds
                >= 0.35F ? 1F : 0F;
        if (target != tooltipTarget) {
            tooltipTarget = target;
            UiMotionStyle style = UiMotionStyle.accessible();
            // A zero fade duration snaps the tween to the target instead of animating.
            if (style.fadeSeconds() == 0F) tooltipFade.reset(target);
            else tooltipFade.retarget(target, style.fadeSeconds(),
                    UiEasing.CUBIC_OUT);
        }
        // The tween advances every frame, including while fading out.
        tooltipFade.advance(deltaSeconds);
    }

    @Override
    protected void disposeSelf() { if (tooltipFade != null) tooltipFade.cancel(); }

    public Component tooltip() { return tooltip; }

    /**
     * Removes one code point at a time from the end until text plus ellipsis fits. Stepping by
     * code points keeps surrogate pairs whole. If nothing fits, the ellipsis alone is returned,
     * even if it is wider than maxWidth. Only the source component's own style is reapplied to the
     * shortened text.
     */
    private static Component fittedLabel(UiRenderContext context, Component source,
            int maxWidth) {
        if (maxWidth <= 0) return Component.m_237119_();
        if (context.font().m_92852_(source) <= maxWidth) return source;
        String ellipsis = "…";
        String text = source.getString();
        while (!text.isEmpty() && context.font().m_92852_(Component
                .m_237113_(text + ellipsis).m_130948_(source.m_7383_())) > maxWidth)
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        return Component.m_237113_(text + ellipsis).m_130948_(source.m_7383_());
    }
}
