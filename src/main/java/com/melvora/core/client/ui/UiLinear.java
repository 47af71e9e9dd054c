/*
 * Places children one after another along a single axis, either a row or a column. measure adds up
 * the children's main-axis sizes and the gaps, takes the largest cross-axis size, and adds padding
 * on both sides. layoutChildren measures each child again against the content rect and grows or
 * shrinks the main-axis lengths with whole-pixel arithmetic. It then lays children out from the
 * start edge, with gap pixels between neighbours. Collapsed children are left out of both passes,
 * so they take no space and add no gap.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/** Pixel-exact one-dimensional layout with deterministic grow distribution. */
public abstract class UiLinear extends UiNode {
    /**
     * When true, the main axis is x (a row); when false, it is y (a column).
     */
    private final boolean horizontal;
    private int gap;

    UiLinear(boolean horizontal) {
        this.horizontal = horizontal;
        // The container itself does not grow inside its own parent unless grow is set later.
        grow(0.0F);
    }

    public UiLinear gap(int value) {
        this.gap = Math.max(0, value);
        invalidate();
        return this;
    }

    public int gap() { return gap; }

    private List<UiNode> activeChildren() {
        List<UiNode> active = new ArrayList<>();
        for (UiNode child : children()) if (!child.collapsed()) active.add(child);
        return active;
    }

    @Override
    public UiSize measure(UiConstraints constraints) {
        List<UiNode> active = activeChildren();
        // With no active children, sizing falls back to the plain UiNode measurement.
        if (active.isEmpty()) return super.measure(constraints);

        int innerWidth = Math.max(0, constraints.maxWidth() - padding() * 2);
        int innerHeight = Math.max(0, constraints.maxHeight() - padding() * 2);
        int mainLen = 0, crossLen = 0;
        for (UiNode child : active) {
            // Each child gets the inner space left after padding on both sides, with no lower
            // bound. Its own minimum size is applied afterwards.
            UiSize childSize = child.measure(new UiConstraints(0, innerWidth, 0, innerHeight));
            int childMain = Math.max(child.minimumWidth(), childSize.width());
            int childCross = Math.max(child.minimumHeight(), childSize.height());
            if (horizontal) {
                mainLen = safeAdd(mainLen, childMain);
                crossLen = Math.max(crossLen, childCross);
            } else {
                // In vertical mode the main axis is height. childCross holds the height and is
                // added up here, while the widest child sets the cross size.
                mainLen = safeAdd(mainLen, childCross);
                crossLen = Math.max(crossLen, childMain);
            }
        }
        // For example, three active children with a gap of 4 add 8 pixels. A single child adds
        // none.
        int totalGap = gap * Math.max(0, active.size() - 1);
        int contentWidth = horizontal ? safeAdd(mainLen, totalGap) : crossLen;
        int contentHeight = horizontal ? crossLen : safeAdd(mainLen, totalGap);
        return new UiSize(constraints.clampWidth(contentWidth + padding() * 2),
                constraints.clampHeight(contentHeight + padding() * 2));
    }

    @Override
    protected void layoutChildren(UiRect content) {
        List<UiNode> active = activeChildren();
        int count = active.size();
        if (count == 0) return;
        // Gaps are subtracted first, so only child lengths share what is left. For example, width
        // 100 with three children and gap 4 gives 92.
        int mainAvailable = Math.max(0, (horizontal ? content.width() : content.height()) - gap * Math.max(0, count - 1));

        int naturalTotal = 0;
        float grow = 0.0F, shrink = 0.0F;
        int[] natural = new int[count];
        for (int i = 0; i < count; i++) {
            UiNode child = active.get(i);
            UiSize size = child.measure(new UiConstraints(0, content.width(), 0, content.height()));
            int natural0 = horizontal ? size.width() : size.height();
            natural[i] = Math.max(horizontal ? child.minimumWidth() : child.minimumHeight(), natural0);
            naturalTotal = safeAdd(naturalTotal, natural[i]);
            grow += child.grow();
            shrink += child.shrink();
        }

        int[] main = natural.clone();
        // Lengths grow only when there is spare space and some grow weight, and shrink only when
        // content overflows and some shrink weight exists. An exact fit keeps the natural sizes.
        if (mainAvailable > naturalTotal && grow > 0.0F) {
            distribute(main, mainAvailable - naturalTotal, grow, active);
        } else if (mainAvailable < naturalTotal && shrink > 0.0F) {
            distributeShrink(main, naturalTotal - mainAvailable, shrink, active);
        }

        int cursor = horizontal ? content.x() : content.y();
        for (int i = 0; i < count; i++) {
            UiNode child = active.get(i);
            int len = main[i];
            if (horizontal) {
                // The cross axis stretches to the content size but never below the child's
                // minimum.
                child.layout(cursor, content.y(), len, Math.max(content.height(), child.minimumHeight()));
            } else {
                child.layout(content.x(), cursor, Math.max(content.width(), child.minimumWidth()), len);
            }
            // The gap is added after every child, including the last, but the cursor is not used
            // after the loop.
            cursor += len + gap;
        }
    }

