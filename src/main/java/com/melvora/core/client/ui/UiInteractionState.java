/*
 * Holds five independent widget flags with plain getters and setters; every flag starts false
 * except enabled, which starts true, and no flag depends on another.
 */
package com.melvora.core.client.ui;

/** Mutable interaction flags of a widget. */
public final class UiInteractionState {
    private boolean hovered, pressed, focused, selected, enabled = true;

    public boolean hovered() { return hovered; }
    public boolean pressed() { return pressed; }
    public boolean focused() { return focused; }
    public boolean selected() { return selected; }
    public boolean enabled() { return enabled; }
    public void hovered(boolean value) { hovered = value; }
    public void pressed(boolean value) { pressed = value; }
    public void focused(boolean value) { focused = value; }
    public void selected(boolean value) { selected = value; }
    public void enabled(boolean value) { enabled = value; }
}
