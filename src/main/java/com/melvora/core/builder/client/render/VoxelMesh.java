package com.melvora.core.builder.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A cached quad mesh over a set of unit block faces, given as packed {@code x, y, z, side}
 * entries in block coordinates. Rebuilt only through {@link #upload}; callers compare
 * {@link #key()} to decide when the faces changed. Drawn with {@link BuilderRenderTypes#FACES}.
 */
public final class VoxelMesh {

    /** Key passed to the last {@link #upload}. */
    private Object key;

    /**
     * Null when nothing has been uploaded, or when the last upload had no faces.
     */
    private VertexBuffer buffer;
    /** Reused across {@link #upload} calls -- only ever allocated once, on first use. */
    private BufferBuilder builder;

    /** World position of the mesh's local origin (local = world - origin). */
    private int originX;
    private int originY;
    private int originZ;

    public Object key() {
        return this.key;
    }

    /** Rebuild the mesh from {@code faces} (four ints per face: block x, y, z and side), tinting
     *  every face {@code argb}. With {@code null} or too few entries nothing is drawn. */
    public void upload(Object key, int[] faces, int argb) {
        // The key is stored before the early returns, so an empty upload still counts as current
        // and is not retried.
        this.key = key;

        // The old buffer is closed first, so an empty or short input leaves nothing to draw rather
        // than stale faces.
        if (this.buffer != null) {
            this.buffer.close();
            this.buffer = null;
        }
        // At least one whole face (four ints) is needed.
        if (faces == null || faces.length < 4) {
            return;
        }

        // The initial capacity is 65536.
        if (this.builder == null) {
            this.builder = new BufferBuilder(65536);
        }

        // The first face's block becomes the local origin, keeping vertex floats small.
        this.originX = faces[0];
        // Local coordinates are relative to the first face. A face at (1000, 64, -200) with that
        // origin becomes (0, 0, 0), and its neighbour at x=1001 becomes (1, 0, 0).
        this.originY = faces[1];
        this.originZ = faces[2];

        this.builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        float r = ((argb >> 16) & 0xFF) / 255F;
        float g = ((argb >> 8) & 0xFF) / 255F;
        float b = (argb & 0xFF) / 255F;
        // The unsigned shift keeps alpha positive. With 0x4A94CFE2, alpha is 74/255 ≈ 0.29 and red
        // is 148/255 ≈ 0.58.
        float a = (argb >>> 24) / 255F;

        // Trailing ints that do not make a whole face are ignored; 7 ints draw a single face.
        for (int i = 0; i + 3 < faces.length; i += 4) {
            float lx = faces[i] - this.originX;
            float ly = faces[i + 1] - this.originY;
            float lz = faces[i + 2] - this.originZ;

            float x0 = lx;
            float y0 = ly;
            float z0 = lz;
            float x1 = lx + 1;
            float y1 = ly + 1;
            float z1 = lz + 1;

            // Sides are shaded differently so the faces stay readable.
            switch (faces[i + 3]) {
                // Side 0 lies on the bottom plane (y0), 1 on the top (y1), 2 and 3 on z0 and z1,
                // and 4 on x0. Every other value, including 5, goes to x1.
                case 0 -> quad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                        r, g, b, a * 0.7F);
                case 1 -> quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,
                        r, g, b, a);
                case 2 -> quad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0,
                        r, g, b, a * 0.85F);
                case 3 -> quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
                        r, g, b, a * 0.85F);
                case 4 -> quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
                        r, g, b, a * 0.8F);
                default -> quad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1,
                        r, g, b, a * 0.8F);
            }
        }

        BufferBuilder.RenderedBuffer rendered = this.builder.m_231175_();
        // An empty result is released here, so buffer stays null and render draws nothing.
        if (rendered.m_231199_()) {
            // Nothing was emitted; release it without uploading.
            rendered.m_231200_();
            return;
        }

        this.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.buffer.m_85921_();
        this.buffer.m_231221_(rendered);
        // Unbinds after the upload so later draws do not write into this buffer.
        VertexBuffer.m_85931_();
    }

    /**
     * Draw the cached mesh, camera-relative. Render-thread only.
     */
    public void render(PoseStack poseStack, Vec3 camera) {
        render(poseStack, camera, 0, 0, 0);
    }

    /**
     * Like {@link #render(PoseStack, Vec3)} but shifted by an extra block offset.
     */
    public void render(PoseStack poseStack, Vec3 camera, int offsetX, int offsetY, int offsetZ) {
        // Nothing has been uploaded, or the last upload had no faces.
        if (this.buffer == null) {
            return;
        }

        // Move the mesh's local origin into camera-relative space.
        Matrix4f m = new Matrix4f(poseStack.m_85850_().m_252922_())
                .translate(
                        (float) (this.originX + offsetX - camera.f_82479_),
                        (float) (this.originY + offsetY - camera.f_82480_),
                        (float) (this.originZ + offsetZ - camera.f_82481_));

        // Must be paired with the clear in the finally block, which also runs on the null-shader
        // return.
        BuilderRenderTypes.FACES.m_110185_();

        try {
            ShaderInstance shader = GameRenderer.m_172811_();
            if (shader == null) {
                // Shader not available yet; skip this frame.
                return;
            }
            this.buffer.m_85921_();
            this.buffer.m_253207_(m, RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.m_85931_();
        } finally {
            BuilderRenderTypes.FACES.m_110188_();
        }
    }

    /**
     * Each face takes four vertices in the order given, all with the same colour.
     */
    private void quad(float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float r, float g, float b, float a) {
        this.builder.m_5483_(x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        this.builder.m_5483_(x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        this.builder.m_5483_(x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        this.builder.m_5483_(x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }

    /** Forgets the key and releases the GPU buffer. */
    public void clear() {
        // Dropping the key makes the next key comparison fail, forcing a fresh upload.
        this.key = null;
        if (this.buffer != null) {
            this.buffer.close();
            this.buffer = null;
        }
    }
}
