/*
 * Forwards each resource reload to MeshManager.onResourceReload, without using the resource
 * manager passed in.
 */
package com.melvora.core.client.mesh;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class MeshReloadListener implements ResourceManagerReloadListener {
    @Override
    public void m_6213_(ResourceManager resourceManager) {
        MeshManager.onResourceReload();
    }
}
