// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}
