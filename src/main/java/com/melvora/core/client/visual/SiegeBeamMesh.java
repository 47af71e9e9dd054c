package com.melvora.core.client.visual;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Beacon-beam geometry: a solid core tube, a translucent sheath around it,
 * light-fins and a disc at the crown, and shock rings climbing the column.
 */
final class SiegeBeamMesh {
    static final float LENS_Y = 0.9125f;
    static final float LENS_R = 0.045f;
    static final float CROWN_Y = 0.985f;
    static final float TIP_R = 0.148f;    // radius where the fins start
    private static final float TAPER = 1.2f;   // height of the narrowing section at the bottom of each tube
    private static final float TOP = 320.0f;   // the beam's top
    private static final float TAU = (float)(Math.PI * 2.0);

    private SiegeBeamMesh() {}

    /** Emit the full beam: the solid core, the translucent sheath (both open,
     *  rising to a fixed top), four fins and a disc at the crown, and up to two
     *  shock rings per beat climbing the column. */
    static void render(PoseStack pose, MultiBufferSource buffers, double t, double pulse,
                       double beats, float[] rgb, long gameTime, float partialTick,
                       float crownDegrees) {
        PoseStack.Pose last = pose.m_85850_();
        // Wrapping to the day length keeps the float tick count small so scroll and spin keep
        // precision; motion jumps once per wrap.
        float ticks = Math.floorMod(gameTime, 24_000L) + partialTick;
        float tf = (float)t;      // strength fraction — escalation thickens + speeds the beam
        float pf = (float)pulse;
        float coreR = 0.045f + 0.06f * tf + 0.025f * pf;
        float sheathR = 0.100f + 0.16f * tf + 0.08f * pf;
        // Energetic motion: the content scrolls upward and the tube slowly twists —
        // scroll + spin speed scale with escalation.
        float scroll = -ticks * 0.025f * (1.0f + 1.5f * tf);
        float spin = ticks * 0.6f * (1.0f + tf);
        // rgb must hold at least three components.
        float r = rgb[0], g = rgb[1], b = rgb[2];

        // ── The core: long, SOLID, and energetic ──────────────────────────
        VertexConsumer core = buffers.m_6299_(RenderType.m_110460_(BeaconRenderer.f_112102_, false));
        // Narrow knee widening from a thin filament to the core radius, then the column to the top.
        float filament = 0.038250003f;
        // Core begins at the lens height while the sheath begins at the crown, so the core shows
        // alone in the gap between them.
        tube(last, core, 8, LENS_Y, LENS_Y + TAPER, filament, coreR, r, g, b, 1.0f, 1.0f, scroll, spin, false);
        tube(last, core, 8, LENS_Y + TAPER, TOP, coreR, coreR, r, g, b, 1.0f, 1.0f, scroll, spin, false);

        // ── A long, TRANSPARENT sheath around it ─────────────
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110460_(BeaconRenderer.f_112102_, true));
        // Radius breathes with the pulse via sheathR; the bottom section starts narrow and faint.
        float sheathA = 0.18f + 0.14f * pf;
        // Bottom sheath section fades from half alpha up to full while widening, so it does not
        // start as a hard ring.
        tube(last, glow, 12, CROWN_Y, CROWN_Y + TAPER, 0.072000004f, sheathR, r, g, b,
                sheathA * 0.5f, sheathA, scroll * 0.6f, -spin * 0.5f, true);
        tube(last, glow, 12, CROWN_Y + TAPER, TOP, sheathR, sheathR, r, g, b,
                sheathA, sheathA, scroll * 0.6f, -spin * 0.5f, true);

        // 4 tapered light-fins at the crown; length follows escalation and they
        // twinkle with the pulse.
        float lift = 0.140f + 0.060f * tf;
        float fa = 0.25f + 0.35f * pf;
        for (int i = 0; i < 4; i++) {
            // The 45 degree offset places the fins diagonally relative to the crown rotation.
            double ang = Math.toRadians(crownDegrees + 45.0f + 90 * i);
            float tx = TIP_R * (float)Math.cos(ang);
            float tz = -TIP_R * (float)Math.sin(ang);
            // Each fin runs from a point on the TIP_R circle inward and up to the axis at CROWN_Y
            // + lift.
            ribbon(last, glow, tx, CROWN_Y, tz, 0.0f, CROWN_Y + lift, 0.0f,
                    0.006f + 0.006f * pf, r, g, b, fa);
        }
        // The firing disc at the crown, brighter with the pulse.
        disc(last, glow, CROWN_Y + 0.004f, 0.060f, 0.200f + 0.050f * pf,
                r, g, b, 0.35f + 0.40f * pf, 0.0f);

