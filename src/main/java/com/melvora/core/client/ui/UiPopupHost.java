package com.melvora.core.client.ui;

/**
 * Single-slot overlay host. Opening a popup closes the previous one, and Escape or Tab closes the
 * open overlay.
 */
public final class UiPopupHost {
    private static final int MARGIN = 8;
    private UiNode popup;
    private UiNode anchor;
    private UiNode lastClosedAnchor;
    private int screenWidth;
    private int screenHeight;

    public boolean open() {
        return popup != null && popup.visible();
    }

    public UiNode anchor() {
        return anchor;
    }

    public boolean isOpenFor(UiNode control) {
        return open() && anchor == control;
    }

    public void open(UiNode popup, UiNode anchor) {
        open(popup, anchor, screenWidth, screenHeight);
    }

    public void open(UiNode popup, UiNode anchor, int viewportWidth, int viewportHeight) {
        if (popup == null || anchor == null) {
            return;
        }
        if (this.popup != popup) {
            // Only one overlay slot exists, so a different popup replaces the current one.
            close();
        }
        // Reopening clears the pending closed anchor so a later takeLastClosedAnchor does not
        // return a stale trigger.
        lastClosedAnchor = null;
        this.popup = popup;
        this.anchor = anchor;
        popup.visible(true).enabled(true);
        layout(viewportWidth, viewportHeight);
    }

    public UiNode close() {
        UiNode closing = anchor;
        if (popup != null) {
            popup.visible(false);
        }
        popup = null;
        anchor = null;
        // Recorded even when nothing was open, in which case the remembered anchor becomes null.
        lastClosedAnchor = closing;
        return closing;
    }

    /**
     * Returns the anchor of the most recent close only once; later calls give null until another
     * close.
     */
    public UiNode takeLastClosedAnchor() {
        UiNode result = lastClosedAnchor;
        lastClosedAnchor = null;
        return result;
    }

    /**
     * Unlike close, leaves no anchor to hand back afterwards.
     */
    public void clear() {
        close();
        lastClosedAnchor = null;
    }

    /** Re-anchors the popup to its trigger for the given screen size. */
    public void layout(int viewportWidth, int viewportHeight) {
        // Stored before the open check so the one-argument open later lays out with the latest
        // screen size.
        screenWidth = Math.max(0, viewportWidth);
        screenHeight = Math.max(0, viewportHeight);
        if (!open()) {
            return;
        }
        if (anchor == null || !anchor.visible() || anchor.collapsed() || !anchor.enabled()
                || !anchor.visibleThroughClips() || anchor.bounds().right() < 0
                || anchor.bounds().x() > screenWidth || anchor.bounds().bottom() < 0
                || anchor.bounds().y() > screenHeight) {
            // Popups belong to their trigger. If that trigger is hidden or clipped away, the popup has no
            // valid position and is closed instead of remaining elsewhere on the screen.
            close();
            return;
        }
        // Both limits stay at least 1 so a zero or tiny viewport still yields a positive measuring
        // constraint.
        int maxWidth = Math.max(1, screenWidth - MARGIN * 2);
        int maxHeight = Math.max(1, screenHeight - MARGIN * 2);
        // Minimum width is the trigger width (kept within maxWidth and at least 1), so the popup
        // measures at its own content width but never narrower than its anchor.
        int minWidth = Math.max(1, Math.min(anchor.bounds().width(), maxWidth));
        UiSize desired = popup.measure(new UiConstraints(minWidth, maxWidth, 1, maxHeight));
        // The popup is at least as wide as its trigger, and is kept within the screen margins.
        int width = Math.max(anchor.bounds().width(), desired.width());
        int height = Math.max(1, desired.height());
        width = Math.min(width, maxWidth);
        height = Math.min(height, maxHeight);

        // Right-aligning against the screen wins over the anchor x, then the left margin wins over
        // both; a popup wider than the screen still starts at MARGIN.
        int x = Math.max(MARGIN, Math.min(screenWidth - MARGIN - width, anchor.bounds().x()));
        int spaceBelow = screenHeight - MARGIN - anchor.bounds().bottom();
        int spaceAbove = anchor.bounds().y() - MARGIN;
        // The popup flips above only when fewer than min(height, 24) pixels remain below and more
        // room exists above; a 100px popup with 20px below and 300px above opens upward.
        boolean above = spaceBelow < Math.min(height, 24) && spaceAbove > spaceBelow;
        // A 2px gap keeps the overlay from visually merging with the trigger control.
        int y = above ? anchor.bounds().y() - height - 2 : anchor.bounds().bottom() + 2;
        // After flipping, y is clamped into the margins again, so a popup taller than either side
        // can overlap its trigger.
        y = Math.max(MARGIN, Math.min(screenHeight - MARGIN - height, y));
        popup.layout(x, y, width, height);
    }

    public void update(float delta) {
        if (open()) {
            popup.update(delta);
        }
    }

    public void updateHover(double mouseX, double mouseY) {
        if (open()) {
            popup.updateHover(mouseX, mouseY);
        }
    }

    public void render(UiRenderContext context) {
        if (!open()) {
            return;
        }
        context.roundedFill(
                popup.bounds(),
                UiTheme.withAlpha(context.theme().panel(), 1.0F),
                3);
        context.roundedBorder(popup.bounds(), context.theme().border(), 3);
        popup.render(context);
    }

    /** Returns true when the current overlay consumed the event. Outside clicks close and are consumed. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open()) {
            return false;
        }
        // A click the popup rejects closes it but is still consumed, so it never reaches controls
        // beneath.
        if (popup.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        close();
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return open() && popup.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY) {
        return open() && popup.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /** Scrolling that the popup does not consume closes it, as an outside click does. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!open()) {
            return false;
        }
        if (popup.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        close();
        return true;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!open()) {
            return false;
        }
        // Escape and Tab always close the overlay here and are consumed, so the popup itself never
        // receives them.
        if (key == 256 || key == 258) {
            close();
            return true;
        }
        return popup.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return open() && popup.charTyped(character, modifiers);
    }
}
