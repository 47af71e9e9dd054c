/*
 * Shows a color editor and reports at most one outcome to the caller: apply with the chosen color,
 * the default action, or cancel. createRoot builds a centered panel holding the picker and its
 * buttons, and the picker's change listener keeps currentColor in step with edits. Each of accept,
 * useDefault and reject sets closed before running its callback and then switches back to
 * returnTo. Once closed is set, a later button press, Escape or close request does nothing.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Full-screen color editor. Escape rejects; the original color is shown alongside the current one. */
public final class UiColorPickerScreen extends UiTreeScreen {
    private final Screen returnTo;
    private final Component pickerTitle;
    /**
     * Masked to the low 24 bits, so any alpha byte passed in is dropped and the original swatch
     * compares only RGB.
     */
    private final int initial;
    private final IntConsumer apply;
    private final boolean allowDefault;
    private final Runnable defaultAction;
    private final Runnable cancel;

    private int currentColor;
    private boolean closed;
    private UiColorPicker picker;

    private UiColorPickerScreen(Screen returnTo, Component title, int initial, boolean allowDefault, IntConsumer apply, Runnable defaultAction, Runnable cancel) {
        // With no title, the screen title falls back to a translated key while the panel heading
        // below stays empty.
        super(title == null ? Component.m_237115_("championscore.ui.color_hex") : title, UiTheme.championsDark());
        this.returnTo = returnTo;
        this.pickerTitle = title == null ? Component.m_237119_() : title;
        this.initial = initial & 0x00FFFFFF;
        this.apply = apply;
        this.allowDefault = allowDefault;
        this.defaultAction = defaultAction;
        this.cancel = cancel;
        this.currentColor = this.initial;
    }

    public static Screen open(Screen returnTo, Component title, int initial,
            IntConsumer apply, Runnable cancel) {
        return new UiColorPickerScreen(returnTo, title, initial, false, apply, null, cancel);
    }

    public static Screen open(Screen returnTo, Component title, int initial, boolean allowDefault,
            IntConsumer apply, Runnable defaultAction, Runnable cancel) {
        return new UiColorPickerScreen(returnTo, title, initial, allowDefault, apply, defaultAction, cancel);
    }

    @Override
    protected UiNode createRoot() {
        UiAbsolute root = new UiAbsolute();
        // Panel size follows f_96543_ and f_96544_ less an 8-pixel margin, clamped to 280..620
        // wide and 180..390 tall; for f_96543_ 400 the width is min(620, max(280, 392)) = 392.
        int panelWidth = Math.min(620, Math.max(280, f_96543_ - 8));
        int panelHeight = Math.min(390, Math.max(180, f_96544_ - 8));
        UiPanel panel = new UiPanel(theme());
        panel.padding(10).clip(false);

        UiColumn content = new UiColumn();
        content.gap(8).padding(6);
        content.add(new UiText(pickerTitle, theme().text()).centered(true).minimumSize(0, 18));

        List<Integer> recent = new ArrayList<>();
        // The color being edited leads the swatch list and session colors follow with duplicates
        // skipped, so a recent color equal to the current one appears once.
        recent.add(currentColor);
        for (int value : UiColorPicker.sessionRecent()) if (!recent.contains(value)) recent.add(value);
        picker = new UiColorPicker().color(currentColor).original(initial).recent(recent);
        // Because createRoot reads currentColor, a root built again starts from the latest edit
        // rather than from initial.
        picker.onChanged(color -> currentColor = color);

        UiColumn scrollContent = new UiColumn();
        scrollContent.gap(8);
        scrollContent.add(picker);
        UiRow actions = new UiRow();
        actions.gap(8);
        actions.add(new UiButton(Component.m_237115_("gui.done")).action(this::accept));
        if (allowDefault) actions.add(new UiButton(Component.m_237115_("championscore.ui.use_default")).action(this::useDefault));
        actions.add(new UiButton(Component.m_237115_("gui.cancel")).action(this::reject));
        scrollContent.add(actions);
        UiScrollView scroll = new UiScrollView(scrollContent);
        scroll.grow(1).shrink(1).minimumSize(220, 0);
        content.add(scroll);
        panel.add(content);
        // Centered, but x and y never go below 8; with f_96543_ 400 and width 392 the centered x
        // of 4 is raised to 8.
        root.place(panel, new UiRect(Math.max(8, (f_96543_ - panelWidth) / 2), Math.max(8, (f_96544_ - panelHeight) / 2), panelWidth, panelHeight));
        return root;
    }

    private void accept() {
        // An invalid picker entry leaves the screen open and closed unset, so the user can correct
        // it and retry.
        if (closed || picker == null || !picker.valid()) return;
        closed = true;
        currentColor = picker.color();
        // Only accepted colors join the session recent list; default and cancel leave it
        // unchanged.
        UiColorPicker.rememberRecent(currentColor);
        if (apply != null) apply.accept(currentColor);
        returnTo();
    }

    private void useDefault() {
        if (closed) return;
        closed = true;
        if (defaultAction != null) defaultAction.run();
        returnTo();
    }

    private void reject() {
        if (closed) return;
        closed = true;
        if (cancel != null) cancel.run();
        returnTo();
    }

    private void returnTo() {
        Minecraft.m_91087_().m_91152_(returnTo);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            reject();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Routes a close request through reject so the cancel callback still runs, while the
        // closed flag skips it if an exit already ran.
        reject();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF06101E);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
