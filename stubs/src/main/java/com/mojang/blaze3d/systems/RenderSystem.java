// Stand-in for the Minecraft client, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Render state: keeps the values the code reads back (shader colour, matrices, shader, textures); GL calls are no-ops. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static final int[] shaderTextures = new int[12];
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = new VertexSorting() {
    };
    private static Supplier<ShaderInstance> shader = () -> null;

    private RenderSystem() {
    }

    /**
     * Always true here, whatever thread calls it; Minecraft answers from the current thread and
     * whether initialisation is still running.
     */
    public static boolean isOnRenderThreadOrInit() {
        return true;
    }

    /**
     * Empty here, so calls from any thread pass; Minecraft throws an IllegalStateException when
     * called off the render thread after initialisation.
     */
    public static void assertOnRenderThreadOrInit() {
    }

    /** Runs the call now (the stand-in has one thread). */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
        shaderLightDirections[0] = first;
        shaderLightDirections[1] = second;
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    /**
     * The supplier itself is kept, and getShader calls it on every read; Minecraft calls it once
     * when it is set and keeps the shader it returns.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.m_85850_().m_252922_());
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(int source, int destination) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void depthFunc(int function) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clear(int mask, boolean checkError) {
    }
}
