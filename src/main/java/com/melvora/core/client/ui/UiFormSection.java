/*
 * Stacks a heading, an optional description and then fields in the order added; the description
 * stays collapsed until it is given non-blank text.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Titled, non-collapsible group of related form fields. */
public class UiFormSection extends UiColumn {
    private final UiText heading;
    private final UiText description;

    public UiFormSection(Component title) {
        gap(8).padding(2);
        heading = new UiText(title == null ? Component.m_237119_() : title, UiTheme.dark().text())
                .wrap(true).maxLines(2);
        description = new UiText(Component.m_237119_(), UiTheme.dark().muted());
        description.wrap(true).maxLines(3).collapsed(true);
        add(heading);
        add(description);
    }

    public UiFormSection description(Component value) {
        description.value(value == null ? Component.m_237119_() : value)
                .collapsed(value == null || value.getString().isBlank());
        return this;
    }

    public UiFormSection field(UiField value) {
        if (value != null) add(value);
        return this;
    }
}
