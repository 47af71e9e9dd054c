/*
 * Stacks a form field's label, control, description, unit and error message, but places them
 * itself instead of in plain column order. The unit text shares the control's row in a trailing
 * column when both are shown, and otherwise gets its own row after the description. description,
 * unit and error collapse on blank text so they take no space, and measure removes the unit row
 * that the column's own measurement would count.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Label, description, unit text, control and validation row for forms. */
public final class UiField extends UiColumn {
    /** Internal vertical spacing between the field's parts. */
    private static final int FIELD_GAP = 2;
    private final UiText label;
    private final UiText description;
    private final UiText unit;
    private final UiValidationMessage error;
    private UiNode control;

    public UiField(Component label, UiNode control) {
        gap(FIELD_GAP);
        this.label = new UiText(label == null ? Component.m_237119_() : label, UiTheme.dark().text())
                .wrap(true).maxLines(2);
        description = new UiText(Component.m_237119_(), UiTheme.dark().muted()).wrap(true).maxLines(3);
        unit = new UiText(Component.m_237119_(), UiTheme.dark().muted());
        error = new UiValidationMessage();
        // Hidden and collapsed until error is given non-blank text.
        error.visible(false).collapsed(true);
        add(this.label);
        if (control != null) {
            this.control = control;
            add(control);
        }
        add(description);
        add(unit);
        add(error);
    }

    public UiField description(Component value) {
        // Null or blank text collapses the description so layout skips it.
        description.value(value == null ? Component.m_237119_() : value).collapsed(value == null || value.getString().isBlank());
        return this;
    }

    public UiField unit(Component value) {
        unit.value(value == null ? Component.m_237119_() : value).collapsed(value == null || value.getString().isBlank());
        return this;
    }

    /** Sets the accessibility text of the field's label. */
    public UiField help(Component value) { label.accessibilityText(value); return this; }

    public UiField error(Component value) {
        boolean active = value != null && !value.getString().isBlank();
        // The error shows only for non-blank text; anything else hides and collapses it.
        error.value(active ? value : Component.m_237119_()).visible(active).collapsed(!active);
        return this;
    }

    public UiField control(UiNode value) {
        if (control != null) remove(control);
        control = value;
        // The new control is appended after the other parts; layoutChildren still places it under
        // the label, but child order, and so focus order, lists it last.
        if (value != null) add(value);
        return this;
    }

    public UiNode control() { return control; }

    @Override
    public UiSize measure(UiConstraints constraints) {
        UiSize vertical = super.measure(constraints);
        // The unit text sits in a trailing column beside the control, not in its own row.
        if (control == null || control.collapsed() || unit.collapsed()) return vertical;
        UiSize measuredUnit = unit.measure(new UiConstraints(0, constraints.maxWidth(), 0, constraints.maxHeight()));
        // Example: a stacked height of 60 with a 10-pixel unit gives 60 - 10 - 2 = 48, but never
        // less than minimumHeight.
        int height = Math.max(minimumHeight(), vertical.height() - measuredUnit.height() - FIELD_GAP);
        return new UiSize(vertical.width(), constraints.clampHeight(height));
    }

    @Override
    protected void layoutChildren(UiRect content) {
        int y = content.y();
        y = layoutFullWidth(label, content, y);
        if (control != null && !control.collapsed()) {
            int unitWidth = 0;
            if (!unit.collapsed()) {
                unitWidth = Math.max(unit.minimumWidth(), unit.measure(new UiConstraints(0, content.width(), 0,
                        content.height())).width());
            }
            // Example: content width 200 and unit width 30 leave 200 - 30 - 4 = 166 for the
            // control, and the unit starts at x + 170.
            int controlWidth = Math.max(0, content.width() - unitWidth - (unitWidth > 0 ? 4 : 0));
            UiSize controlSize = control.measure(new UiConstraints(controlWidth, controlWidth, 0, content.height()));
            UiSize unitSize = unitWidth == 0 ? new UiSize(0, 0) : unit.measure(new UiConstraints(
                    unitWidth, unitWidth, 0, content.height()));
            // The row is as tall as the taller of control and unit, and the unit is centered
            // vertically within it.
            int rowHeight = Math.max(Math.max(control.minimumHeight(), controlSize.height()), unitSize.height());
            control.layout(content.x(), y, controlWidth, rowHeight);
            if (unitWidth > 0) {
                unit.layout(content.x() + controlWidth + 4,
                        y + Math.max(0, (rowHeight - unitSize.height()) / 2), unitWidth, unitSize.height());
            } else {
                // A collapsed unit still gets a zero-size layout at the right edge.
                unit.layout(content.right(), y, 0, 0);
            }
            y += rowHeight + FIELD_GAP;
        }
        y = layoutFullWidth(description, content, y);
        // Without a visible control the unit falls back to its own full-width row after the
        // description.
        if (control == null || control.collapsed()) y = layoutFullWidth(unit, content, y);
        layoutFullWidth(error, content, y);
    }

    private static int layoutFullWidth(UiNode node, UiRect content, int y) {
        if (node == null || node.collapsed()) return y;
        // Measured at exactly the content width with unbounded height; collapsed nodes return y
        // unchanged, and others advance y by their height plus FIELD_GAP.
        UiSize size = node.measure(new UiConstraints(content.width(), content.width(), 0, Integer.MAX_VALUE));
        int height = Math.max(node.minimumHeight(), size.height());
        node.layout(content.x(), y, content.width(), height);
        return y + height + FIELD_GAP;
    }
}
