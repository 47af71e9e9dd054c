/*
 * Builds a modal whose content column holds a centred heading, a scroll view that takes the spare
 * height, and a footer row. The footer starts with a growing spacer and a Cancel button. Callers
 * refill the dialog in place: clearBody and body replace the scrolled content, and clearActions
 * and action replace extra footer buttons. New buttons are appended after Cancel. clearActions
 * depends on the spacer and Cancel staying the first two footer children.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

/** Opaque management dialog whose dynamic content can be rebuilt without closing the modal. */
public final class UiManagementDialog extends UiModal {
    private final UiText heading;
    private final UiColumn body = new UiColumn();
    private final UiScrollView bodyScroll;
    private final UiRow footer = new UiRow();

    public UiManagementDialog(UiTheme theme, Component title) {
        super(theme);
        UiColumn shell = new UiColumn();
        shell.gap(8).padding(10);
        heading = new UiText(title == null ? Component.m_237119_() : title, theme.text());
        heading.centered(true);
        heading.minimumSize(0, 18);
        shell.add(heading);
        body.gap(8);
        bodyScroll = new UiScrollView(body);
        // Lets the scrollable body take the height left over after the heading and footer.
        bodyScroll.grow(1.0F);
        shell.add(bodyScroll);
        footer.gap(6);
        // The spacer takes all remaining space, pushing the buttons to the end of the row.
        UiNode footerSpacer = new UiNode().grow(1.0F);
        footer.add(footerSpacer);
        footer.add(new UiButton(Component.m_237115_("screen.championscore.cancel"))
                .action(() -> close(UiModal.CloseReason.CANCEL)));
        shell.add(footer);
        add(shell);
        // The dialog starts closed. open(false) goes to close, which on a fresh modal creates the
        // tween and hides it without calling any listener.
        open(false);
    }

    public UiManagementDialog clearBody() {
        // Removes from an array snapshot, so the loop does not walk the children list while it
        // shrinks.
        for (UiNode node : body.children().toArray(new UiNode[0])) body.remove(node);
        return this;
    }

    public UiManagementDialog title(Component title) {
        heading.value(title == null ? Component.m_237119_() : title);
        return this;
    }

    public UiManagementDialog clearActions() {
        // Index zero is the spacer and index one is Cancel.
        UiNode[] protectedNodes = footer.children().toArray(new UiNode[0]);
        // Starting at index 2 keeps the spacer and Cancel. Every button added by action comes
        // after them and is removed here.
        for (int i = 2; i < protectedNodes.length; i++) footer.remove(protectedNodes[i]);
        return this;
    }

    public UiManagementDialog body(UiNode node) {
        if (node != null) body.add(node);
        return this;
    }

    public UiManagementDialog action(Component label, Runnable action) {
        // A null label adds nothing and returns the dialog unchanged.
        if (label == null) return this;
        UiButton button = new UiButton(label).action(action);
        footer.add(button);
        return this;
    }

    public UiManagementDialog action(UiButton button) {
        if (button != null) footer.add(button);
        return this;
    }

    public UiScrollView bodyScroll() { return bodyScroll; }
}
