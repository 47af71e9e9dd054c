// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void m_6213_(ResourceManager manager);
}