    private void distribute(int[] main, int remainder, float totalGrow, List<UiNode> active) {
        int distributed = 0;
        for (int i = 0; i < main.length; i++) {
            // Each child gets the floor of its weighted share. For example, remainder 10 with
            // grows 1, 1 and 1 gives 3 each, so 9 pixels are handed out here.
            int share = (int) Math.floor(remainder * active.get(i).grow() / totalGrow);
            main[i] += Math.max(0, share);
            distributed += Math.max(0, share);
        }
        int i = 0;
        // Leftover pixels go out one at a time, round-robin, to children with positive grow. In
        // the example above, the first growing child gets the tenth pixel, so the lengths add up
        // exactly to mainAvailable.
        while (distributed < remainder) {
            if (active.get(i).grow() > 0.0F) {
                main[i]++;
                distributed++;
            }
            i = (i + 1) % main.length;
        }
    }

    private void distributeShrink(int[] main, int deficit, float totalShrink, List<UiNode> active) {
        int remaining = deficit;
        boolean[] shrinkable = new boolean[main.length];
        for (int i = 0; i < main.length; i++) {
            int minimum = horizontal ? active.get(i).minimumWidth() : active.get(i).minimumHeight();
            // A child with no shrink weight, or one already at its minimum, is never reduced.
            shrinkable[i] = active.get(i).shrink() > 0.0F && main[i] > minimum;
        }
        // Redistribute any truncated amounts until all shrinkable children are pinned or the
        // deficit reaches zero. This keeps the exact pixel total invariant.
        while (remaining > 0) {
            double weight = 0.0;
            for (int i = 0; i < main.length; i++) if (shrinkable[i]) weight += active.get(i).shrink();
            if (weight <= 0.0) break;
            int before = remaining;
            int reduced = 0;
            for (int i = 0; i < main.length; i++) {
                if (!shrinkable[i]) continue;
                UiNode child = active.get(i);
                int minimum = horizontal ? child.minimumWidth() : child.minimumHeight();
                // Shares are recomputed each round from what is still owed. For example, remaining
                // 10 with two shrink-1 children gives weight 2 and a request of 5 each. Each
                // request is then capped at the child's distance above its minimum.
                int requested = (int) Math.floor(remaining * child.shrink() / weight);
                int allowed = Math.max(0, main[i] - minimum);
                int delta = Math.min(allowed, Math.max(0, requested));
                main[i] -= delta;
                reduced += delta;
                if (main[i] <= minimum) shrinkable[i] = false;
            }
            remaining -= reduced;
            if (remaining == before) {
                // Every nonzero share truncated to zero. Spend single pixels deterministically in
                // child order instead of dropping the layout invariant.
                for (int i = 0; i < main.length && remaining > 0; i++) {
                    if (!shrinkable[i]) continue;
                    int minimum = horizontal ? active.get(i).minimumWidth() : active.get(i).minimumHeight();
                    if (main[i] > minimum) {
                        main[i]--;
                        remaining--;
                        if (main[i] <= minimum) shrinkable[i] = false;
                    }
                }
                // No child could give up even one pixel, so the leftover overflow stays and the
                // children exceed the available length.
                if (remaining == before) break;
            }
        }
    }

    private static int safeAdd(int a, int b) {
        // Adds in long arithmetic and caps the result at Integer.MAX_VALUE, so large sums saturate
        // instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, (long) a + b);
    }
}
