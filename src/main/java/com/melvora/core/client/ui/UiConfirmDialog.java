/*
 * Holds a message above Yes and No buttons and is built hidden. Each button runs its callback, if
 * one was given, and then hides the dialog; confirm and cancel attach click handlers with the same
 * run-then-hide behavior.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Modal confirmation dialog with Yes and No actions. */
public final class UiConfirmDialog extends UiModal {
    private final UiText messageText;
    private final UiButton yesButton;
    private final UiButton noButton;

    public UiConfirmDialog(UiTheme theme, Component message, Runnable confirm, Runnable cancel) {
        super(theme);
        UiColumn content = new UiColumn();
        content.gap(8).padding(12);

        messageText = new UiText(message, theme.text()).centered(true).wrap(true);
        content.add(messageText);

        UiRow actions = new UiRow();
        actions.gap(8);

        // A null callback is allowed; the dialog still hides.
        yesButton = new UiButton(Component.m_237115_("gui.yes")).action(() -> {
            if (confirm != null) confirm.run();
            this.open(false);
        });
        noButton = new UiButton(Component.m_237115_("gui.no")).action(() -> {
            if (cancel != null) cancel.run();
            this.open(false);
        });

        actions.add(yesButton);
        actions.add(noButton);

        content.add(actions);

        add(content);

        // Starts closed.
        this.open(false);
    }

    public UiConfirmDialog message(Component value) {
        // Null clears the message to empty text.
        messageText.value(value == null ? Component.m_237119_() : value);
        return this;
    }

    public UiConfirmDialog confirm(Runnable value) {
        // Attaches a Yes click handler that runs value, if non-null, then hides the dialog,
        // matching the constructor's action.
        yesButton.onClick(n -> {
            if (value != null) value.run();
            this.open(false);
        });
        return this;
    }

    public UiConfirmDialog cancel(Runnable value) {
        noButton.onClick(n -> {
            if (value != null) value.run();
            this.open(false);
        });
        return this;
    }
}
