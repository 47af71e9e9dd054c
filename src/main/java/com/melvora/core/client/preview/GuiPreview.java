/*
 * Draws GUI content clipped to a rectangle and afterwards puts render and entity state back as it
 * was. draw builds a PreviewGraphics that starts from the parent's current matrix values. That
 * copy forwards every m_280588_ and m_280618_ call to the parent and counts them, so cleanup can
 * undo whatever the render callback left open. withPlayer snapshots an entity's rotation values
 * and the dispatcher orientation around a render and restores them. Both rely on cleanup, which
 * attempts every restore step even after a failure and then rethrows the first one.
 */
package com.melvora.core.client.preview;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

public final class GuiPreview {
    private GuiPreview() {
    }

    public record Bounds(int left, int top, int right, int bottom) {
        /**
         * Translates before scaling, then floors the start edges and ceils the end edges, so
         * partly covered pixels stay inside. For example, x=0.3, width=1, scale=2, translateX=0
         * gives left=floor(0.6)=0 and right=ceil(2.6)=3.
         */
        public static Bounds scaled(
                float x, float y, float width, float height,
                float scale, float translateX, float translateY
        ) {
            return new Bounds(
                    (int) Math.floor((x + translateX) * scale),
                    (int) Math.floor((y + translateY) * scale),
                    (int) Math.ceil((x + width + translateX) * scale),
                    (int) Math.ceil((y + height + translateY) * scale)
            );
        }
    }

    /** Renders into a separate graphics copy clipped to the bounds, then restores scissors and depth state. */
    public static void draw(GuiGraphics parent, Bounds bounds, Consumer<GuiGraphics> render) {
        // A zero or inverted width or height returns before any state is read or changed, so there
        // is nothing to restore.
        if (bounds.right() <= bounds.left() || bounds.bottom() <= bounds.top()) {
            return;
        }
        PreviewGraphics scratch = new PreviewGraphics(parent);
        // Copying the parent's current values means drawing through scratch lands where drawing
        // through the parent would.
        scratch.m_280168_().m_85850_().m_252922_().set(parent.m_280168_().m_85850_().m_252922_());
        scratch.m_280168_().m_85850_().m_252943_().set(parent.m_280168_().m_85850_().m_252943_());
        boolean depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWriteWasEnabled = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Set only after the parent's m_280588_ returns; if that call throws, cleanup neither
        // clears depth nor pops the parent.
        boolean[] clipActive = {false};
        // Closing runs these steps in order even when render throws. If both render and a step
        // throw, the step's exception is added as suppressed to render's.
        try (AutoCloseablePass ignored = new AutoCloseablePass(() -> cleanup(
                scratch::m_280262_,
                scratch::releaseScissors,
                () -> {
                    if (clipActive[0]) {
                        clearDepth();
                    }
                },
                () -> {
                    if (clipActive[0]) {
                        parent.m_280618_();
                    }
                },
                () -> {
                    RenderSystem.depthMask(depthWriteWasEnabled);
                    if (depthWasEnabled) {
                        RenderSystem.enableDepthTest();
                    } else {
                        RenderSystem.disableDepthTest();
                    }
                }
        ))) {
            parent.m_280262_();
            parent.m_280588_(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
            clipActive[0] = true;
            // Depth is cleared before the callback draws and again in cleanup, so the callback
            // starts from a cleared depth buffer and leaves none of its values behind.
            clearDepth();
            render.accept(scratch);
        }
    }

    private static void clearDepth() {
        // glClear leaves depth untouched while the depth mask is off, so writes are enabled first;
        // draw's last cleanup step restores the saved mask.
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    private static final class PreviewGraphics extends GuiGraphics {
        private final GuiGraphics parent;
        /**
         * Counts m_280588_ calls made through this copy and not yet matched by m_280618_.
         */
        private int clips;

        PreviewGraphics(GuiGraphics parent) {
            super(Minecraft.m_91087_(), parent.m_280091_());
            this.parent = parent;
        }

        @Override
        public void m_280588_(int left, int top, int right, int bottom) {
            parent.m_280588_(left, top, right, bottom);
            clips++;
        }

        @Override
        public void m_280618_() {
            // The callback can pop only clips it pushed through this copy, never the one draw put
            // on the parent.
            if (clips == 0) {
                throw new IllegalStateException("preview_scissor_underflow");
            }
            clips--;
            parent.m_280618_();
        }

        void releaseScissors() {
            // One m_280618_ per outstanding clip, run through cleanup so every pop is attempted.
            // With clips=2 the parent gets two pops and clips ends at 0.
            Runnable[] restore = new Runnable[clips];
            Arrays.fill(restore, (Runnable) this::m_280618_);
            cleanup(restore);
        }
    }

    public static void withPlayer(LivingEntity entity, Runnable render) {
        float bodyRot = entity.f_20883_;
        float oBodyRot = entity.f_20884_;
        float headRot = entity.f_20885_;
        float oHeadRot = entity.f_20886_;
        float yRot = entity.m_146908_();
        float yRotO = entity.f_19859_;
        float xRot = entity.m_146909_();
        float xRotO = entity.f_19860_;
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        Quaternionf cameraOrientation = new Quaternionf(dispatcher.m_253208_());
        try {
            render.run();
        } finally {
            // Runs in the finally block, so an exception thrown from here replaces any exception
            // from render.
            cleanup(
                    () -> {
                        entity.f_20883_ = bodyRot;
                        entity.f_20884_ = oBodyRot;
                        entity.f_20885_ = headRot;
                        entity.f_20886_ = oHeadRot;
                        entity.m_146922_(yRot);
                        entity.f_19859_ = yRotO;
                        entity.m_146926_(xRot);
                        entity.f_19860_ = xRotO;
                    },
                    () -> dispatcher.m_252923_(cameraOrientation),
                    () -> dispatcher.m_114468_(true),
                    Lighting::m_84931_
            );
        }
    }

    /** Runs every step even if earlier ones throw, then rethrows the first failure. */
    static void cleanup(Runnable... actions) {
        Throwable deferred = null;
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                // The identity check skips a repeat of the same throwable, since addSuppressed
                // rejects self-suppression.
                if (deferred == null) {
                    deferred = failure;
                } else if (deferred != failure) {
                    deferred.addSuppressed(failure);
                }
            }
        }
        if (deferred instanceof RuntimeException runtime) throw runtime;
        if (deferred instanceof Error error) throw error;
    }

    /**
     * close declares no checked exception, so draw's try-with-resources needs no catch.
     */
    private record AutoCloseablePass(Runnable restore) implements AutoCloseable {
        @Override
        public void close() {
            restore.run();
        }
    }
}
