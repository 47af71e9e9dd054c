/*
 * Picks the render stage in which world-space cards are drawn: the caller's composed stage when
 * m_91085_() holds or an Iris shader pack is active, otherwise AFTER_WEATHER. run() draws only in
 * the chosen stage. For AFTER_WEATHER it wraps the draw in a pushed model-view stack, which is
 * popped and reapplied afterwards.
 */
package com.melvora.core.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class WorldCardStage {
    /**
     * Tried in order; the first class that loads supplies the instance and the query method.
     */
    private static final String[] IRIS_API = {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"};
    private static boolean resolved;
    private static Object iris;
    private static Method inUse;
    /**
     * Only read once the lookup has been resolved, so the first call always checks.
     */
    private static long checked = Long.MIN_VALUE;
    private static boolean shaderPack;

    private WorldCardStage() {}

    public static void run(RenderLevelStageEvent event, RenderLevelStageEvent.Stage composedStage, Runnable draw) {
        if (!is(event, composedStage)) return;
        // Other stages draw with the matrices as given.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) { draw.run(); return; }
        PoseStack view = RenderSystem.getModelViewStack();
        view.m_85836_(); view.m_166856_(); RenderSystem.applyModelViewMatrix();
        // The finally restores the stack even if draw throws.
        try { draw.run(); } finally { view.m_85849_(); RenderSystem.applyModelViewMatrix(); }
    }

    public static boolean is(RenderLevelStageEvent event, RenderLevelStageEvent.Stage composedStage) {
        boolean composed = Minecraft.m_91085_() || shaderPack();
        return event.getStage() == (composed ? composedStage : RenderLevelStageEvent.Stage.AFTER_WEATHER);
    }

    private static boolean shaderPack() {
        long now = System.nanoTime();
        // Once resolved, the answer is reused for 0.5 s before being queried again.
        if (resolved && now - checked < 500_000_000L) return shaderPack;
        checked = now;
        // The lookup happens only once; if no class loads, inUse stays null and shaderPack is
        // always false.
        if (!resolved) {
            resolved = true;
            for (String name : IRIS_API) {
                try {
                    Class<?> api = Class.forName(name);
                    iris = api.getMethod("getInstance").invoke(null);
                    inUse = api.getMethod("isShaderPackInUse");
                    break;
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            shaderPack = inUse != null && Boolean.TRUE.equals(inUse.invoke(iris));
        } catch (Throwable ignored) {
            shaderPack = false;
        }
        return shaderPack;
    }
}
