/*
 * Hosts a retained UiNode tree inside a Minecraft Screen. Initialization builds or keeps the root
 * from createRoot; each frame then advances time, updates, relays out when dirty or resized,
 * resolves hover, draws the base tree, draws any modal and popups on layers pushed forward in
 * depth, and draws the tooltip last. Input goes to popups first, then to an active modal, which
 * swallows everything else, then for drags and releases to a pointer-captured node, then to the
 * root or focused node, and finally to the default Screen handling. replaceRoot, initialization
 * and removal reset the root, popup host, focus manager, pointer capture and modal focus scope
 * together.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ChampionsCantoClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Retained-tree Minecraft Screen adapter for the UI framework. */
public abstract class UiTreeScreen extends Screen {
    private final UiTheme theme;
    /**
     * Null before the first initialization and after removal; the render and input handlers check
     * for that.
     */
    private UiNode root;
    private long lastFrameNanos;
    private final UiFrameClock frameClock = new UiFrameClock();
    private final UiFocusManager focusManager = new UiFocusManager();
    private final UiPopupHost popupHost = new UiPopupHost();
    /**
     * The modal the focus manager's scope was last built for, or null for the root;
     * ensureFocusScope compares against it to detect a change of owner.
     */
    private UiModal focusedModal;
    private UiNode focusBeforeModal;
    /**
     * Set by a primary-button press and cleared on release, so drags and the release reach the
     * pressed node even after the pointer leaves it.
     */
    private UiNode pointerCapture;
    /**
     * -1 never matches a real size; replaceRoot and initialization set it before laying out, so if
     * that layout throws, the next frame lays out again.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    protected UiTreeScreen(Component title) {
        this(title, UiTheme.dark());
    }

    protected UiTreeScreen(Component title, UiTheme theme) {
        super(title);
        this.theme = theme;
    }

    protected abstract UiNode createRoot();

    /**
     * Returning true keeps the current tree when the screen is initialized again;
     * the default disposes it and builds a new one.
     */
    protected boolean retainRootOnReinitialize() {
        return false;
    }

    protected UiTheme theme() { return theme; }
    protected UiNode root() { return root; }

    /** Opacity applied to the base tree when rendering. */
    protected float contentOpacity() { return 1f; }
    protected boolean acceptsInput() { return true; }

    /**
     * Moves keyboard focus to the given node. Ignored while a modal or popup is open.
     */
    protected void focusNode(UiNode node) {
        // Focus is left alone while no root exists or an overlay owns input, and the scope is
        // rebuilt from the root before focusing.
        if (root == null || root.activeModal() != null || popupHost.open()) return;
        focusManager.rebuild(root);
        focusManager.focus(node);
    }

    /**
     * Disposes the current tree and swaps in a new root.
     * Transient routing state is cleared because no pointer/popup can safely survive across two trees.
     */
    protected final void replaceRoot(UiNode next) {
        if (next == null || next == root) return;
        pointerCapture = null;
        popupHost.clear();
        if (root != null) root.dispose();
        root = next;
        root.attachPopupHost(popupHost);
        layoutWidth = -1;
        layoutHeight = -1;
        // Layout runs before the focus rebuild, and recording the size afterwards lets the next
        // frame skip relayout unless the tree is dirty.
        root.layout(0, 0, f_96543_, f_96544_);
        focusManager.rebuild(root);
        focusedModal = null;
        focusBeforeModal = null;
        layoutWidth = f_96543_;
        layoutHeight = f_96544_;
    }

    /** True while a popup, modal, focused text field or pointer capture is active. */
    protected boolean editingOrOverlayActive() {
        return popupHost.open()
                || (root != null && root.activeModal() != null)
                || focusManager.focused() instanceof UiTextField
                || pointerCapture != null;
    }

