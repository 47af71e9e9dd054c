// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

/** The mouse: its raw position (set by the launcher's clicks) and grab state. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean grabbed;

    /** For the launcher: moves the pointer (window pixels), as GLFW's cursor callback does. */
    public void moveTo(double x, double y) {
        m_91561_(Minecraft.m_91087_().m_91268_().m_85439_(), x, y);
    }

    /** onMove */
    private void m_91561_(long window, double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /** xpos */
    public double m_91589_() {
        return xpos;
    }

    /** ypos */
    public double m_91594_() {
        return ypos;
    }

    /** releaseMouse */
    public void m_91599_() {
        grabbed = false;
    }
}
