// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client.renderer;

/** A shader program; applying and clearing are no-ops. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** clear */
    public void m_173362_() {
    }

    /** apply */
    public void m_173363_() {
    }

    @Override
    public String toString() {
        return name;
    }
}
