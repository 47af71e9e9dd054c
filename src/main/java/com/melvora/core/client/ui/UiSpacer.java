package com.melvora.core.client.ui;

/** Empty node that only takes space: a fixed preferred size, drawn as nothing. */
public final class UiSpacer extends UiNode {
    private final int width;
    private final int height;

    public UiSpacer(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    @Override public UiSize measure(UiConstraints constraints) {
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), width)),
                constraints.clampHeight(Math.max(minimumHeight(), height)));
    }
}
