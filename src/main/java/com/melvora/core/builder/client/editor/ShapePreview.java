package com.melvora.core.builder.client.editor;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Small pure-math helpers shared by preview/highlight rendering. All axis-aligned where possible. */
final class ShapePreview {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ShapePreview() {}

    /** The bounding box a tool will touch, for drawing its pre-commit footprint. */
    static AABB bounds(Map<String, String> o, BlockPos base) {
        // Defaults are radius 6, height 12 and thickness 1. Values are not clamped here, so zero
        // or negative inputs pass straight into the box arithmetic.
        int r = (int) ToolController.parse(o.get("radius"), 6), h = (int) ToolController.parse(o.get("height"), 12),
                t = (int) ToolController.parse(o.get("thickness"), 1);
        boolean center = "true".equals(o.get("center"));
        String shape = o.getOrDefault("shape", "sphere"), axis = o.getOrDefault("axis", "y");
        // Each case must match the footprint ShapeVoxels.of builds for the same options, or the
        // preview box and the placed voxels disagree.
        return switch (shape) {
            // The box starts at the base row and spans r + 1 rows, matching the dome's clip at the
            // base row.
            case "dome" ->
                    new AABB(base.m_123341_() - r, base.m_123342_(), base.m_123343_() - r, base.m_123341_() + r + 1,
                            base.m_123342_() + r + 1, base.m_123343_() + r + 1);
            case "ellipsoid" -> {
                // The vertical half-extent is h and the horizontal one is r, the same as
                // ShapeVoxels.ellipsoid(c, r, h, r).
                BlockPos c = center ? base : base.m_6630_(h);
                yield box(c, r, h, r);
            }
            case "cylinder", "cone" -> {
                BlockPos c = center ? ShapeVoxels.centredAlong(base, h, axis.charAt(0)) : base;
                yield switch (axis) {
                    case "x" ->
                            new AABB(c.m_123341_(), c.m_123342_() - r, c.m_123343_() - r, c.m_123341_() + h, c.m_123342_() + r + 1, c.m_123343_() + r + 1);
                    case "z" ->
                            new AABB(c.m_123341_() - r, c.m_123342_() - r, c.m_123343_(), c.m_123341_() + r + 1, c.m_123342_() + r + 1, c.m_123343_() + h);
                    default ->
                            new AABB(c.m_123341_() - r, c.m_123342_(), c.m_123343_() - r, c.m_123341_() + r + 1, c.m_123342_() + h, c.m_123343_() + r + 1);
                };
            }
            case "cube", "pyramid" -> {
                BlockPos c = center ? base.m_6625_(h / 2) : base;
                yield new AABB(c.m_123341_() - r, c.m_123342_(), c.m_123343_() - r, c.m_123341_() + r + 1, c.m_123342_() + h, c.m_123343_() + r + 1);
            }
            case "torus" -> {
                // Uses max(1, t) because ShapeVoxels clamps thickness to at least 1 before
                // offsetting the torus centre.
                BlockPos c = center ? base : base.m_6630_(Math.max(1, t));
                int extent = r + t;
                yield switch (axis) {
                    case "x" -> box(c, t, extent, extent);
                    case "z" -> box(c, extent, extent, t);
                    default -> box(c, extent, t, extent);
                }; // extent = radius + thickness, as in ShapeVoxels
            }
            default -> {
                // sphere
                BlockPos c = center ? base : base.m_6630_(r);
                yield box(c, r, r, r);
            }
        };
    }

    /**
     * Max corners get +1 because AABB max bounds are exclusive. For example, centre 10 with rx 2
     * spans 8 to 13, which is 5 blocks.
     */
    private static AABB box(BlockPos c, int rx, int ry, int rz) {
        return new AABB(c.m_123341_() - rx, c.m_123342_() - ry, c.m_123343_() - rz, c.m_123341_() + rx + 1, c.m_123342_() + ry + 1, c.m_123343_() + rz + 1);
    }

