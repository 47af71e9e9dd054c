package com.melvora.core.builder.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The two ghosts the builder draws: the blocks currently on the clipboard, and the blocks
 * inside the selection box. Each is a {@link GhostMesh}; the static methods here act on
 * the clipboard ghost.
 */
public final class PreviewMesher {
    /** The real blocks on the clipboard, as a translucent ghost. */
    public static final GhostMesh CLIPBOARD = new GhostMesh();
    /** The real blocks inside the selection box, as a ghost. */
    public static final GhostMesh SELECTION = new GhostMesh();

    private PreviewMesher() {}

    /** Share of the clipboard model already on the GPU. */
    public static float progress() {
        return CLIPBOARD.progress();
    }

    /** Whether the clipboard preview was cut off at its budget. */
    public static boolean truncated() {
        return CLIPBOARD.truncated();
    }

    /** True once the clipboard ghost has anything to draw. */
    public static boolean ready() {
        return CLIPBOARD.ready();
    }

    /** Drops the clipboard ghost. */
    public static void clear() {
        CLIPBOARD.clear();
    }

    /** Starts meshing {@code model} onto the GPU as the clipboard ghost. */
    public static void build(PreviewModel model) {
        CLIPBOARD.build(model);
    }

    /** Draws the clipboard ghost (the selection ghost is drawn via {@link #SELECTION}). */
    public static void render(PoseStack view, Matrix4f projection, Vec3 camera, BlockPos here,
            ClientTransform transform, BlockPos clipboardOrigin, float opacity, float hue) {
        // The selection ghost is drawn separately through SELECTION, with its own transform.
        CLIPBOARD.render(view, projection, camera, here, transform, clipboardOrigin, opacity, hue);
    }
}
