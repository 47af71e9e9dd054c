/*
 * Adds numeric validation to a text field and reruns it on every path that can change the state: a
 * programmatic value, the change callback, consumed keys and typed characters, and kind or range
 * updates. validate normalizes the text, classifies it as incomplete, invalid or out of range,
 * stores the matching translatable error, and passes the valid listener either the parsed number
 * or NaN. The listener hears every valid result, but only the first invalid result after a valid
 * one.
 */
package com.melvora.core.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Validates decimal and integer input with localized status. */
public final class UiNumberField extends UiTextField {
    public enum Kind { INTEGER, DECIMAL }

    private Kind kind = Kind.DECIMAL;
    /**
     * The defaults span every finite double, so by default only non-finite results, such as 1e400,
     * are out of range.
     */
    private double minimum = -Double.MAX_VALUE;
    private double maximum = Double.MAX_VALUE;
    private double step = 1D;
    private Component error = Component.m_237119_();
    private Consumer<Double> validListener;
    private boolean lastValid;
    private boolean validationInitialized;

    public UiNumberField kind(Kind value) { kind = value == null ? Kind.DECIMAL : value; validate(); return this; }
    @Override public UiNumberField maxLength(int value) { super.maxLength(value); return this; }
    /**
     * A max below min is raised to min; for example, range(10, 5) accepts only 10.
     */
    public UiNumberField range(double min, double max) { minimum = min; maximum = Math.max(min, max); validate(); return this; }
    /**
     * Clamped to at least the smallest positive double, so the step is never zero or negative.
     */
    public UiNumberField step(double value) { step = Math.max(Double.MIN_VALUE, value); return this; }

    public UiNumberField onValidChanged(Consumer<Double> value) {
        validListener = value;
        // Resetting this flag makes the next validate report the current state to the new listener
        // even if that state has not changed.
        validationInitialized = false;
        validate();
        return this;
    }

    public boolean valid() { return error.getString().isBlank(); }
    public Component error() { return error; }
    public double numericValue() { return parse(value()); }

    @Override public UiNumberField value(String value) { super.value(value); validate(); return this; }

    @Override public UiNumberField onChanged(Consumer<String> value) {
        // The user callback is wrapped so validation runs first, and the callback then sees
        // up-to-date valid() and error().
        super.onChanged(changed -> {
            validate();
            if (value != null) value.accept(changed);
        });
        return this;
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        boolean consumed = super.charTyped(codePoint, modifiers);
        if (consumed) validate();
        return consumed;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean consumed = super.keyPressed(keyCode, scanCode, modifiers);
        if (consumed) validate();
        return consumed;
    }

    private void validate() {
        // A comma is accepted as the decimal separator; for example, " 3,5 " becomes 3.5.
        String text = value().trim().replace(',', '.');
        Component candidate = Component.m_237119_();
        double valid = Double.NaN;
        // A lone sign or dot, or "-.", counts as incomplete rather than invalid.
        if (text.isBlank() || "-".equals(text) || "+".equals(text) || ".".equals(text) || "-.".equals(text)) {
            candidate = Component.m_237115_("championscore.ui.number_incomplete");
        } else {
            try {
                // INTEGER parses as a long, so "2.5" or "1e3" throws and is reported as invalid;
                // DECIMAL accepts both.
                valid = kind == Kind.INTEGER ? Long.parseLong(text) : Double.parseDouble(text);
                if (!Double.isFinite(valid) || valid < minimum || valid > maximum) {
                    candidate = Component.m_237115_("championscore.ui.number_out_of_range");
                    valid = Double.NaN;
                }
            } catch (RuntimeException exception) {
                candidate = Component.m_237115_("championscore.ui.number_invalid");
            }
        }
        boolean nextValid = candidate.getString().isBlank();
        boolean stateChanged = !validationInitialized || lastValid != nextValid;
        error = candidate;
        lastValid = nextValid;
        validationInitialized = true;
        // For example, typing 1, 12, then 12x reports 1, 12 and one NaN; a further bad character
        // reports nothing more.
        if (validListener != null && (stateChanged || nextValid)) validListener.accept(nextValid ? valid : Double.NaN);
        invalidate();
    }

    /**
     * Applies the same trim and comma handling, but neither the kind nor the range.
     */
    private double parse(String value) { return Double.parseDouble(value.trim().replace(',', '.')); }
}
