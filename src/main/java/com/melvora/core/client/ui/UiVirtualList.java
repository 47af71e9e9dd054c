/*
 * Shows a scrolling column of keyed items, drawing only rows in view through a replaceable row
 * renderer instead of child nodes. Selection is held by key so it survives replacing the items,
 * while the keyboard highlight is an index that items() moves to follow its key. The wheel eases a
 * scroll target in updateSelf, whereas ensureVisible and offset(double) jump. Clicks, Enter and
 * activate all go through select, which stores the key and notifies the listener.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Virtualized single-column list with immutable models. */
public final class UiVirtualList<T> extends UiNode {
    /**
     * A null key becomes the empty string and a null label is replaced with Component.m_237119_().
     * With duplicate keys, lookups find the first, and every row sharing the selected key draws as
     * selected.
     */
    public record Item<T>(String key, T value, Component label) {
        public Item {
            key = key == null ? "" : key;
            label = label == null ? Component.m_237119_() : label;
        }
    }

    @FunctionalInterface
    public interface RowRenderer<T> {
        void render(UiRenderContext context, UiRect row,
                Item<T> item, boolean selected, boolean hovered);
    }

    private final List<Item<T>> items = new ArrayList<>();
    private Consumer<Item<T>> listener;
    private RowRenderer<T> rowRenderer = this::renderDefaultRow;
    private Component emptyMessage = Component.m_237119_();
    /**
     * Key of the selected item, or null; setting it directly does not check it against the items.
     */
    private String selectedKey;
    /**
     * Index of the keyboard highlight, or -1 for none.
     */
    private int highlighted = -1;
    private int rowHeight = 20;
    private int overscan = 2;
    private int maxVisibleRows = 7;
    private double offset;
    private double scrollTarget;
    private boolean smoothing;
    /**
     * Row under the pointer, or -1; while it is -1 the highlighted row is drawn as active instead.
     */
    private int hoveredRow = -1;
    /**
     * Last pointer position, kept so updateSelf can refresh the hover after the content scrolls.
     */
    private double pointerX = Double.NaN;
    private double pointerY = Double.NaN;
    private boolean keyboardFocusable = true;

    public UiVirtualList() {
        this.padding(2)
                .minimumSize(120, 22)
                .grow(1F)
                .clip(true);
    }

    public UiVirtualList<T> items(final List<Item<T>> values) {
        // The highlighted key is read before the old items are cleared, because it is looked up by
        // index.
        final String highlightedKey = this.highlightedItemKey();
        this.items.clear();
        if (values != null) {
            for (final Item<T> item : values) {
                if (item != null) {
                    this.items.add(item);
                }
            }
        }
        // A selection whose key is no longer present is dropped.
        if (this.selectedKey != null
                && this.findKey(this.selectedKey) < 0) {
            this.selectedKey = null;
        }
        final int restored = highlightedKey == null ? -1
                : this.findKey(highlightedKey);
        // The highlight follows its key if that key is still present. Otherwise the old index is
        // clamped into range, or set to -1 when nothing was highlighted or the list is empty.
        // Example: index 9 with 5 new items becomes 4.
        this.highlighted = restored >= 0 ? restored
                : this.items.isEmpty() || this.highlighted < 0 ? -1
                : Math.min(Math.max(0, this.highlighted),
                        this.items.size() - 1);
        // Both offsets are clamped to the new content height, and the hover index is reset since
        // it pointed into the old list.
        this.offset = this.clampOffset(this.offset);
        this.scrollTarget = this.clampOffset(this.scrollTarget);
        this.hoveredRow = -1;
        this.invalidate();
        return this;
    }

    public List<Item<T>> items() {
        return Collections.unmodifiableList(this.items);
    }

    public UiVirtualList<T> onSelected(final Consumer<Item<T>> value) {
        this.listener = value;
        return this;
    }

    public UiVirtualList<T> emptyMessage(final Component value) {
        this.emptyMessage = value == null ? Component.m_237119_() : value;
        return this;
    }

    public UiVirtualList<T> rowHeight(final int value) {
        this.rowHeight = Math.max(12, Math.min(64, value));
        this.invalidate();
        return this;
    }

    public int rowHeight() {
        return this.rowHeight;
    }

    public UiVirtualList<T> overscan(final int value) {
        this.overscan = Math.max(0, Math.min(16, value));
        this.invalidate();
        return this;
    }

    public UiVirtualList<T> maxVisibleRows(final int value) {
        this.maxVisibleRows = Math.max(1, Math.min(64, value));
        this.invalidate();
        return this;
    }

    public UiVirtualList<T> rowRenderer(final RowRenderer<T> value) {
        this.rowRenderer = value == null ? this::renderDefaultRow : value;
        this.invalidate();
        return this;
    }

    public UiVirtualList<T> keyboardFocusable(final boolean value) {
        this.keyboardFocusable = value;
        return this;
    }

    @Override
    public boolean focusable() {
        return this.keyboardFocusable;
    }

    public UiVirtualList<T> selectedKey(final String key) {
        this.selectedKey = key;
        this.invalidate();
        return this;
    }

