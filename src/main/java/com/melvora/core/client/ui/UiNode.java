/*
 * Base node of a retained UI tree: it owns ordered children, a bounds rectangle, padding, and
 * visible, enabled, collapsed and clip flags, plus hover, press and focus state that tweens
 * animate. Callers measure, then call layout to assign bounds top-down, then render. Geometry
 * setters call invalidate, which marks the node and each ancestor dirty until layout clears it.
 * Input visits children from last to first, so the child drawn last is hit first, and each hit
 * test also requires the point to lie inside every clipping ancestor.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class UiNode {
    /**
     * Kept in draw order; input handlers walk it in reverse.
     */
    private final List<UiNode> children = new ArrayList<>();
    private UiNode parent;
    private UiRect bounds = new UiRect(0, 0, 0, 0);
    private int padding;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean clip;
    /**
     * Starts true, so a new node reports that it needs layout.
     */
    private boolean dirty = true;
    private boolean hovered;
    private boolean pressed;
    private boolean focused;
    private boolean collapsed;
    /**
     * Runs on keyboard activation, or on a left-button release back over the node after a press.
     */
    private Consumer<UiNode> clickHandler;
    private float grow = 1F;
    private float shrink = 1F;
    private int minimumWidth;
    private int minimumHeight;
    private UiMotionStyle motion = UiMotionStyle.subtle();
    /**
     * The four tweens are created together by ensureMotion. A null hoverTween means all of them
     * are null, and the progress getters then fall back to the raw flags.
     */
    private UiTween hoverTween;
    private UiTween pressTween;
    private UiTween focusTween;
    private UiTween shineTween;
    private boolean shineActive;
    private UiPopupHost popupHost;

    public UiNode add(UiNode child) {
        if (child == null) return this;
        // Rejects the node itself or any of its ancestors, because either would make the parent
        // chain loop.
        if (child == this || child.isAncestorOf(this)) {
            throw new IllegalArgumentException("UI tree cannot contain a cycle");
        }
        if (child.parent != null && child.parent != this) {
            throw new IllegalArgumentException("UI node already has a parent");
        }
        // Adding a child that is already here changes nothing, so repeated adds keep a single
        // entry.
        if (children.contains(child)) return this;
        child.parent = this;
        // The child's whole subtree inherits this node's popup host.
        child.attachPopupHost(popupHost);
        children.add(child);
        invalidate();
        return this;
    }

    public boolean remove(UiNode child) {
        if (child == null || !children.remove(child)) return false;
        child.parent = null;
        child.attachPopupHost(null);
        invalidate();
        // The removed subtree is disposed, so it is left hidden, disabled and without children.
        child.dispose();
        return true;
    }

    /** Releases this node and its whole subtree, clearing interaction and motion state. */
    public void dispose() {
        // Children are disposed depth-first before this node clears its own state, which matches
        // the disposeSelf contract.
        for (UiNode child : children.toArray(new UiNode[0])) child.dispose();
        children.clear();
        parent = null;
        visible = false;
        enabled = false;
        // Flags are cleared directly rather than through the setters, so disposal starts no tweens
        // and calls no focusChanged.
        hovered = pressed = focused = shineActive = false;
        cancelMotion();
        popupHost = null;
        disposeSelf();
    }

    /** Release custom self-owned resources after the children have been disposed. */
    protected void disposeSelf() {}

    public List<UiNode> children() { return Collections.unmodifiableList(children); }
    UiNode parent() { return parent; }

    /** Detaches declarative children without disposing retained child state. */
    void detachChildrenForReconcile(Set<UiNode> declarativeNodes) {
        // The iterator's remove drops matching children during the loop. Unlike remove, these
        // children are not disposed, so their state survives for reuse.
        for (Iterator<UiNode> iterator = children.iterator(); iterator.hasNext();) {
            UiNode child = iterator.next();
            if (declarativeNodes.contains(child)) {
                iterator.remove();
                child.parent = null;
                child.attachPopupHost(null);
            }
        }
        invalidate();
    }

    public UiPopupHost popupHost() { return popupHost; }
    void attachPopupHost(UiPopupHost host) {
        popupHost = host;
        for (UiNode child : children.toArray(new UiNode[0])) child.attachPopupHost(host);
    }

    /**
     * Returns true only when this node's bounds survive every ancestor clipping
     * region.
     */
    boolean visibleThroughClips() {
        // Starts from this node's own bounds and narrows them by each clipping ancestor. For
        // example, x 0..100 under a clip of x 50..150 leaves 50..100; a clip of x 200..300 leaves
        // nothing, so the method returns false.
        UiRect effective = bounds;
        for (UiNode ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor.clip) {
                effective = effective.intersect(ancestor.bounds);
                if (effective.width() <= 0 || effective.height() <= 0) return false;
            }
        }
        return true;
    }
    public UiRect bounds() { return bounds; }

    public UiNode padding(int value) {
        padding = Math.max(0, value);
        invalidate();
        return this;
    }
    public int padding() { return padding; }

    public UiNode visible(boolean value) {
        // An unchanged value returns early, so repeat calls neither touch interaction state nor
        // invalidate.
        if (visible == value) return this;
        visible = value;
        if (!value) {
            // A hidden node drops any interaction state.
            setPressed(false);
            setHovered(false);
            setFocused(false);
        }
        invalidate();
        return this;
    }
    public boolean visible() { return visible; }

    /** Removes geometry and interaction from layout without discarding child state. */
    public UiNode collapsed(boolean value) {
        if (collapsed == value) return this;
        // Collapsing clears press, hover and focus, just as hiding and disabling do.
        collapsed = value;
        if (value) {
            setPressed(false);
            setHovered(false);
            setFocused(false);
        }
        invalidate();
        return this;
    }
    public boolean collapsed() { return collapsed; }

    public UiNode enabled(boolean value) {
        if (enabled == value) return this;
        enabled = value;
        if (!value) {
            // A disabled control cannot keep any interaction state.
            setPressed(false);
            setHovered(false);
            setFocused(false);
        }
        invalidate();
        return this;
    }
    public boolean enabled() { return enabled; }

    /**
     * Invalidates even when the value is unchanged.
     */
    public UiNode clip(boolean value) { clip = value; invalidate(); return this; }
    public boolean clip() { return clip; }

    public boolean hovered() { return hovered; }
    /** Direct setter; controls normally derive hover from hit testing. */
    protected void hovered(boolean value) { setHovered(value); }

    public boolean pressed() { return pressed; }
    public boolean focused() { return focused; }
    /** Direct setter; focus is also released when the node is hidden, collapsed or disabled. */
    public void focused(boolean value) { setFocused(value); }

    public UiNode motion(UiMotionStyle value) {
        // A null value falls back to the subtle preset rather than being stored.
        motion = value == null ? UiMotionStyle.subtle() : value;
        return this;
    }
    public UiMotionStyle motion() { return motion; }
    /**
     * Before any tween exists, the progress is 1 or 0 straight from the flag; after that, it is
     * the tween's current value.
     */
    public float hoverProgress() { return hoverTween == null ? hovered ? 1F : 0F : hoverTween.value(); }
    public float pressProgress() { return pressTween == null ? pressed ? 1F : 0F : pressTween.value(); }
    public float focusProgress() { return focusTween == null ? focused ? 1F : 0F : focusTween.value(); }
    public float shineProgress() { return shineTween == null ? 0F : shineTween.value(); }
    public boolean shineActive() { return shineActive; }
    public void cancelMotion() {
        if (hoverTween != null) hoverTween.cancel();
        if (pressTween != null) pressTween.cancel();
        if (focusTween != null) focusTween.cancel();
        if (shineTween != null) shineTween.cancel();
    }

    public UiNode onClick(Consumer<UiNode> handler) { clickHandler = handler; return this; }
    public boolean focusable() { return false; }
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean charTyped(char codePoint, int modifiers) { return false; }
    public Component accessibilityText() { return Component.m_237119_(); }
    public void focusChanged(boolean value) {}

    /** Invokes the primary action for keyboard activation, returning true only when consumed. */
    public boolean activate() {
        // Hidden or disabled nodes, and nodes without a handler, refuse activation; the collapsed
        // flag is not checked here.
        if (!visible || !enabled || clickHandler == null) return false;
        clickHandler.accept(this);
        return true;
    }

    public UiNode grow(float value) { grow = Math.max(0F, value); invalidate(); return this; }
    public float grow() { return grow; }
    public UiNode shrink(float value) { shrink = Math.max(0F, value); invalidate(); return this; }
    public float shrink() { return shrink; }
    public UiNode minimumSize(int width, int height) {
        minimumWidth = Math.max(0, width);
        minimumHeight = Math.max(0, height);
        invalidate();
        return this;
    }
    public int minimumWidth() { return minimumWidth; }
    public int minimumHeight() { return minimumHeight; }

    public UiNode invalidate() {
        dirty = true;
        // Walks up through every ancestor, so a change deep in the tree marks the root dirty.
        if (parent != null) parent.invalidate();
        return this;
    }

    public boolean dirty() { return dirty; }

    /**
     * Clears the whole subtree, including collapsed branches whose children layout never reaches.
     */
    public void clearDirty() { dirty = false; for (UiNode child : children) child.clearDirty(); }

    public UiSize measure(UiConstraints c) {
        // The default size is the minimum, but never less than twice the padding; for example,
        // padding 6 with minimum width 0 gives 12 before clamping.
        return new UiSize(c.clampWidth(Math.max(minimumWidth, padding * 2)),
                c.clampHeight(Math.max(minimumHeight, padding * 2)));
    }

    public final void layout(int x, int y, int width, int height) {
        // A collapsed node keeps its origin but gets a zero-size rectangle, and its children are
        // not laid out, so they keep their previous bounds.
        if (collapsed) {
            bounds = new UiRect(x, y, 0, 0);
            dirty = false;
            return;
        }
        bounds = new UiRect(x, y, Math.max(0, width), Math.max(0, height));
        // Children get the bounds inset by the padding on every side; a 100x40 node at (10,10)
        // with padding 8 gives content (18,18,84,24).
        layoutChildren(new UiRect(x + padding, y + padding,
                Math.max(0, width - padding * 2), Math.max(0, height - padding * 2)));
        dirty = false;
    }

    protected void layoutChildren(UiRect c) {
        // Every child is placed on the full content rectangle; subclasses override this to arrange
        // them.
        for (UiNode child : children) child.layout(c.x(), c.y(), c.width(), c.height());
    }

    public final void render(UiRenderContext context) { renderInternal(context, true); }

    /** Renders non-modal UI while skipping modal branches. */
    final void renderBase(UiRenderContext context) { renderInternal(context, false); }

    private void renderInternal(UiRenderContext context, boolean includeModals) {
        if (!visible || collapsed) return;
        // A clipping node with empty bounds draws nothing, and neither do its children.
        if (clip && (bounds.width() <= 0 || bounds.height() <= 0)) return;
        boolean clipped = clip;
        // Non-clipping nodes always draw. A clipping node draws only when pushScissor returns
        // true, and popScissor runs in the finally for every clipping node.
        boolean pushed = !clipped || context.pushScissor(bounds);
        try {
            if (!pushed) return;
            renderSelf(context);
            // With the portal skin, paired graphics calls wrap the children loop, and the closing
            // calls run in the finally even if a child throws.
            boolean layered = context.theme().portalSkin();
            if (layered) {
                context.graphics().m_280262_();
                context.graphics().m_280168_().m_85836_();
                context.graphics().m_280168_().m_252880_(0F, 0F, 4F);
            }
            try {
                for (UiNode child : children) {
                    // renderBase skips any UiModal child, and with it that child's entire branch.
                    if (includeModals || !(child instanceof UiModal)) child.renderInternal(context, includeModals);
                }
            } finally {
                if (layered) {
                    context.graphics().m_280262_();
                    context.graphics().m_280168_().m_85849_();
                }
            }
        } finally {
            if (clipped) context.popScissor();
        }
    }

    protected void renderSelf(UiRenderContext context) {}

    public void update(float deltaSeconds) {
        // Motion advances by a delta clamped to 0..0.25 seconds, so a 0.6-second frame moves the
        // tweens only 0.25. updateSelf and the children receive the raw delta.
        updateMotion(Math.max(0F, Math.min(0.25F, deltaSeconds)));
        updateSelf(deltaSeconds);
        // Walks a snapshot, so updates that add or remove children cannot disturb the loop.
        for (UiNode child : children.toArray(new UiNode[0])) child.update(deltaSeconds);
    }

    protected void updateSelf(float deltaSeconds) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click needs the point inside the bounds and inside every clipping ancestor; children
        // get the first chance, topmost first.
        if (!visible || collapsed || !enabled || !bounds.contains(mouseX, mouseY)
                || !insideClipChain(mouseX, mouseY)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).mouseClicked(mouseX, mouseY, button)) return true;
        }
        // Only the left button on a node with a handler starts a press; the handler itself runs on
        // release.
        if (button == 0 && clickHandler != null) { setPressed(true); return clickHandler != null; }
        return false;
    }

    public UiNode focusableAt(double mouseX, double mouseY) {
        if (!visible || collapsed || !enabled || !bounds.contains(mouseX, mouseY)
                || !insideClipChain(mouseX, mouseY)) return null;
        UiNode[] snapshot = children.toArray(new UiNode[0]);
        for (int i = snapshot.length - 1; i >= 0; i--) {
            UiNode hit = snapshot[i].focusableAt(mouseX, mouseY);
            if (hit != null) return hit;
        }
        return focusable() ? this : null;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean handled = false;
        UiNode[] snapshot = children.toArray(new UiNode[0]);
        // The release reaches every child, even outside bounds, so a press that moved off its node
        // is still ended; the results are combined with OR.
        for (int i = snapshot.length - 1; i >= 0; i--) handled |= snapshot[i].mouseReleased(mouseX, mouseY, button);
        if (pressed) {
            setPressed(false);
            handled = true;
            // The handler runs only when the release is button 0 and lands back on the enabled
            // node inside its clips; otherwise the press simply ends.
            if (button == 0 && enabled && insideClipChain(mouseX, mouseY)
                    && bounds.contains(mouseX, mouseY) && clickHandler != null) clickHandler.accept(this);
        }
        return handled;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible || !enabled || !insideClipChain(mouseX, mouseY)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        // A pressed node consumes drags even outside its bounds, because only the clip chain is
        // checked.
        return pressed;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!visible || !bounds.contains(mouseX, mouseY) || !insideClipChain(mouseX, mouseY)) return false;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).mouseScrolled(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    public void updateHover(double mouseX, double mouseY) {
        // When this node is hidden or collapsed, its children are cleared recursively instead of
        // being hit-tested.
        setHovered(visible && !collapsed && enabled && bounds.contains(mouseX, mouseY)
                && insideClipChain(mouseX, mouseY));
        for (UiNode child : children) {
            if (visible && !collapsed) child.updateHover(mouseX, mouseY);
            else child.clearHover();
        }
    }

    private void clearHover() {
        setHovered(false);
        for (UiNode child : children) child.clearHover();
    }

    private void setHovered(boolean value) {
        if (hovered == value) return;
        ensureMotion();
        hovered = value;
        UiMotionStyle effective = motion.effective();
        // A zero duration snaps the tween to its end value instead of animating.
        if (effective.hoverSeconds() == 0F) hoverTween.reset(value ? 1F : 0F);
        else hoverTween.retarget(value ? 1F : 0F, effective.hoverSeconds(), UiEasing.SMOOTHSTEP);
        // Shine starts only on hover entry. Leaving hover does not stop it; updateMotion ends it
        // when its tween completes.
        if (value && effective.shine()) {
            shineActive = true;
            if (effective.slideSeconds() == 0F) shineTween.reset(1F);
            else shineTween.retarget(1F, effective.slideSeconds(), UiEasing.CUBIC_OUT);
        }
    }

    private void setPressed(boolean value) {
        if (pressed == value) return;
        ensureMotion();
        pressed = value;
        UiMotionStyle effective = motion.effective();
        if (effective.pressSeconds() == 0F) pressTween.reset(value ? 1F : 0F);
        else pressTween.retarget(value ? 1F : 0F, effective.pressSeconds(), UiEasing.CUBIC_OUT);
    }

    private void setFocused(boolean value) {
        if (focused == value) return;
        ensureMotion();
        focused = value;
        // focusChanged runs on every real change, before the tween is retargeted.
        focusChanged(value);
        UiMotionStyle effective = motion.effective();
        // Focus reuses the hover duration and smoothstep easing.
        if (effective.hoverSeconds() == 0F) focusTween.reset(value ? 1F : 0F);
        else focusTween.retarget(value ? 1F : 0F, effective.hoverSeconds(), UiEasing.SMOOTHSTEP);
    }

    private void ensureMotion() {
        if (hoverTween != null) return;
        // Created the first time any state changes, so nodes that never interact hold no tweens.
        hoverTween = new UiTween(0F, hovered ? 1F : 0F, 0F, UiEasing.SMOOTHSTEP);
        pressTween = new UiTween(0F, pressed ? 1F : 0F, 0F, UiEasing.CUBIC_OUT);
        focusTween = new UiTween(0F, focused ? 1F : 0F, 0F, UiEasing.SMOOTHSTEP);
        shineTween = new UiTween(0F, 0F, 0F, UiEasing.CUBIC_OUT);
    }

    private void updateMotion(float deltaSeconds) {
        if (hoverTween == null) return;
        // Under reduced motion, every tween snaps to its flag each frame and shine is cancelled.
        if (UiMotionStyle.reducedMotion()) {
            hoverTween.reset(hovered ? 1F : 0F);
            pressTween.reset(pressed ? 1F : 0F);
            focusTween.reset(focused ? 1F : 0F);
            shineTween.reset(0F);
            shineActive = false;
            return;
        }
        hoverTween.advance(deltaSeconds);
        pressTween.advance(deltaSeconds);
        focusTween.advance(deltaSeconds);
        if (shineActive) {
            shineTween.advance(deltaSeconds);
            // A finished shine resets to 0, so the next hover entry starts a fresh sweep.
            if (shineTween.complete()) { shineActive = false; shineTween.reset(0F); }
        }
    }

    /** Returns the topmost visible modal in this subtree, or null. */
    UiModal activeModal() {
        if (!visible) return null;
        // The last child's deepest modal wins, so a later branch beats earlier branches and beats
        // this node itself.
        for (int i = children.size() - 1; i >= 0; i--) {
            UiModal nested = children.get(i).activeModal();
            if (nested != null) return nested;
        }
        // A closed modal stays active while its open progress is above 0.001, so it keeps blocking
        // while it animates shut.
        return (this instanceof UiModal modal && modal.visible()
                && (modal.open() || modal.openProgress() > 0.001F)) ? modal : null;
    }

    private boolean isAncestorOf(UiNode candidate) {
        for (UiNode current = candidate; current != null; current = current.parent) if (current == this) return true;
        return false;
    }

    private boolean insideClipChain(double mouseX, double mouseY) {
        for (UiNode current = this; current != null; current = current.parent) {
            // Checks this node and each clipping ancestor.
            if (current.clip && !current.bounds.contains(mouseX, mouseY)) return false;
        }
        return true;
    }
}