    /** Text bounds for its highlight/preview: columns across the direction right of {@code facing},
     *  rows up the screen (or toward north when {@code facing} is vertical), letters {@code thickness}
     *  deep pushed back from the viewer along the face normal. */
    static AABB textBounds(Map<String, String> o, BlockPos origin, Direction facing) {
        // NFD splits accented letters into a base letter plus marks, and the marks are then
        // stripped. Locale.ROOT keeps upper-casing independent of the user's locale.
        String text = Normalizer.normalize(o.getOrDefault("text", ""), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        int scale = Math.max(1, (int) ToolController.parse(o.get("height"), 1)), depth = Math.max(1, (int) ToolController.parse(o.get("thickness"), 1));
        // A space is 4 columns and any other character is 6, all multiplied by scale. For example,
        // "HI A" at scale 2 gives (6+6+4+6)*2 = 44. Empty text still yields width 1.
        int width = 0; for (char ch : text.toCharArray()) width += ch == ' ' ? 4 : 6; width = Math.max(1, width * scale);
        // Glyphs are 7 rows tall per unit of scale.
        int height = 7 * scale;
        boolean flat = facing.m_122434_() == Direction.Axis.Y;
        Direction right = flat ? Direction.EAST : facing.m_122428_();
        net.minecraft.world.phys.Vec3 a = net.minecraft.world.phys.Vec3.m_82528_(origin);
        net.minecraft.world.phys.Vec3 rv = net.minecraft.world.phys.Vec3.m_82528_(right.m_122436_());
        net.minecraft.world.phys.Vec3 uv = flat ? new net.minecraft.world.phys.Vec3(0, 0, -1)
                : new net.minecraft.world.phys.Vec3(0, 1, 0);
        // Depth (thickness) goes BACK from the viewer: along the face normal (away from it).
        net.minecraft.world.phys.Vec3 in = flat
                ? new net.minecraft.world.phys.Vec3(0, facing == Direction.UP ? -1 : 1, 0)
                : new net.minecraft.world.phys.Vec3(-facing.m_122429_(), 0, -facing.m_122431_());
        // Each extent has 1 subtracted because the origin block is itself the first column, row
        // and layer.
        net.minecraft.world.phys.Vec3 far = a.m_82549_(rv.m_82490_(width - 1)).m_82549_(uv.m_82490_(height - 1)).m_82549_(in.m_82490_(depth - 1));
        // The direction vectors can be negative, so the corners are sorted per coordinate. The +1
        // makes the far block inclusive.
        return new AABB(Math.min(a.f_82479_, far.f_82479_), Math.min(a.f_82480_, far.f_82480_), Math.min(a.f_82481_, far.f_82481_),
                Math.max(a.f_82479_, far.f_82479_) + 1, Math.max(a.f_82480_, far.f_82480_) + 1, Math.max(a.f_82481_, far.f_82481_) + 1);
    }

    /** Catmull-Rom through 4 points at parameter t; standard curve-through-points spline. */
    private static double cr(double p0, double p1, double p2, double p3, double t, double t2, double t3) {
        // At t = 0 this returns p1 and at t = 1 it returns p2, so the curve passes through every
        // control point.
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /** Dense points sampled ALONG the spline through the given control points (block centres), so the
     *  preview hugs the drawn curve instead of showing a straight line between far-apart clicks. Returns
     *  an empty list when there are fewer than two points. */
    static List<Vec3> spline(List<BlockPos> points) {
        List<Vec3> samples = new ArrayList<>();
        int n = points.size();
        if (n < 2) return samples;
        for (int i = 0; i < n - 1; i++) {
            // At the ends the first and last points are repeated as their own outer neighbours, so
            // the curve still reaches both endpoints.
            Vec3 p0 = blockCenter(points.get(Math.max(0, i - 1))), p1 = blockCenter(points.get(i));
            Vec3 p2 = blockCenter(points.get(i + 1)), p3 = blockCenter(points.get(Math.min(n - 1, i + 2)));
            // Roughly two samples per block of chord length, with at least 2. For example, a
            // distance of 5 gives 10 samples.
            int steps = Math.max(2, (int) Math.ceil(p1.m_82554_(p2) * 2.0));
            for (int s = 0; s < steps; s++) {
                // t never reaches 1 here, because p2 is emitted as t = 0 of the next segment. The
                // final point is appended after the loop.
                double t = (double) s / steps, t2 = t * t, t3 = t2 * t;
                samples.add(new Vec3(cr(p0.f_82479_, p1.f_82479_, p2.f_82479_, p3.f_82479_, t, t2, t3),
                        cr(p0.f_82480_, p1.f_82480_, p2.f_82480_, p3.f_82480_, t, t2, t3),
                        cr(p0.f_82481_, p1.f_82481_, p2.f_82481_, p3.f_82481_, t, t2, t3)));
            }
        }
        samples.add(blockCenter(points.get(n - 1)));
        return samples;
    }

    private static Vec3 blockCenter(BlockPos p) {
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
    }
}
