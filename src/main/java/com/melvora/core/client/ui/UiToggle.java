/*
 * Button that shows a check or circle prefix before its label and flips that state on each click.
 */
package com.melvora.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class UiToggle extends UiButton {
    private final Component baseLabel;
    private boolean checked;
    private Consumer<Boolean> listener;

    public UiToggle(Component label) {
        super(label);
        // Keeps the unprefixed label so each update rebuilds from it instead of stacking prefixes.
        baseLabel = label == null ? Component.m_237119_() : label;
        checked(false);
        onClick(node -> setChecked(!checked));
    }
    /**
     * Sets the state and label without calling the change listener; only clicks go through
     * setChecked and notify.
     */
    public UiToggle checked(boolean value) { checked = value; label(Component.m_237113_((checked ? "✓ " : "○ ") + baseLabel.getString())); return this; }
    public boolean checked() { return checked; }
    public UiToggle onChanged(Consumer<Boolean> listener) { this.listener = listener; return this; }
    private void setChecked(boolean value) { checked = value; label(Component.m_237113_((checked ? "✓ " : "○ ") + baseLabel.getString())); if (listener != null) listener.accept(checked); invalidate(); }
}
