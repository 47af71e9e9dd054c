/*
 * A static façade that forwards mesh requests, reload and disconnect cleanup, and the GPU cache
 * drain to MeshManager and MeshGpuCache.
 */
package com.melvora.core.client.mesh;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Client-side entry point for requesting and managing meshes. */
public final class ChampionsMeshes {
    private ChampionsMeshes() {
    }

    public static MeshHandle request(ResourceLocation id) {
        // Each handle pairs the load result with the generation current at request time.
        return new MeshHandle(id, MeshManager.load(id), MeshManager.generation());
    }

    public static MeshHandle request(ResourceManager dataResources, ResourceLocation id) {
        return new MeshHandle(id, MeshManager.load(dataResources, id), MeshManager.generation());
    }

    /**
     * Unlike request, this returns MeshManager's instance directly, with no handle or generation.
     */
    public static MeshInstance readyInstance(ResourceLocation id) {
        return MeshManager.instance(id);
    }

    public static void invalidateResources() {
        MeshManager.onResourceReload();
    }

    public static void clearForDisconnect() {
        MeshManager.onClientDisconnect();
    }

    public static void clientTick() {
        MeshGpuCache.drain();
    }

    public static long generation() {
        return MeshManager.generation();
    }
}
