/*
 * A panel that fades in and out through a tween advanced in updateSelf. It stays visible until a
 * fade-out has finished. While open, or while still fading, it consumes every pointer event it is
 * given, whether or not a child handles it. open(true) re-arms a single close notification when
 * coming from the closed state. The first close that follows passes its reason to the listener
 * once. renderBarrier is package-private, so the host draws it separately from the panel itself.
 */
package com.melvora.core.client.ui;

import java.util.function.Consumer;

/** Opaque modal surface with a layered barrier and deterministic lifecycle. */
public class UiModal extends UiPanel {
    public enum CloseReason { APPLY, CANCEL, ESCAPE, PROGRAMMATIC, HOST }

    private boolean open;
    private UiTween openTween;
    private CloseReason closeReason;
    private Consumer<CloseReason> closeListener;
    /**
     * Starts true so that closing a modal that was never opened does not call the listener.
     */
    private boolean closeNotified = true;

    public UiModal(UiTheme theme) {
        super(theme);
        // Forces the alpha byte to 255, so the panel is opaque whatever alpha the theme colour
        // has.
        fill(theme.panel() | 0xFF000000);
        clip(false);
    }

    public boolean open() { return open; }

    public UiModal open(boolean value) {
        if (value) {
            // Only a closed-to-open change re-arms the notification. Repeated open(true) calls
            // cannot make one close notify twice.
            if (!open) closeNotified = false;
            this.open = true;
            if (openTween == null) openTween = new UiTween(0.0F, 0.0F, 0.0F, UiEasing.CUBIC_OUT);
            UiMotionStyle motion = UiMotionStyle.accessible();
            // With reduced motion the fade time is zero, so the tween jumps straight to its target
            // instead of animating.
            if (motion.fadeSeconds() == 0.0F) openTween.reset(value ? 1.0F : 0.0F);
            else openTween.retarget(value ? 1.0F : 0.0F, motion.fadeSeconds(), UiEasing.CUBIC_OUT);
            visible(value || openTween.value() > 0.001F);
            invalidate();
            return this;
        }
        return close(CloseReason.PROGRAMMATIC);
    }

    public UiModal close(CloseReason reason) {
        // A modal that is closed and fully faded out only ensures a tween exists and stays hidden.
        // closeReason is not updated and the listener is not called.
        if (!open && (openTween == null || openTween.value() <= 0.001F)) {
            // Already fully closed: make sure a tween exists and stay hidden.
            if (openTween == null) openTween = new UiTween(0.0F, 0.0F, 0.0F, UiEasing.CUBIC_OUT);
            visible(false);
            return this;
        }
        open = false;
        closeReason = reason == null ? CloseReason.PROGRAMMATIC : reason;
        if (!closeNotified) {
            closeNotified = true;
            // The listener runs before the fade-out starts. A second close during the fade updates
            // closeReason but does not notify again.
            if (closeListener != null) closeListener.accept(closeReason);
        }
        if (openTween == null) openTween = new UiTween(0.0F, 0.0F, 0.0F, UiEasing.CUBIC_OUT);
        UiMotionStyle motion = UiMotionStyle.accessible();
        if (motion.fadeSeconds() == 0.0F) openTween.reset(0.0F);
        else openTween.retarget(0.0F, motion.fadeSeconds(), UiEasing.CUBIC_OUT);
        // With a non-zero fade the modal stays visible here, and updateSelf hides it once the
        // tween completes near zero.
        visible(openTween.value() > 0.001F);
        invalidate();
        return this;
    }

    public UiModal onClosed(Consumer<CloseReason> listener) {
        this.closeListener = listener;
        return this;
    }

    public CloseReason closeReason() { return closeReason; }

    public float openProgress() {
        // Before any tween exists, progress is simply 1 or 0 according to the open flag.
        return openTween == null ? (open ? 1.0F : 0.0F) : openTween.value();
    }

    @Override
    protected void updateSelf(float deltaSeconds) {
        if (openTween == null) return;
        openTween.advance(deltaSeconds);
        if (!open && openTween.complete() && openTween.value() <= 0.001F) visible(false);
    }

    @Override
    protected void disposeSelf() {
        if (openTween != null) openTween.cancel();
    }

    /** Dims the whole screen with the theme overlay, faded by the open progress. */
    void renderBarrier(UiRenderContext context) {
        float progress = openProgress();
        if (progress <= 0.001F) return;
        int base = context.theme().overlay();
        // The theme overlay's alpha is scaled by progress and its RGB is kept. For example, alpha
        // 128 at progress 0.5 becomes 64.
        int alpha = Math.round((((base >>> 24) & 255) * progress));
        context.fill(new UiRect(0, 0, context.graphics().m_280182_(), context.graphics().m_280206_()), (alpha << 24) | (base & 0x00FFFFFF));
    }

    @Override
    protected void renderSelf(UiRenderContext context) {
        float progress = openProgress();
        if (progress <= 0.001F) return;
        super.renderSelf(context);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Returns true even when no child handles the click, and there is no bounds test, so nodes
        // behind the modal get no clicks while it shows.
        if (!visible() || !enabled() || (!open() && openProgress() <= 0.001F)) return false;
        for (int i = this.children().size() - 1; i >= 0; i--) {
            if (this.children().get(i).mouseClicked(x, y, button)) return true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (!visible() || (!open() && openProgress() <= 0.001F)) return false;
        // Every child receives the release, even after one has handled it, and the loop uses a
        // snapshot so handlers that change the children do not disturb it.
        UiNode[] snapshot = this.children().toArray(new UiNode[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) snapshot[i].mouseReleased(x, y, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!visible() || !enabled() || (!open() && openProgress() <= 0.001F)) return false;
        for (int i = this.children().size() - 1; i >= 0; i--) {
            if (this.children().get(i).mouseDragged(x, y, button, dx, dy)) return true;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        if (!visible() || (!open() && openProgress() <= 0.001F)) return false;
        for (int i = this.children().size() - 1; i >= 0; i--) {
            if (this.children().get(i).mouseScrolled(x, y, amount)) return true;
        }
        return true;
    }
}