        // ── Shock rings CLIMBING the column ─
        // Two at a time, staggered by the beat phase, growing and fading as they rise.
        int period = SiegeBeamRenderer.period(t);
        double beatPhase = beats - Math.floor(beats);
        // Climb speed scales with escalation.
        float ringSpeed = 6.0f + 10.0f * tf;
        for (int i = 0; i < 2; i++) {
            // Ring i is i whole beats old plus the current phase. Example: period 20, phase 0.5
            // gives ages 0.5 s and 1.5 s; the second passes linger and is skipped.
            float age = (float)((beatPhase + i) * period / 20.0);
            float linger = 1.4f;
            if (age > linger) continue;
            float ph = age / linger;
            // Height grows with age squared, so rings accelerate as they climb. Example: speed 6,
            // age 0.7 gives about 2.7 above the lens.
            float ay = LENS_Y + ringSpeed * age * age / linger * 0.9f + 0.05f;
            float inner = coreR * (1.1f + 0.6f * ph);
            float outer = sheathR * (1.3f + 1.2f * ph);
            // Colour is brightened and clamped to 1; alpha falls to 0 at the end of the ring's
            // life.
            disc(last, glow, ay, inner, outer,
                    Math.min(1.0f, r + 0.25f), Math.min(1.0f, g + 0.15f), Math.min(1.0f, b + 0.15f),
                    (1.0f - ph) * (0.55f + 0.30f * tf), 0.0f);
        }
    }

    /** One full-bright beam vertex with no overlay. */
    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer,
                               float x, float y, float z, float r, float g, float b, float a,
                               float u, float v) {
        // Vertex attributes go in this fixed order; the buffer's format expects position, colour,
        // UV, overlay, light, normal.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)   // full-bright lightmap
                // Up-facing normal.
                .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    /** Open tube of {@code sides} quads from y0 (radius r0, alpha a0) to y1
     *  (radius r1, alpha a1), rotated by spinDegrees. U maps 0..1 around the
     *  circumference, V follows height plus scroll. With twoSided the back faces
     *  are emitted too. */
    private static void tube(PoseStack.Pose pose, VertexConsumer consumer, int sides,
                             float y0, float y1, float r0, float r1, float r, float g, float b,
                             float a0, float a1, float scroll, float spinDegrees, boolean twoSided) {
        // V uses half the world height so texture repeats every 2 blocks, offset by scroll to
        // animate.
        float v0 = y0 * 0.5f + scroll;
        float v1 = y1 * 0.5f + scroll;
        float rot = (float)Math.toRadians(spinDegrees);
        for (int i = 0; i < sides; ++i) {
            // Each side is one quad; one side's end angle equals the next side's start, so the
            // ring closes with no seam.
            float start = rot + TAU * i / sides;
            float end = rot + TAU * (i + 1) / sides;
            float c0 = (float)Math.cos(start), s0 = (float)Math.sin(start);
            float c1 = (float)Math.cos(end), s1 = (float)Math.sin(end);
            float u0 = (float)i / sides;
            float u1 = (float)(i + 1) / sides;
            // Front winding order: top, bottom, bottom-next, top-next. The back face below lists
            // the same points reversed.
            vertex(pose, consumer, r1 * c0, y1, r1 * s0, r, g, b, a1, u0, v1);
            vertex(pose, consumer, r0 * c0, y0, r0 * s0, r, g, b, a0, u0, v0);
            vertex(pose, consumer, r0 * c1, y0, r0 * s1, r, g, b, a0, u1, v0);
            vertex(pose, consumer, r1 * c1, y1, r1 * s1, r, g, b, a1, u1, v1);
            if (twoSided) {
                // Back face (reverse winding).
                vertex(pose, consumer, r1 * c1, y1, r1 * s1, r, g, b, a1, u1, v1);
                vertex(pose, consumer, r0 * c1, y0, r0 * s1, r, g, b, a0, u1, v0);
                vertex(pose, consumer, r0 * c0, y0, r0 * s0, r, g, b, a0, u0, v0);
                vertex(pose, consumer, r1 * c0, y1, r1 * s0, r, g, b, a1, u0, v1);
            }
        }
    }

    /** Double-sided flat ring at height y between the inner and outer radius. */
    private static void disc(PoseStack.Pose pose, VertexConsumer consumer, float y,
                             float inner, float outer, float r, float g, float b,
                             float alpha, float alphaOuter) {
        // 16 segments for every disc regardless of radius.
        final int n = 16;
        for (int i = 0; i < n; ++i) {
            float a0 = TAU * i / n;
            float a1 = TAU * (i + 1) / n;
            float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
            float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
            vertex(pose, consumer, inner * c0, y, inner * s0, r, g, b, alpha, 0.5f, 0.5f);
            // The outer rim uses alphaOuter, which callers pass as 0, so rings fade to transparent
            // at their edge.
            vertex(pose, consumer, outer * c0, y, outer * s0, r, g, b, alphaOuter, 0.5f, 0.6f);
            vertex(pose, consumer, outer * c1, y, outer * s1, r, g, b, alphaOuter, 0.6f, 0.6f);
            vertex(pose, consumer, inner * c1, y, inner * s1, r, g, b, alpha, 0.6f, 0.5f);
            // Back faces (reverse winding) — the ring reads from below.
            vertex(pose, consumer, inner * c1, y, inner * s1, r, g, b, alpha, 0.6f, 0.5f);
            vertex(pose, consumer, outer * c1, y, outer * s1, r, g, b, alphaOuter, 0.6f, 0.6f);
            vertex(pose, consumer, outer * c0, y, outer * s0, r, g, b, alphaOuter, 0.5f, 0.6f);
            vertex(pose, consumer, inner * c0, y, inner * s0, r, g, b, alpha, 0.5f, 0.5f);
        }
    }

    /** One fin: two crossed strips (horizontal and vertical) from point a to
     *  point b, narrowing toward b, each double-sided. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer consumer,
                               float ax, float ay, float az, float bx, float by, float bz,
                               float width, float r, float g, float b, float a) {
        float dx = bx - ax, dz = bz - az;
        // The tiny offset avoids division by zero when both ends share x and z; then the
        // horizontal strip collapses and only the vertical one shows.
        float len = (float)Math.sqrt(dx * dx + dz * dz) + 1.0E-4f;
        float px = -dz / len * width, pz = dx / len * width;
        // Two offsets: perpendicular in the horizontal plane and straight up, giving the crossed
        // strips.
        float[][] face = {{px, 0.0f, pz}, {0.0f, width, 0.0f}};
        for (float[] o : face) {
            // front
            vertex(pose, consumer, ax - o[0], ay - o[1], az - o[2], r, g, b, a, 0.4f, 0.0f);
            vertex(pose, consumer, ax + o[0], ay + o[1], az + o[2], r, g, b, a, 0.6f, 0.0f);
            // Far end is 40% as wide and 80% as opaque, giving the taper.
            vertex(pose, consumer, bx + o[0] * 0.4f, by + o[1] * 0.4f, bz + o[2] * 0.4f, r, g, b, a * 0.8f, 0.6f, 1.0f);
            vertex(pose, consumer, bx - o[0] * 0.4f, by - o[1] * 0.4f, bz - o[2] * 0.4f, r, g, b, a * 0.8f, 0.4f, 1.0f);
            // back: reverse winding per face
            vertex(pose, consumer, bx - o[0] * 0.4f, by - o[1] * 0.4f, bz - o[2] * 0.4f, r, g, b, a * 0.8f, 0.4f, 1.0f);
            vertex(pose, consumer, bx + o[0] * 0.4f, by + o[1] * 0.4f, bz + o[2] * 0.4f, r, g, b, a * 0.8f, 0.6f, 1.0f);
            vertex(pose, consumer, ax + o[0], ay + o[1], az + o[2], r, g, b, a, 0.6f, 0.0f);
            vertex(pose, consumer, ax - o[0], ay - o[1], az - o[2], r, g, b, a, 0.4f, 0.0f);
        }
    }
}