    @Override
    protected void m_7856_() {
        popupHost.clear();
        // A new tree comes from createRoot on the first initialization or whenever
        // retainRootOnReinitialize is false, and the old one is disposed first.
        if (root == null || !retainRootOnReinitialize()) {
            if (root != null) root.dispose();
            root = createRoot();
        }
        root.attachPopupHost(popupHost);
        this.lastFrameNanos = System.nanoTime();
        frameClock.reset();
        layoutWidth = -1;
        layoutHeight = -1;
        root.layout(0, 0, f_96543_, f_96544_);
        focusManager.rebuild(root);
        // Modal scope tracking restarts, so if a kept root already has an active modal, the next
        // frame's ensureFocusScope treats it as a new owner.
        focusedModal = null;
        focusBeforeModal = null;
        layoutWidth = f_96543_;
        layoutHeight = f_96544_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (root == null) return;
        m_280273_(graphics);
        long now = System.nanoTime();
        lastFrameNanos = now;
        float delta = frameClock.advance();
        // The scope is settled before update so nodes see the right focus owner, and again after
        // the update, layout, hover and popup steps, any of which may have changed the active
        // modal.
        ensureFocusScope(root.activeModal());
        root.update(delta);
        // A dirty tree or a changed screen size triggers layout, after which focus is rebuilt in
        // the current scope, which is the active modal if there is one.
        if (root.dirty() || layoutWidth != f_96543_ || layoutHeight != f_96544_) {
            root.layout(0, 0, f_96543_, f_96544_);
            layoutWidth = f_96543_;
            layoutHeight = f_96544_;
            focusManager.rebuild(root.activeModal() == null ? root : root.activeModal());
        }
        popupHost.layout(f_96543_, f_96544_);

        UiModal topModal = root.activeModal();
        // While a modal or popup is open the base tree gets hover at -1, -1 instead of the real
        // pointer; the modal and the popup host still get the real position.
        boolean hoverBlocked = topModal != null || popupHost.open();
        root.updateHover(hoverBlocked ? -1 : mouseX, hoverBlocked ? -1 : mouseY);
        if (topModal != null) topModal.updateHover(mouseX, mouseY);
        popupHost.updateHover(mouseX, mouseY);
        popupHost.update(delta);
        ensureFocusScope(root.activeModal());
        UiRenderContext context = new UiRenderContext(graphics, f_96547_, theme, delta);
        context.pushOpacity(contentOpacity());
        root.renderBase(context);
        graphics.m_280262_();
        UiModal overlayModal = root.activeModal();
        // Tooltips gathered while drawing the base tree are dropped when an overlay is open, so
        // they cannot draw over it.
        if (overlayModal != null || popupHost.open()) context.clearTooltip();
        // Each overlay layer follows another m_252880_(0, 0, 200) call, stacking the barrier, the
        // modal and the popups in that order; the matching m_85849_ sits in finally so it runs
        // even if a layer throws.
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);
            if (overlayModal != null) {
                overlayModal.renderBarrier(context);
                graphics.m_280262_();
                graphics.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);
                overlayModal.render(context);
                graphics.m_280262_();
                if (popupHost.open()) {
                    graphics.m_280168_().m_252880_(0.0f, 0.0f, 200.0f);
                    popupHost.render(context);
                    graphics.m_280262_();
                }
            } else {
                popupHost.render(context);
                graphics.m_280262_();
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
        context.renderTooltip();
    }

    /**
     * Presents a modal above the current tree and immediately gives it the keyboard scope.
     */
    protected final boolean showModal(UiModal modal) {
        // Rejected when there is no modal or root, when a different modal is already active, or
        // when the modal belongs to another parent; showing the active modal again is allowed.
        if (modal == null || root == null) return false;
        UiModal active = root.activeModal();
        if (active != null && active != modal) return false;
        if (modal.parent() != null && modal.parent() != root) return false;
        if (modal.parent() == null) root.add(modal);
        modal.open(true);
        // Dropping the capture and switching scope at once stops a gesture started in the base
        // tree from continuing into the modal.
        pointerCapture = null;
        ensureFocusScope(modal);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returning true while input is refused consumes the event instead of letting the default
        // Screen handling see it.
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                boolean used = popupHost.mouseClicked(mouseX, mouseY, button);
                // A click can close the popup; restorePopupFocus then moves focus back to the node
                // it was anchored on.
                restorePopupFocus();
                return used;
            }
            boolean used = modal.mouseClicked(mouseX, mouseY, button);
            if (used) {
                // Focus follows the click only inside the modal: the focusable under the pointer,
                // if any, gains focus and is scrolled into view.
                focusManager.rebuild(modal);
                UiNode focusTarget = modal.focusableAt(mouseX, mouseY);
                if (focusTarget != null) {
                    focusManager.focus(focusTarget);
                    revealFocused(focusTarget);
                }
                // Only the primary button sets capture; a press on nothing focusable sets it to
                // null, which ends any earlier capture.
                if (button == 0) pointerCapture = focusTarget;
            }
            // A visible modal is a barrier. Never let a click fall through to the retained
            // root or Minecraft's Screen while the frontmost modal is the focus owner.
            return used;
        }
        if (popupHost.open()) {
            boolean used = popupHost.mouseClicked(mouseX, mouseY, button);
            restorePopupFocus();
            return used;
        }
        boolean used = (root != null && root.mouseClicked(mouseX, mouseY, button))
                || super.m_6375_(mouseX, mouseY, button);
        if (used && root != null) {
            UiNode scope = root.activeModal() == null ? root : root.activeModal();
            focusManager.rebuild(scope);
            UiNode focusTarget = scope.focusableAt(mouseX, mouseY);
            if (focusTarget != null) {
                focusManager.focus(focusTarget);
                revealFocused(focusTarget);
            }
            if (button == 0) pointerCapture = focusTarget;
        }
        return used;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                popupHost.mouseReleased(mouseX, mouseY, button);
                return true;
            }
            pointerCapture = null;
            return modal.mouseReleased(mouseX, mouseY, button);
        }
        if (popupHost.open()) {
            popupHost.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        // The capture is cleared before delivery so it ends even if the node ignores the release;
        // a node that has become hidden, collapsed or disabled gets nothing, and the release goes
        // through the root instead.
        if (pointerCapture != null) {
            UiNode captured = pointerCapture;
            pointerCapture = null;
            if (captured.visible() && !captured.collapsed() && captured.enabled()) {
                return captured.mouseReleased(mouseX, mouseY, button);
            }
        }
        return (root != null && root.mouseReleased(mouseX, mouseY, button))
                || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                popupHost.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
                return true;
            }
            return modal.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        if (popupHost.open()) {
            popupHost.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            return true;
        }
        // Capture is kept through drags and is only cleared on release or on a change of scope.
        if (pointerCapture != null && pointerCapture.visible() && !pointerCapture.collapsed() && pointerCapture.enabled()) {
            return pointerCapture.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        return (root != null && root.mouseDragged(mouseX, mouseY, button, deltaX, deltaY))
                || super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                boolean used = popupHost.mouseScrolled(mouseX, mouseY, delta);
                restorePopupFocus();
                return used;
            }
            return modal.mouseScrolled(mouseX, mouseY, delta);
        }
        if (popupHost.open()) {
            boolean used = popupHost.mouseScrolled(mouseX, mouseY, delta);
            restorePopupFocus();
            return used;
        }
        return (root != null && root.mouseScrolled(mouseX, mouseY, delta))
                || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                popupHost.keyPressed(keyCode, scanCode, modifiers);
                restorePopupFocus();
                return true;
            }
            // A modal owns the keyboard without ever forwarding to the retained tree.
            ensureFocusScope(modal);
            // keyCode 256 closes the modal with CloseReason.ESCAPE, and 258 moves focus within the
            // modal via focusManager.next, called with m_96638_(), then scrolls the new target
            // into view.
            if (keyCode == 256) { modal.close(UiModal.CloseReason.ESCAPE); return true; }
            if (keyCode == 258 && root != null) {
                focusManager.rebuild(modal);
                revealFocused(focusManager.next(m_96638_()));
                return true;
            }
            if (focusManager.focused() != null && focusManager.focused().keyPressed(keyCode, scanCode, modifiers)) return true;
            // These codes activate the focused node, and the key is consumed even when nothing is
            // focused.
            if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
                if (focusManager.focused() != null) focusManager.focused().activate();
                return true;
            }
            // Keep modality total even for unrelated keys or a missing focus target.
            return true;
        }
        if (popupHost.open()) {
            popupHost.keyPressed(keyCode, scanCode, modifiers);
            restorePopupFocus();
            return true;
        }
        // The tutorial root takes focus before each key, which skips the focus-cycling and
        // activation steps below.
        if (root instanceof UiTutorial tutorial) {
            // A tutorial root gets the key first; unhandled keys go to the default screen handling.
            focusManager.focus(tutorial);
            if (tutorial.keyPressed(keyCode, scanCode, modifiers)) return true;
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        if (keyCode == 258 && root != null) {
            focusManager.rebuild(root);
            UiNode focusTarget = focusManager.next(m_96638_());
            revealFocused(focusTarget);
            return true;
        }
        if (focusManager.focused() != null && focusManager.focused().keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 257 || keyCode == 335 || keyCode == 32) {
            if (focusManager.focused() != null) return focusManager.focused().activate();
        }
        // keyCode 256 goes to the first UiPortal in the tree only when
        // ChampionsCantoClient.veioDoV() is true; otherwise, or when the portal ignores it, the
        // default Screen handling gets the key.
        if (keyCode == 256 && ChampionsCantoClient.veioDoV()) {
            UiPortal portal = portalIn(root);
            if (portal != null && portal.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Searches depth-first in child order and returns the first UiPortal found, the node itself
     * included, or null.
     */
    private static UiPortal portalIn(UiNode node) {
        if (node == null) return null;
        if (node instanceof UiPortal portal) return portal;
        for (UiNode child : node.children()) {
            UiPortal nested = portalIn(child);
            if (nested != null) return nested;
        }
        return null;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!acceptsInput()) return true;
        UiModal modal = root == null ? null : root.activeModal();
        if (modal != null) {
            if (popupHost.open()) {
                popupHost.charTyped(character, modifiers);
                return true;
            }
            ensureFocusScope(modal);
            if (focusManager.focused() != null) focusManager.focused().charTyped(character, modifiers);
            return true;
        }
        if (popupHost.open()) {
            popupHost.charTyped(character, modifiers);
            return true;
        }
        return (focusManager.focused() != null && focusManager.focused().charTyped(character, modifiers))
                || super.m_5534_(character, modifiers);
    }

    private void ensureFocusScope(UiModal modal) {
        // Runs only when the owner changes, so calling it every frame leaves focus alone while the
        // scope is stable.
        if (modal == focusedModal) return;
        // A new scope must never inherit a gesture or an open popup from the previous owner.
        pointerCapture = null;
        if (modal != null && popupHost.open()) {
            popupHost.close();
            // Taking the anchor discards it, so the closed popup cannot pull focus back into the
            // base tree later.
            popupHost.takeLastClosedAnchor();
        }
        if (modal != null) {
            // The focus held before the modal opened is saved, then the first focusable in the
            // modal gets focus and is scrolled into view.
            focusBeforeModal = focusManager.focused();
            focusManager.rebuild(modal);
            UiNode focusTarget = focusManager.focusFirst();
            revealFocused(focusTarget);
        } else {
            focusManager.rebuild(root);
            // Saved focus returns only if that node is still visible and enabled; it is cleared
            // either way, so a stale node cannot be restored later.
            if (focusBeforeModal != null && focusBeforeModal.visible() && focusBeforeModal.enabled()) {
                focusManager.focus(focusBeforeModal);
            }
            focusBeforeModal = null;
        }
        focusedModal = modal;
    }

    private void restorePopupFocus() {
        // The anchor is taken from the host, and focus returns to it within the current scope only
        // if it is still visible, expanded and enabled.
        UiNode anchor = popupHost.takeLastClosedAnchor();
        if (anchor == null || root == null || !anchor.visible() || anchor.collapsed() || !anchor.enabled()) return;
        UiNode scope = root.activeModal() == null ? root : root.activeModal();
        focusManager.rebuild(scope);
        focusManager.focus(anchor);
        revealFocused(anchor);
    }

    private void revealFocused(UiNode focused) {
        // Every UiScrollView among the ancestors is asked to show the node, so nested scroll views
        // each scroll; a null node does nothing.
        UiNode cursor = focused == null ? null : focused.parent();
        while (cursor != null) {
            if (cursor instanceof UiScrollView scrollView) scrollView.ensureVisible(focused);
            cursor = cursor.parent();
        }
    }

    @Override
    public void m_7861_() {
        pointerCapture = null;
        popupHost.clear();
        UiModal modal = root == null ? null : root.activeModal();
        // The active modal is closed with CloseReason.HOST before the tree is disposed, and root
        // becomes null, so later frames draw nothing until the next initialization.
        if (modal != null) modal.close(UiModal.CloseReason.HOST);
        if (root != null) root.dispose();
        root = null;
        focusManager.clear();
        super.m_7861_();
    }
}
