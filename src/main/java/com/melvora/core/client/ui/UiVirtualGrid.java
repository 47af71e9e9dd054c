/*
 * Lays out child nodes in a fixed number of columns of equal-height cells and scrolls them
 * vertically, collapsing each child whose row is outside the view plus an overscan margin. The
 * wheel sets a scroll target that updateSelf eases toward each frame unless reduced motion is on,
 * and layoutChildren places visible children at the current offset. offset(double) jumps at once
 * and stops easing.
 */
package com.melvora.core.client.ui;

/** Fixed-column grid with clipped vertical virtualization. */
public final class UiVirtualGrid extends UiNode {
    private int columns = 3;
    private int cellHeight = 48;
    private int gap = 4;
    private int visibleRows = 3;
    private int overscan = 1;
    private double offset;
    private double target;
    private boolean smoothing;

    public UiVirtualGrid() {
        this.padding(2).clip(true).minimumSize(80, 40).grow(1F);
    }

    public UiVirtualGrid columns(final int value) {
        this.columns = Math.max(1, Math.min(12, value));
        this.invalidate();
        return this;
    }

    public UiVirtualGrid cellHeight(final int value) {
        this.cellHeight = Math.max(16, Math.min(160, value));
        this.invalidate();
        return this;
    }

    public UiVirtualGrid gap(final int value) {
        this.gap = Math.max(0, Math.min(16, value));
        this.invalidate();
        return this;
    }

    public UiVirtualGrid visibleRows(final int value) {
        this.visibleRows = Math.max(1, Math.min(16, value));
        this.invalidate();
        return this;
    }

    public UiVirtualGrid overscan(final int value) {
        this.overscan = Math.max(0, Math.min(8, value));
        this.invalidate();
        return this;
    }

    public double offset() {
        return this.offset;
    }

    public UiVirtualGrid offset(final double value) {
        this.smoothing = false;
        this.target = this.offset = this.clamp(value);
        this.invalidate();
        return this;
    }

    @Override
    public UiSize measure(final UiConstraints constraints) {
        // Preferred height fits visibleRows rows plus the gaps between them; the defaults give 2*2
        // + 3*48 + 2*4 = 156.
        final int h = this.padding() * 2
                + this.visibleRows * this.cellHeight
                + Math.max(0, this.visibleRows - 1) * this.gap;
        return new UiSize(constraints.clampWidth(Math.max(this.minimumWidth(), 80)),
                constraints.clampHeight(Math.max(this.minimumHeight(), h)));
    }

    @Override
    protected void layoutChildren(final UiRect content) {
        this.offset = this.clamp(this.offset);
        final int stride = this.cellHeight + this.gap;
        // With stride 52, offset 60, content height 152 and overscan 1, first is 1 - 1 = 0 and end
        // is ceil(212 / 52) + 1 = 6, capped at the row count.
        final int first = Math.max(0, (int) Math.floor(this.offset / stride) - this.overscan);
        final int end = Math.min(this.rowCount(),
                (int) Math.ceil((this.offset + content.height()) / stride) + this.overscan);
        // Column width shares what is left after the gaps evenly, at least 1 pixel.
        final int width = Math.max(1,
                (content.width() - Math.max(0, this.columns - 1) * this.gap) / this.columns);
        for (int i = 0; i < this.children().size(); i++) {
            final UiNode child = this.children().get(i);
            final int row = i / this.columns;
            final boolean visible = row >= first && row < end;
            // Children outside the row range are collapsed and not laid out.
            child.collapsed(!visible);
            if (visible) {
                final int col = i % this.columns;
                child.layout(content.x() + col * (width + this.gap),
                        content.y() + row * stride - (int) Math.floor(this.offset),
                        width, this.cellHeight);
            }
        }
    }

    @Override
    protected void updateSelf(final float delta) {
        if (!this.smoothing) {
            return;
        }
        this.target = this.clamp(this.target);
        // Moves a fraction 1 - exp(-22 * delta) of the remaining distance, with delta capped at
        // 0.25; delta 0.016 moves about 30 percent.
        this.offset = UiMotionStyle.reducedMotion() ? this.target
                : this.offset + (this.target - this.offset)
                * (1D - Math.exp(-22D * Math.max(0D, Math.min(.25D, delta))));
        // Within a quarter pixel the offset snaps to the target and easing stops.
        if (Math.abs(this.target - this.offset) < .25D) {
            this.offset = this.target;
            this.smoothing = false;
        }
        this.invalidate();
    }

    @Override
    public boolean mouseScrolled(final double mouseX,
            final double mouseY, final double amount) {
        if (!this.visible() || this.collapsed()
                || !this.enabled() || !this.bounds().contains(mouseX, mouseY)) {
            return false;
        }
        // While easing, new wheel steps build on the target, not the current offset, so rapid
        // ticks add up.
        final double base = this.smoothing ? this.target : this.offset;
        final double next = this.clamp(
                base - amount * (this.cellHeight + this.gap) * .75D);
        if (next != base) {
            if (UiMotionStyle.reducedMotion()) {
                this.offset(next);
            } else {
                this.target = next;
                this.smoothing = true;
                this.invalidate();
            }
        }
        return true;
    }

    private int rowCount() {
        return (this.children().size() + this.columns - 1) / this.columns;
    }

    private double clamp(final double value) {
        final double visible = Math.max(0, this.bounds().height() - this.padding() * 2D);
        final double content = this.rowCount() == 0 ? 0D
                : this.rowCount() * (double) (this.cellHeight + this.gap) - this.gap;
        // The largest offset is total row height minus the inner height: 10 children in 3 columns
        // make 4 rows, 4 * 52 - 4 = 204, so with 152 visible the limit is 52.
        return Math.max(0D, Math.min(Math.max(0D, content - visible), value));
    }
}
