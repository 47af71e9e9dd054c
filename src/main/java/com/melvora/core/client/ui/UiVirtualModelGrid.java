/*
 * Draws keyed items in a grid of equal cells without child nodes, calling the supplied renderer
 * only for rows inside the view plus an overscan margin. layoutChildren sets the column count from
 * the width and minCellWidth, and rendering, hit testing, keyboard moves and scrolling all read
 * it, so it stays 1 until the first layout. Scrolling moves the offset at once, with no easing.
 * Selection is held by key; clicks and arrow keys both go through select, which stores the key and
 * notifies the listener.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

/** Generic fixed-size virtualized grid over immutable model items. */
public final class UiVirtualModelGrid<T>
        extends UiNode {
    public record Item<T>(String key, T value) {
        public Item {
            key = key == null ? "" : key;
        }
    }

    @FunctionalInterface
    public interface CellRenderer<T> {
        void render(UiRenderContext context, UiRect cell,
                Item<T> item, boolean selected);
    }

    private final List<Item<T>> items = new ArrayList<>();
    private CellRenderer<T> renderer;
    private Consumer<Item<T>> listener;
    private String selectedKey;
    private int columns = 1;
    private int minCellWidth = 80;
    private int rowHeight = 32;
    private int gap = 4;
    private int overscan = 2;
    private double offset;

    public UiVirtualModelGrid(
            final CellRenderer<T> renderer) {
        // A renderer is required; null fails here.
        this.renderer = Objects.requireNonNull(renderer);
        this.clip(true).minimumSize(80, 40);
    }

    public UiVirtualModelGrid<T> items(
            final Collection<Item<T>> values) {
        this.items.clear();
        if (values != null) {
            values.stream()
                    .filter(Objects::nonNull)
                    .forEach(this.items::add);
        }
        // A selection whose key is no longer present is cleared, and the offset is clamped to the
        // new row count.
        if (this.find(this.selectedKey) < 0) {
            this.selectedKey = null;
        }
        this.offset = this.clamp(this.offset);
        this.invalidate();
        return this;
    }

    public UiVirtualModelGrid<T> minCellWidth(
            final int value) {
        this.minCellWidth = Math.max(24, value);
        this.invalidate();
        return this;
    }

    public UiVirtualModelGrid<T> rowHeight(
            final int value) {
        this.rowHeight = Math.max(16, value);
        this.invalidate();
        return this;
    }

    public UiVirtualModelGrid<T> overscan(
            final int value) {
        this.overscan = Math.max(0,
                Math.min(8, value));
        this.invalidate();
        return this;
    }

    public UiVirtualModelGrid<T> onSelected(
            final Consumer<Item<T>> value) {
        this.listener = value;
        return this;
    }

    public String selectedKey() {
        return this.selectedKey;
    }

    /**
     * Number of items whose cells would be drawn now, overscan included.
     */
    public int materializedCount() {
        final int[] range = this.visibleRange();
        return Math.max(0, range[1] - range[0]);
    }

    @Override
    public boolean focusable() {
        return true;
    }

    @Override
    protected void layoutChildren(
            final UiRect content) {
        // As many columns as fit at the minimum width with one gap between each: 340 pixels, gap 4
        // and minimum 80 give 344 / 84 = 4.
        this.columns = Math.max(1,
                (content.width() + this.gap)
                        / (this.minCellWidth + this.gap));
        this.offset = this.clamp(this.offset);
    }

    @Override
    protected void renderSelf(
            final UiRenderContext context) {
        final int[] range = this.visibleRange();
        // Cells share the width left after the gaps, at least 1 pixel: 340 wide in 4 columns gives
        // (340 - 12) / 4 = 82.
        final int width = Math.max(1,
                (this.bounds().width()
                        - Math.max(0,
                                this.columns - 1)
                                * this.gap)
                        / this.columns);
        for (int i = range[0]; i < range[1]; i++) {
            final int row = i / this.columns;
            final int col = i % this.columns;
            // The offset is truncated to whole pixels when placing each cell.
            final UiRect cell = new UiRect(
                    this.bounds().x()
                            + col * (width + this.gap),
                    this.bounds().y()
                            + row * (this.rowHeight + this.gap)
                            - (int) this.offset,
                    width, this.rowHeight);
            this.renderer.render(context, cell,
                    this.items.get(i),
                    Objects.equals(this.selectedKey,
                            this.items.get(i).key()));
        }
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double amount) {
        if (!this.bounds().contains(
                mouseX, mouseY)) {
            return false;
        }
        // Each unit of wheel amount scrolls one full row plus gap, clamped to the content.
        this.offset = this.clamp(this.offset
                - amount
                        * (this.rowHeight + this.gap));
        this.invalidate();
        return true;
    }

    @Override
    public boolean mouseClicked(
            final double mouseX,
            final double mouseY,
            final int button) {
        if (button != 0
                || !this.bounds().contains(
                        mouseX, mouseY)) {
            return false;
        }
        final int index = this.indexAt(
                mouseX, mouseY);
        if (index >= 0) {
            this.select(index);
        }
        return true;
    }

    @Override
    public boolean keyPressed(
            final int key,
            final int scan,
            final int modifiers) {
        // Moves start from the selected item, or from index 0 when none is selected, so Right then
        // selects index 1.
        int index = Math.max(0, this.find(this.selectedKey));
        final int next = switch (key) {
            case GLFW.GLFW_KEY_RIGHT -> index + 1;
            case GLFW.GLFW_KEY_LEFT -> index - 1;
            case GLFW.GLFW_KEY_DOWN -> index + this.columns;
            case GLFW.GLFW_KEY_UP -> index - this.columns;
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE
                || this.items.isEmpty()) {
            return false;
        }
        // Targets past either end are clamped, not wrapped; Up anywhere in the first row goes to
        // index 0.
        index = Math.max(0,
                Math.min(this.items.size() - 1,
                        next));
        this.select(index);
        // Each arrow press changes the selection and fires the listener, then scrolls the new row
        // into view.
        this.ensureVisible(this.find(this.selectedKey));
        return true;
    }

    public void ensureVisible(
            final int index) {
        if (index < 0) {
            return;
        }
        // Scrolls just enough to show the whole row, measured against the full bounds height, then
        // clamps.
        final int row = index / this.columns;
        final int stride = this.rowHeight + this.gap;
        double top = row * (double) stride;
        double bottom = top + this.rowHeight;
        if (top < this.offset) {
            this.offset = top;
        } else if (bottom > this.offset + this.bounds().height()) {
            this.offset = bottom - this.bounds().height();
        }
        this.offset = this.clamp(this.offset);
        this.invalidate();
    }

    private void select(final int index) {
        if (index < 0
                || index >= this.items.size()) {
            return;
        }
        final Item<T> item = this.items.get(index);
        this.selectedKey = item.key();
        if (this.listener != null) {
            this.listener.accept(item);
        }
        this.invalidate();
    }

    private int indexAt(
            final double mouseX,
            final double mouseY) {
        final int width = Math.max(1,
                (this.bounds().width()
                        - Math.max(0,
                                this.columns - 1)
                                * this.gap)
                        / this.columns);
        // A column's hit span includes the gap after it, so a click in a gap hits the cell to its
        // left; with cell width 82 and gap 4, x offset 200 gives 200 / 86 = column 2.
        final int column = Math.max(0,
                (int) (mouseX - this.bounds().x())
                        / (width + this.gap));
        final int row = Math.max(0,
                (int) (mouseY - this.bounds().y()
                        + this.offset)
                        / (this.rowHeight + this.gap));
        final int index = row * this.columns + column;
        // Hits past the last column or after the last item return -1.
        return column < this.columns
                && index < this.items.size()
                        ? index : -1;
    }

    private int[] visibleRange() {
        final int stride = this.rowHeight + this.gap;
        // Visible rows become item indexes: offset 100, stride 36, height 120, overscan 2 and 4
        // columns over 50 items give rows 0 to ceil(220 / 36) + 2 = 9, so items 0 to 36.
        final int first = Math.max(0,
                (int) Math.floor(this.offset / stride)
                        - this.overscan);
        final int end = Math.min(this.rowCount(),
                (int) Math.ceil(
                        (this.offset
                                + Math.max(1,
                                        this.bounds().height()))
                                / stride)
                        + this.overscan);
        return new int[] {
                first * this.columns,
                Math.min(this.items.size(),
                        end * this.columns)
        };
    }

    private int rowCount() {
        // Rounds up, so 50 items in 4 columns make 13 rows.
        return (this.items.size() + this.columns - 1)
                / this.columns;
    }

    private double clamp(
            final double value) {
        // The largest offset is total row height without the trailing gap, minus the bounds
        // height, and never below 0.
        return Math.max(0,
                Math.min(
                        Math.max(0,
                                this.rowCount()
                                        * (double) (this.rowHeight + this.gap)
                                        - this.gap
                                        - this.bounds().height()),
                        value));
    }

    private int find(final String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (Objects.equals(key,
                    this.items.get(i).key())) {
                return i;
            }
        }
        return -1;
    }
}
