/*
 * Draws territory outlines as line spheres in the world each frame. Territory packets replace the
 * entry list, while the visible, editorActive and preview core and radius fields are set through
 * their setters. render reads all of this at the after-translucent-blocks stage. Every sphere
 * reuses one unit-sphere segment list built at class load and scaled by the radius in draw.
 * Vertices go into a private buffer that is flushed at the end of each render, and logout and
 * clearGeometry reset the shared state.
 */
package com.melvora.core.client;

import com.melvora.core.network.TerritoryPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws territory outlines as precomputed wireframe spheres. */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class TerritoryRenderer {
    /**
     * Private buffer source with a 65,536-byte builder; render flushes its line layer in a finally
     * block.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(65_536));
    /**
     * Unit-radius segments of six floats each: the start x, y, z, then the end x, y, z.
     */
    private static final List<float[]> SEGMENTS = sphere();
    private static List<TerritoryPacket.Entry> entries = List.of();
    private static boolean visible;
    private static boolean editorActive;
    private static UUID previewCore;
    private static int previewRadius;

    private TerritoryRenderer() {}

    public static void accept(TerritoryPacket packet) {
        entries = packet.entries();
        // A preview survives a packet only if its core is still among the non-hostile entries; a
        // null preview core never matches, so it stays null.
        if (entries.stream().noneMatch(entry -> !entry.hostile() && entry.id().equals(previewCore))) {
            previewCore = null;
        }
    }
    public static boolean visible() {
        return visible;
    }
    /**
     * Unlike logout, this leaves the visible flag as it is.
     */
    public static void clearGeometry() {
        entries = List.of();
        editorActive = false;
        previewCore = null;
        previewRadius = 0;
    }

    public static void visible(boolean value) {
        visible = value;
    }
    public static void editorActive(boolean value) {
        editorActive = value;
    }
    public static boolean editorActive() {
        return editorActive;
    }

    /** Draws a wireframe sphere of the given radius around center. */
    public static void drawPreview(PoseStack pose, VertexConsumer lines, Vec3 center, int radius, int color) {
        if (center == null || radius < 1) {
            return;
        }
        // Push and pop are paired in finally, so the pose stack stays balanced if draw throws.
        pose.m_85836_();
        try {
            pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
            draw(pose, lines, radius, color);
        } finally {
            pose.m_85849_();
        }
    }

    public static void preview(UUID core, int radius) {
        previewCore = core;
        // The radius is clamped to 0..4096, so 5000 becomes 4096 and -3 becomes 0. Starting a
        // preview also turns outlines on.
        previewRadius = Math.max(0, Math.min(4096, radius));
        visible = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        entries = List.of();
        visible = false;
        editorActive = false;
        previewCore = null;
        previewRadius = 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // No outlines are drawn while the editor is active, and only one stage is used, so each
        // sphere is drawn once per frame.
        if (editorActive) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        VertexConsumer lines = BUFFERS.m_6299_(RenderType.m_110504_());
        PoseStack pose = event.getPoseStack();
        try {
            for (TerritoryPacket.Entry entry : entries) {
                // An entry is skipped when the policy hides it (own territories need visible),
                // when its dimension string differs from the current level's, or when m_203193_
                // against the camera exceeds (radius + 128) squared. With radius 64, that limit is
                // 192 squared, or 36,864.
                if (!TerritoryDisplayPolicy.shouldRender(visible, entry.hostile())
                        || !entry.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString())
                        || entry.center().m_203193_(camera) > Math.pow(entry.radius() + 128D, 2D)) {
                    continue;
                }
                pose.m_85836_();
                try {
                    // The pose is camera-relative, so the sphere is moved to the block's centre
                    // (+0.5) minus the camera position.
                    pose.m_85837_(entry.center().m_123341_() + 0.5 - camera.f_82479_,
                            entry.center().m_123342_() + 0.5 - camera.f_82480_,
                            entry.center().m_123343_() + 0.5 - camera.f_82481_);
                    draw(pose, lines, entry.radius(), entry.searchArea()
                            ? TerritoryDisplayPolicy.SEARCH_AREA
                            : TerritoryDisplayPolicy.color(entry.hostile()));
                    // A larger preview radius is drawn as a second sphere around the player's own
                    // matching territory; a radius that is not larger is skipped.
                    if (!entry.hostile() && entry.id().equals(previewCore) && previewRadius > entry.radius()) {
                        draw(pose, lines, previewRadius, 0xFFEEB95E);
                    }
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            // The buffer is flushed even if an entry throws, so its vertices are not left for the
            // next frame.
            BUFFERS.m_109912_(RenderType.m_110504_());
        }
    }

    /**
     * Each segment emits its two endpoints scaled by radius, both using the segment's unit
     * direction as the normal; with radius 10, start (1, 0, 0) becomes (10, 0, 0).
     */
    private static void draw(PoseStack pose, VertexConsumer lines, int radius, int color) {
        for (float[] segment : SEGMENTS) {
            float dx = segment[3] - segment[0];
            float dy = segment[4] - segment[1];
            float dz = segment[5] - segment[2];
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            for (int offset = 0; offset <= 3; offset += 3) {
                lines.m_252986_(pose.m_85850_().m_252922_(),
                                segment[offset] * radius, segment[offset + 1] * radius, segment[offset + 2] * radius)
                        .m_193479_(color).m_252939_(pose.m_85850_().m_252943_(),
                                dx / length, dy / length, dz / length).m_5752_();
            }
        }
    }

    /**
     * Builds six vertical great circles rotated 30 degrees apart about the vertical axis, then
     * five horizontal rings at latitudes -60, -30, 0, 30 and 60 degrees. Each circle has 96
     * segments, 1056 in all, and the list is returned unmodifiable.
     */
    private static List<float[]> sphere() {
        ArrayList<float[]> result = new ArrayList<>();
        for (int plane = 0; plane < 6; plane++) {
            double heading = Math.PI * plane / 6D;
            for (int i = 0; i < 96; i++) {
                double a = Math.PI * 2D * i / 96D, b = Math.PI * 2D * (i + 1) / 96D;
                result.add(new float[]{(float) (Math.cos(a) * Math.cos(heading)), (float) Math.sin(a),
                        (float) (Math.cos(a) * Math.sin(heading)), (float) (Math.cos(b) * Math.cos(heading)),
                        (float) Math.sin(b), (float) (Math.cos(b) * Math.sin(heading))});
            }
        }
        for (int latitude = -2; latitude <= 2; latitude++) {
            double y = Math.sin(Math.PI * latitude / 6D);
            double r = Math.sqrt(1D - y * y);
            for (int i = 0; i < 96; i++) {
                double a = Math.PI * 2D * i / 96D, b = Math.PI * 2D * (i + 1) / 96D;
                result.add(new float[]{(float) (r * Math.cos(a)), (float) y, (float) (r * Math.sin(a)),
                        (float) (r * Math.cos(b)), (float) y, (float) (r * Math.sin(b))});
            }
        }
        return List.copyOf(result);
    }
}
