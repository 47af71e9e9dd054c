/*
 * Sizes a container to its largest child, taking the widest and tallest child separately, each at
 * least that child's minimum; padding is added on both sides before the node's own minimum and the
 * constraints apply.
 */
package com.melvora.core.client.ui;

/** Measures to the largest child plus padding. */
public final class UiStack extends UiNode {
    @Override public UiSize measure(UiConstraints constraints) {
        int width = 0;
        int height = 0;
        for (UiNode child : children()) {
            UiSize size = child.measure(constraints);
            width = Math.max(width, Math.max(child.minimumWidth(), size.width()));
            height = Math.max(height, Math.max(child.minimumHeight(), size.height()));
        }
        return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), width + padding() * 2)), constraints.clampHeight(Math.max(minimumHeight(), height + padding() * 2)));
    }
}
