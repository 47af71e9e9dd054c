/*
 * Loads an optional preview API by reflection once, when the class initialises, and keeps its mesh
 * method and reported texture path, falling back to the built-in texture path. mesh() calls the
 * kept method and hands back its float array. draw() scales that array to fit a box and emits each
 * quad corner through the Vertex callback.
 */
package com.melvora.core.client.ui;

import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/** Optional Shenron preview bridge, looked up by reflection. */
final class DragonModelPreview {
    @FunctionalInterface
    interface Vertex {
        void put(double x, double y, float u, float v, float light);
    }

    static final String TEXTURE = "dragonminez:textures/entity/dragon/shenron.png";
    private static String texture = TEXTURE;
    private static Method provider;
    static {
        try {
            Class<?> api = Class.forName("com.dragonminez.champions.api.client.ChampionsDragonPreviewApi");
            provider = api.getMethod("mesh");
            // The texture lookup has its own catch, so if this method is missing the mesh provider
            // found above is still kept.
            try { texture = (String) api.getMethod("texture").invoke(null); }
            catch (ReflectiveOperationException ignored) { }
        } catch (ReflectiveOperationException ignored) { }
    }
    static String texture() { return texture; }
    private DragonModelPreview() { }

    static float[] mesh() {
        if (provider == null) { return null; }
        try { return (float[]) provider.invoke(null); }
        catch (ReflectiveOperationException failure) {
            // Clearing the method means one failure is logged once, and later calls return null
            // without retrying.
            provider = null;
            LoggerFactory.getLogger("ChampionsDragonPreview")
                    .warn("DMZ model preview bridge failed", failure);
            return null;
        }
    }

    /**
     * The mesh is read as records of 21 floats: four corners of five floats (x, y, an unused third
     * value, u, v), then one light value at offset 20 shared by all four corners.
     */
    static void draw(Vertex output, float[] mesh, double x, double y, double w, double h,
                     double seconds) {
        if (mesh == null || mesh.length == 0) { return; }
        double extent = 0.0D;
        for (int q = 0, v; q < mesh.length; q += 21) {
            for (v = 0; v < 20; v += 5) { extent = Math.max(extent, Math.abs(mesh[q + v])); }
        }
        // The largest absolute x sets the scale, and the 0.01 floor avoids dividing by zero. For
        // example, with w=100, h=80 and extent=0.5, the width term is 96/1=96, so the scale is
        // min(76, 96)=76.
        double scale = Math.min(h - 4.0D, (w - 4.0D) / Math.max(0.01D, extent * 2.0D));
        double cx = x + w * 0.5D;
        // Gentle bounded vertical bob.
        double cy = y + h * 0.5D + Math.sin(seconds * Math.PI) * 1.1D;
        for (int q = 0, v; q < mesh.length; q += 21) {
            for (v = 0; v < 20; v += 5) {
                // Mesh y is subtracted, so positive y is drawn upward on screen.
                output.put(cx + mesh[q + v] * scale, cy - mesh[q + v + 1] * scale,
                        mesh[q + v + 3], mesh[q + v + 4], mesh[q + 20]);
            }
        }
    }
}
