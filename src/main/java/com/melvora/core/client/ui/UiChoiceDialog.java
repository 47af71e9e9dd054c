/*
 * Builds a modal whose padded column holds the wrapped message, at most 8 lines, above a column of
 * three buttons; each button closes the modal and then runs its action, with primary and secondary
 * closing as APPLY and cancel as CANCEL.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Modal dialog with a message and primary, secondary and cancel choices. */
public final class UiChoiceDialog extends UiModal {
    public UiChoiceDialog(UiTheme theme, Component message, Component primary, Runnable primaryAction,
                          Component secondary, Runnable secondaryAction, Component cancel, Runnable cancelAction) {
        super(theme);
        UiColumn content = new UiColumn(); content.gap(10).padding(12);
        content.add(new UiText(message == null ? Component.m_237119_() : message, theme.text()).wrap(true).maxLines(8));
        UiColumn actions = new UiColumn(); actions.gap(8);
        actions.add(button(primary, primaryAction, CloseReason.APPLY));
        actions.add(button(secondary, secondaryAction, CloseReason.APPLY));
        actions.add(button(cancel, cancelAction, CloseReason.CANCEL));
        // The dialog opens itself as the last step of construction.
        content.add(actions); add(content); open(false);
    }

    private UiButton button(Component label, Runnable action, CloseReason defaultReason) {
        UiButton button = new UiButton(label == null ? Component.m_237119_() : label);
        // The modal closes before the action runs; a null action only closes it.
        button.action(() -> { close(defaultReason); if (action != null) action.run(); });
        return button;
    }
}