    public String selectedKey() {
        return this.selectedKey;
    }

    public T selectedValue() {
        // Null when nothing is selected or the selected key is not among the items.
        final int index = this.findKey(this.selectedKey);
        return index < 0 ? null : this.items.get(index).value();
    }

    public int highlighted() {
        return this.highlighted;
    }

    public UiVirtualList<T> highlighted(final int index) {
        // Indexes past the end are clamped, so 9 on a list of 5 highlights 4; a negative index or
        // an empty list gives -1, which ensureVisible ignores.
        this.highlighted = this.items.isEmpty() || index < 0 ? -1
                : Math.min(this.items.size() - 1, index);
        this.ensureVisible(this.highlighted);
        this.invalidate();
        return this;
    }

    public double offset() {
        return this.offset;
    }

    public int hoveredRow() {
        return this.hoveredRow;
    }

    public UiVirtualList<T> offset(final double value) {
        this.smoothing = false;
        this.scrollTarget = this.offset = this.clampOffset(value);
        this.invalidate();
        return this;
    }

    @Override
    protected void updateSelf(final float delta) {
        // Clamping every frame keeps the offset valid when the bounds or item count change.
        this.offset = this.clampOffset(this.offset);
        if (this.smoothing) {
            this.scrollTarget = this.clampOffset(this.scrollTarget);
            // Eases by 1 - exp(-22 * delta) of the remaining distance, delta capped at 0.25, then
            // snaps within a quarter pixel.
            this.offset = UiMotionStyle.reducedMotion()
                    ? this.scrollTarget
                    : this.offset + (this.scrollTarget - this.offset)
                            * (1D - Math.exp(-22D * Math.max(0D,
                                    Math.min(.25D, delta))));
            if (Math.abs(this.scrollTarget - this.offset) < .25D) {
                this.offset = this.scrollTarget;
                this.smoothing = false;
            }
        }
        // Reusing the stored pointer lets the hovered row change as content scrolls under a still
        // mouse.
        this.updateHover(this.pointerX, this.pointerY);
    }

    @Override
    public void updateHover(final double mouseX,
            final double mouseY) {
        super.updateHover(mouseX, mouseY);
        this.pointerX = mouseX;
        this.pointerY = mouseY;
        // The index is -1 when the node is not hovered or the pointer is over padding or below the
        // last row.
        this.hoveredRow = this.hovered()
                ? this.rowAt(mouseY)
                : -1;
    }

    public void ensureVisible(final int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        // Scrolls the least amount that shows the whole row, through offset(double), which cancels
        // easing. With rowHeight 20, 100 visible pixels and offset 0, index 7 spans 140 to 160, so
        // the offset becomes 60.
        final double top = index * (double) this.rowHeight;
        final double bottom = top + this.rowHeight;
        final double visibleHeight = Math.max(1,
                this.bounds().height() - this.padding() * 2D);
        if (top < this.offset) {
            this.offset(top);
        } else if (bottom > this.offset + visibleHeight) {
            this.offset(bottom - visibleHeight);
        }
    }

    @Override
    public UiSize measure(final UiConstraints constraints) {
        // Height fits between 1 and maxVisibleRows rows; 3 items of height 20 with padding 2
        // measure 64, and an empty list keeps room for one row.
        final int visible = Math.max(1,
                Math.min(this.maxVisibleRows, this.items.size()));
        final int height = this.padding() * 2
                + visible * this.rowHeight;
        return new UiSize(
                constraints.clampWidth(
                        Math.max(this.minimumWidth(),
                                this.padding() * 2)),
                constraints.clampHeight(
                        Math.max(this.minimumHeight(), height)));
    }

