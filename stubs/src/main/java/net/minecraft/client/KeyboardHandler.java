// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

/** The keyboard: keeps the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    /** getClipboard */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard */
    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
