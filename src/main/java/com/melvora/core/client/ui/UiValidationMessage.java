/*
 * Shows wrapped status text of up to four lines, tagged with a severity that starts as INFO.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Inline validation/status text with a severity. */
public final class UiValidationMessage extends UiText {
    public enum Severity {
        INFO, WARNING, ERROR, SUCCESS
    }

    private Severity severity = Severity.INFO;

    public UiValidationMessage() {
        super(Component.m_237119_(),
                UiTheme.dark().muted());
        this.wrap(true).maxLines(4);
    }

    public UiValidationMessage severity(final Severity value) {
        // A null severity falls back to INFO, and the node is invalidated on every change.
        this.severity = value == null ? Severity.INFO : value;
        this.invalidate();
        return this;
    }

    public Severity severity() {
        return this.severity;
    }
}
