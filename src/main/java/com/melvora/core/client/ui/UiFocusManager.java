/*
 * Tracks which node holds keyboard focus among the focusable nodes of a tree. rebuild collects
 * them in pre-order, and focus, focusFirst and next act only on nodes in that list. A move calls
 * focused(false) on the old node and focused(true) on the new one.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;

/** Minimal deterministic keyboard-focus ownership. */
public final class UiFocusManager {
    private final List<UiNode> focusables = new ArrayList<>();
    private UiNode focused;

    public void rebuild(UiNode root) {
        UiNode previous = focused;
        focusables.clear();
        collect(root);
        // A focused node that left the tree or became hidden, collapsed or disabled loses focus.
        if (focused != null && !focusables.contains(focused)) focused = null;
        if (previous != focused) {
            if (previous != null) previous.focused(false);
            if (focused != null) focused.focused(true);
        }
    }

    public UiNode focused() { return focused; }

    public void clear() {
        if (focused != null) focused.focused(false);
        focused = null;
    }

    public void focus(UiNode node) {
        if (node == focused) return;
        if (node == null || !focusables.contains(node) || !node.visible() || !node.enabled()) return;
        if (focused != null) focused.focused(false);
        focused = node;
        focused.focused(true);
    }

    public UiNode focusFirst() {
        if (focusables.isEmpty()) {
            focused = null;
            return null;
        }
        focus(focusables.get(0));
        return focused;
    }

    public UiNode next(boolean backwards) {
        if (focusables.isEmpty()) return null;
        // indexOf is -1 when nothing is focused, which step maps to the first or last node.
        int index = step(focused == null ? -1 : focusables.indexOf(focused), backwards ? -1 : 1, focusables.size());
        focus(focusables.get(index));
        return focused;
    }

    /**
     * The index one step (delta -1 or 1) from index, wrapping. With nothing focused (index -1),
     * forward starts at the first and backward at the last.
     */
    static int step(int index, int delta, int size) {
        // With size 3, index -1 forward gives 0 and backward gives floorMod(-1, 3) = 2; index 2
        // forward wraps to 0.
        return Math.floorMod((index < 0 && delta < 0 ? 0 : index) + delta, size);
    }

    private void collect(UiNode node) {
        // A hidden, collapsed or disabled node removes its whole subtree from the focus order.
        if (node == null || !node.visible() || node.collapsed() || !node.enabled()) return;
        if (node.focusable()) focusables.add(node);
        for (UiNode child : node.children()) collect(child);
    }
}
