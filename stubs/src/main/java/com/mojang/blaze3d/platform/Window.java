// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * The game window: a fixed size with a GUI scale. As the game does, it is a GLFW window (here hidden) whose
 * OpenGL context (3.2 core) is current on the thread that created it, the client's; it draws nothing itself.
 */
public class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start (no display: run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.handle = GLFW.glfwCreateWindow(width, height, "Champions Core", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW cannot create an OpenGL 3.2 window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /** For the launcher: resizes the window. */
    public void resize(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        GLFW.glfwSetWindowSize(handle, width, height);
    }

    /** getWindow (native handle) */
    public long m_85439_() {
        return handle;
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
