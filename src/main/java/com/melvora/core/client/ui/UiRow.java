package com.melvora.core.client.ui;

/** Horizontal linear container. */
public class UiRow extends UiLinear {
    /**
     * True selects the horizontal axis.
     */
    public UiRow() { super(true); }
}
