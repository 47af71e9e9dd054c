// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed size with a GUI scale (no real window; the handle is 0). */
public class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** For the launcher: resizes the window. */
    public void resize(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getWindow (native handle) */
    public long m_85439_() {
        return 0L;
    }

    /** getWidth (framebuffer) */
    public int m_85441_() {
        return width;
    }

    /** getHeight (framebuffer) */
    public int m_85442_() {
        return height;
    }

    /** getScreenWidth */
    public int m_85443_() {
        return width;
    }

    /** getScreenHeight */
    public int m_85444_() {
        return height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }
}