    @Override
    protected void renderSelf(final UiRenderContext context) {
        context.roundedFill(this.bounds(),
                context.theme().panel(), 3);
        context.roundedBorder(this.bounds(),
                context.theme().border(), 3);
        final int contentTop = this.bounds().y()
                + this.padding();
        final int contentBottom = this.bounds().bottom()
                - this.padding();
        if (this.items.isEmpty()) {
            context.text(this.emptyMessage,
                    this.bounds().x() + this.padding() + 2,
                    contentTop + 5,
                    context.theme().muted());
            return;
        }
        // Rows from first up to last are drawn, widened by overscan; rows that fall wholly outside
        // the content band are skipped below.
        final int first = Math.max(0,
                (int) Math.floor(this.offset / this.rowHeight)
                        - this.overscan);
        final int last = Math.min(this.items.size(),
                (int) Math.ceil(
                        (this.offset
                                + Math.max(1,
                                        contentBottom - contentTop))
                                / (double) this.rowHeight)
                        + this.overscan);
        for (int i = first; i < last; i++) {
            // The offset is floored here and in rowAt, so hit testing matches the drawn pixel
            // rows.
            final int y = contentTop + i * this.rowHeight
                    - (int) Math.floor(this.offset);
            final UiRect row = new UiRect(
                    this.bounds().x() + this.padding(), y,
                    Math.max(0,
                            this.bounds().width()
                                    - this.padding() * 2),
                    this.rowHeight);
            if (row.bottom() <= contentTop
                    || row.y() >= contentBottom) {
                continue;
            }
            final Item<T> item = this.items.get(i);
            // A row is drawn active when hovered, or when it is highlighted and no row is hovered.
            this.rowRenderer.render(context, row, item,
                    Objects.equals(item.key(),
                            this.selectedKey),
                    i == this.hoveredRow
                            || this.hoveredRow < 0
                                    && i == this.highlighted);
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX,
            final double mouseY, final int button) {
        // Only the left button, 0, is handled.
        if (button != 0 || !this.visible() || this.collapsed()
                || !this.enabled()
                || !this.bounds().contains(mouseX, mouseY)) {
            return false;
        }
        final int index = this.rowAt(mouseY);
        if (index < 0) {
            // Clicks on padding or below the last row are consumed without changing anything.
            return true;
        }
        this.highlighted = index;
        this.select(index);
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX,
            final double mouseY, final double amount) {
        if (!this.visible() || this.collapsed()
                || !this.enabled()
                || !this.bounds().contains(mouseX, mouseY)) {
            return false;
        }
        // While easing, wheel steps build on the target so rapid ticks add up; each unit moves
        // three quarters of a row, 15 pixels at rowHeight 20.
        final double base = this.smoothing ? this.scrollTarget
                : this.offset;
        final double next = this.clampOffset(
                base - amount * this.rowHeight * .75D);
        if (next != base) {
            if (UiMotionStyle.reducedMotion()) {
                this.offset(next);
            } else {
                this.scrollTarget = next;
                this.smoothing = true;
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(final int keyCode,
            final int scanCode, final int modifiers) {
        if (!this.visible() || !this.enabled()
                || this.items.isEmpty()) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN
                || keyCode == GLFW.GLFW_KEY_UP) {
            final int delta = keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1;
            // Up and Down wrap around, so Up from 0 goes to the last item; with no highlight, Down
            // starts at the first item and Up at the last.
            this.highlighted = this.highlighted < 0
                    ? delta > 0 ? 0 : this.items.size() - 1
                    : Math.floorMod(
                            this.highlighted + delta,
                            this.items.size());
            this.ensureVisible(this.highlighted);
            this.invalidate();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME
                || keyCode == GLFW.GLFW_KEY_END) {
            this.highlighted = keyCode == GLFW.GLFW_KEY_HOME
                    ? 0
                    : this.items.size() - 1;
            this.ensureVisible(this.highlighted);
            this.invalidate();
            return true;
        }
        if (keyCode != GLFW.GLFW_KEY_ENTER
                && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return false;
        }
        // Enter is consumed even with no highlight, but then selects nothing.
        if (this.highlighted >= 0) {
            this.select(this.highlighted);
        }
        return true;
    }

    @Override
    public boolean activate() {
        if (!this.visible() || !this.enabled()
                || this.highlighted < 0) {
            return false;
        }
        this.select(this.highlighted);
        return true;
    }

    /**
     * The listener runs on every call, even when the same key is selected again.
     */
    private void select(final int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }
        final Item<T> item = this.items.get(index);
        this.selectedKey = item.key();
        if (this.listener != null) {
            this.listener.accept(item);
        }
        this.invalidate();
    }

    private void renderDefaultRow(final UiRenderContext context,
            final UiRect row,
            final Item<T> item,
            final boolean selected,
            final boolean active) {
        if (selected) {
            context.fill(row,
                    UiTheme.withAlpha(
                            context.theme().accent(), .20F));
        }
        // The active tint is painted over the selected one, so a row that is both gets both fills.
        if (active) {
            context.fill(row,
                    UiTheme.withAlpha(
                            context.theme().accent(), .32F));
        }
        // 9 is the font's line height
        context.text(item.label(),
                row.x() + 5,
                row.y() + Math.max(2,
                        (row.height() - 9) / 2),
                context.theme().text());
    }

    private int rowAt(final double y) {
        final int contentTop = this.bounds().y()
                + this.padding();
        if (y < contentTop || y >= this.bounds().bottom()
                - this.padding()) {
            return -1;
        }
        // Maps a screen y to an item index: with contentTop 102, y 130, offset 45 and rowHeight
        // 20, floor((28 + 45) / 20) = 3.
        final int index = (int) Math.floor(
                (y - contentTop + Math.floor(this.offset))
                        / this.rowHeight);
        return index >= 0 && index < this.items.size()
                ? index
                : -1;
    }

    private String highlightedItemKey() {
        return this.highlighted >= 0
                && this.highlighted < this.items.size()
                        ? this.items.get(this.highlighted).key()
                        : null;
    }

    private int findKey(final String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (Objects.equals(key, this.items.get(i).key())) {
                return i;
            }
        }
        return -1;
    }

    private double clampOffset(final double value) {
        final double view = Math.max(0,
                this.bounds().height() - this.padding() * 2D);
        // The largest offset is total row height minus the inner height; 10 rows of 20 in 100
        // pixels allow 100.
        final double total = this.items.size() * (double) this.rowHeight;
        return Math.max(0D,
                Math.min(Math.max(0D, total - view), value));
    }
}
