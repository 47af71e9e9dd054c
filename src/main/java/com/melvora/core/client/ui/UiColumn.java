package com.melvora.core.client.ui;

/** Thin vertical layout wrapper. */
public class UiColumn extends UiLinear {
    /**
     * False selects the vertical axis of UiLinear.
     */
    public UiColumn() {
        super(false);
    }
}
