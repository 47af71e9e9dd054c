/*
 * Wraps one child, lays it out at full content height shifted up by the scroll offset, and clips
 * it to its bounds. The offset comes from three paths: offset() sets it directly, wheel scrolling
 * sets a target that updateSelf eases toward, and dragging the right-edge strip maps pointer
 * movement to offset. requestedOffset keeps the last asked-for position so layoutChildren can
 * re-clamp it when the content or viewport height changes. A thin track and thumb are drawn only
 * when the content is taller than the view.
 */
package com.melvora.core.client.ui;

/** Vertical scrolling container that clips its single child. */
public class UiScrollView extends UiNode {
    private double offset; private double requestedOffset; private double scrollTarget; private boolean smoothing; private int contentHeight; private boolean draggingThumb; private double dragStartY; private double dragStartOffset;
    public UiScrollView(UiNode content) { add(content); clip(true); }
    public double offset() { return offset; }
    public int contentHeight() { return contentHeight; }
    public boolean scrollable() { return contentHeight > bounds().height(); }
    /**
     * The request is kept apart from the clamped offset so that an offset beyond the current range
     * can still apply once a later layout makes the content taller.
     */
    public void offset(double value) { smoothing = false; requestedOffset = Math.max(0, value); offset = Math.max(0, Math.min(Math.max(0, contentHeight - bounds().height()), requestedOffset)); invalidate(); }

    @Override protected void updateSelf(float deltaSeconds) {
        if (!smoothing) return;
        scrollTarget = Math.max(0, Math.min(Math.max(0, contentHeight - bounds().height()), scrollTarget));
        double remaining = scrollTarget - offset;
        // Each frame covers 1 - e^(-22·dt) of the remaining distance; at 60 frames per second that
        // is about 31 percent.
        double next = UiMotionStyle.reducedMotion() ? scrollTarget : offset + remaining * (1 - Math.exp(-22f * Math.max(0f, deltaSeconds)));
        // Within a quarter pixel the offset snaps to the target and smoothing stops, so the easing
        // does not run forever.
        if (Math.abs(scrollTarget - next) < 0.25) { next = scrollTarget; smoothing = false; }
        offset = next; requestedOffset = next; invalidate();
    }

    /** Adjusts only enough to reveal {@code node}; already visible targets leave the viewport unchanged. */
    public void ensureVisible(UiNode node) {
        if (node == null || !scrollable()) return;
        UiRect target = node.bounds();
        // Moving up by the overhang puts the node's top at the viewport top; the branch below does
        // the same for the bottom.
        if (target.y() < bounds().y()) offset(offset - (bounds().y() - target.y()));
        else if (target.bottom() > bounds().bottom()) offset(offset + (target.bottom() - bounds().bottom()));
    }
    @Override protected void renderSelf(UiRenderContext context) {
        if (!scrollable() || bounds().height() <= 4) return;
        // Example: a 200-pixel view over 800 pixels of content gives a 196-pixel track and a thumb
        // of round(196 * 0.25) = 49; at offset 300 of 600 the thumb sits round(147 * 0.5) = 74
        // pixels below the track top.
        int trackHeight=Math.max(8,bounds().height()-4), thumbHeight=Math.max(10,Math.round(trackHeight*((float)bounds().height()/contentHeight)));
        int range=Math.max(1,trackHeight-thumbHeight), thumbY=bounds().y()+2+Math.round(range*(float)(offset/Math.max(1,contentHeight-bounds().height()))), x=bounds().right()-4;
        context.fill(new UiRect(x,bounds().y()+2,3,trackHeight),UiTheme.withAlpha(context.theme().border(),.35f));
        context.fill(new UiRect(x,thumbY,3,thumbHeight),UiTheme.withAlpha(context.theme().accent(),.78f));
    }
    @Override protected void layoutChildren(UiRect content) {
        if (children().isEmpty()) return;
        UiNode child = children().get(0);
        UiSize measured = child.measure(new UiConstraints(content.width(), content.width(), 0, Integer.MAX_VALUE));
        contentHeight = Math.max(content.height(), measured.height());
        // When the content overflows, 8 pixels are taken from the child's width for the scrollbar,
        // and the child is measured again at the narrower width because its height may grow.
        int childWidth = Math.max(0, content.width() - (contentHeight > content.height() ? 8 : 0));
        if (childWidth != content.width()) { measured = child.measure(new UiConstraints(childWidth, childWidth, 0, Integer.MAX_VALUE)); contentHeight = Math.max(content.height(), measured.height()); }
        // The stored request is re-clamped against the new content height, so shrinking content
        // pulls the offset back into range.
        offset = Math.max(0, Math.min(Math.max(0, contentHeight - content.height()), requestedOffset));
        child.layout(content.x(), content.y() - (int) offset, childWidth, contentHeight);
    }
    @Override public boolean mouseScrolled(double x, double y, double delta) {
        if (!visible() || collapsed() || !enabled() || !bounds().contains(x,y)) return false;
        // Descendants get first claim; the container only scrolls when none handled the gesture.
        if (super.mouseScrolled(x,y,delta)) return true;
        double currentTarget=smoothing?scrollTarget:offset;
        // Each wheel unit moves 18 pixels; a positive delta scrolls toward the top. While
        // smoothing, steps add to the pending target, so fast wheel turns accumulate.
        double next=Math.max(0,Math.min(Math.max(0,contentHeight-bounds().height()),currentTarget-delta*18d));
        // Returning false at either end lets an enclosing handler take the gesture.
        if(next==currentTarget)return false;
        if(UiMotionStyle.reducedMotion()) offset(next); else { scrollTarget=next; smoothing=true; }
        return true;
    }
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (!visible() || collapsed() || !enabled()) return false;
        // A left press in the 8-pixel strip at the right edge starts a thumb drag from the current
        // offset and cancels any easing in progress.
        if (button == 0 && scrollable() && x >= bounds().right() - 8 && x <= bounds().right() && y >= bounds().y() && y <= bounds().bottom()) { draggingThumb = true; smoothing = false; dragStartY = y; dragStartOffset = offset; return true; }
        return super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (draggingThumb && button == 0) {
            int track=Math.max(1,bounds().height()-4), thumb=Math.max(10,Math.round(track*((float)bounds().height()/contentHeight)));
            double range=Math.max(1,track-thumb);
            // Pointer travel is scaled by scrollable distance over free track length, so dragging
            // across the whole free track covers the whole content range.
            offset(dragStartOffset+((y-dragStartY)/range)*Math.max(1,contentHeight-bounds().height()));
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }
    @Override public boolean mouseReleased(double x,double y,int button){if(draggingThumb){draggingThumb=false;return true;}return super.mouseReleased(x,y,button);}
}
