/*
 * Builds voxel-membership shapes from a tool's string options and turns them into exposed face
 * lists for the edit preview. of() reads radius, height and thickness (each at least 1), the
 * hollow and center flags and an axis letter, then hands them to one per-shape builder. Each
 * builder returns a Shape whose inclusive bounds enclose every voxel its test can accept. faces()
 * only evaluates the test inside those bounds, rasterising them into a padded grid and emitting
 * each solid face with a non-solid neighbour, or null once a face budget is exceeded.
 */
package com.melvora.core.builder.client.editor;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Voxel predicates for the shapes shown in the edit preview: palette counts, face outlines and
 * bounds are derived from these membership tests.
 */
final class ShapeVoxels {
    private ShapeVoxels() {}

    /** A voxel-membership test. */
    interface Test { boolean test(int x, int y, int z); }

    /**
     * Bounds are inclusive at both ends; volume() widens to long so large radii cannot overflow
     * int.
     */
    record Shape(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Test test) {
        /** Bounding-box volume in blocks. */
        long volume() { return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1); }
    }

    static Shape of(Map<String, String> o, BlockPos base) {
        int r = Math.max(1, (int) ToolController.parse(o.get("radius"), 6));
        int h = Math.max(1, (int) ToolController.parse(o.get("height"), 12));
        int t = Math.max(1, (int) ToolController.parse(o.get("thickness"), 1));
        boolean hollow = "true".equals(o.get("hollow"));
        boolean center = "true".equals(o.get("center"));
        // Only the lowercased first character counts, so "X" or "xaxis" both mean 'x'; any letter
        // other than x or z takes the vertical branches.
        char axis = o.getOrDefault("axis", "y").toLowerCase(Locale.ROOT).charAt(0);
        // A wall of 0 means solid; otherwise the hollow shell is thickness blocks deep.
        double floor = hollow ? t : 0;
        return switch (o.getOrDefault("shape", "sphere")) {
            // Without centring, the centre is raised by r so the lowest layer sits on the base:
            // r=6 at y=64 gives centre 70 and bottom 64.
            case "sphere" -> sphere(center ? base : base.m_6630_(r), r, floor);
            case "dome" -> {
                // Upper half of a sphere centred on the base block
                Shape s = sphere(base, r, floor);
                // The box and the test are both cut at the base y, keeping only the upper half.
                yield new Shape(s.minX(), base.m_123342_(), s.minZ(), s.maxX(), s.maxY(), s.maxZ(), (x, y, z) -> y >= base.m_123342_() && s.test().test(x, y, z));
            }
            // Height acts as the vertical semi-axis, and the centre is raised by it so the bottom
            // touches the base.
            case "ellipsoid" -> ellipsoid(center ? base : base.m_6630_(h), r, h, r, floor);
            case "cylinder" -> cylinder(center ? centredAlong(base, h, axis) : base, r, h, axis, floor);
            case "cone" -> cone(center ? centredAlong(base, h, axis) : base, r, h, axis, floor);
            // Integer halving lowers the start by h/2, so h=5 moves it down 2.
            case "pyramid" -> pyramid(center ? base.m_6625_(h / 2) : base, r, h, floor);
            case "cube" -> cuboid(center ? base.m_6625_(h / 2) : base, r, h, hollow ? t : 0);
            // The torus builder receives no wall value, so the hollow flag has no effect on it.
            case "torus" -> torus(center ? base : base.m_6630_(t), r, t, axis);
            // Unknown shape names fall back to a sphere.
            default -> sphere(center ? base : base.m_6630_(r), r, floor);
        };
    }

    /** Moves the base back by half the height along the axis, so the shape is centred on it. */
    static BlockPos centredAlong(BlockPos base, int h, char axis) {
        // h=12 gives s=6, so the shape, which grows h blocks from its start, spans base-6 to
        // base+5 on that axis.
        int s = h / 2;
        return axis == 'x' ? new BlockPos(base.m_123341_() - s, base.m_123342_(), base.m_123343_())
                : axis == 'z' ? new BlockPos(base.m_123341_(), base.m_123342_(), base.m_123343_() - s)
                : base.m_6625_(s);
    }

    private static Shape sphere(BlockPos c, double r, double wall) {
        // Adding 0.5 measures against voxel centres: for r=1, face neighbours (d=1) and edge
        // neighbours (d=2) are within 2.25, corners (d=3) are not.
        double out = (r + 0.5) * (r + 0.5);
        double innerR = r - wall + 0.5;
        // -1 disables the inner test, both for solid shapes and when the wall is thicker than
        // r+0.5.
        double in = wall <= 0 || innerR < 0 ? -1 : innerR * innerR;
        int ri = (int) Math.ceil(r);
        return new Shape(c.m_123341_() - ri, c.m_123342_() - ri, c.m_123343_() - ri,
                c.m_123341_() + ri, c.m_123342_() + ri, c.m_123343_() + ri,
                (x, y, z) -> {
                    double d = (x - c.m_123341_()) * (x - c.m_123341_()) + (y - c.m_123342_()) * (y - c.m_123342_())
                            + (z - c.m_123343_()) * (z - c.m_123343_());
                    // Outer limit inclusive, inner limit exclusive, so the shell keeps voxels
                    // strictly beyond the inner radius.
                    return d <= out && (in < 0 || d > in);
                });
    }

    private static Shape ellipsoid(BlockPos c, double rx, double ry, double rz, double wall) {
        double ax = rx + 0.5, ay = ry + 0.5, az = rz + 0.5;
        // The 0.01 floor keeps the divisions finite; with a wall thicker than a radius the inner
        // test then removes only the centre voxel.
        double ix = Math.max(0.01, rx - wall + 0.5), iy = Math.max(0.01, ry - wall + 0.5), iz = Math.max(0.01, rz - wall + 0.5);
        int cx = (int) Math.ceil(rx), cy = (int) Math.ceil(ry), cz = (int) Math.ceil(rz);
        return new Shape(c.m_123341_() - cx, c.m_123342_() - cy, c.m_123343_() - cz,
                c.m_123341_() + cx, c.m_123342_() + cy, c.m_123343_() + cz,
                (x, y, z) -> {
                    double dx = x - c.m_123341_(), dy = y - c.m_123342_(), dz = z - c.m_123343_();
                    // Normalised ellipsoid equation: outside when the sum of squared scaled
                    // offsets exceeds 1.
                    if (dx * dx / (ax * ax) + dy * dy / (ay * ay) + dz * dz / (az * az) > 1) return false;
                    if (wall <= 0) return true;
                    return dx * dx / (ix * ix) + dy * dy / (iy * iy) + dz * dz / (iz * iz) > 1;
                });
    }

    private static Shape cylinder(BlockPos c, double r, int h, char axis, double wall) {
        double innerR = r - wall + 0.5;
        double out = (r + 0.5) * (r + 0.5), in = wall <= 0 || innerR < 0 ? -1 : innerR * innerR;
        return axisShape(c, (int) Math.ceil(r), h, axis, (a, d, b) -> {
            // Along-axis offsets are limited to [0, h), giving flat ends.
            if (d < 0 || d >= h) return false;
            double s = (double) a * a + (double) b * b;
            return s <= out && (in < 0 || s > in);
        });
    }

    /** Cone: radius shrinks linearly from the full base toward the apex, along {@code axis}. */
    private static Shape cone(BlockPos c, double r, int h, char axis, double wall) {
        return axisShape(c, (int) Math.ceil(r), h, axis, (a, d, b) -> {
            if (d < 0 || d >= h) return false;
            // Radius shrinks per layer: r=6, h=12 gives 6.5 at d=0, 3.5 at d=6 and 1.0 at the last
            // layer d=11, so the tip never vanishes.
            double rc = r * (1.0 - (double) d / h) + 0.5;
            double s = Math.sqrt((double) a * a + (double) b * b);
            return s <= rc && (wall <= 0 || s > rc - wall);
        });
    }

    /** Square cross-section shrinking linearly toward the apex; base in the XZ plane. */
    private static Shape pyramid(BlockPos c, double r, int h, double wall) {
        int ri = (int) Math.ceil(r);
        return new Shape(c.m_123341_() - ri, c.m_123342_(), c.m_123343_() - ri,
                c.m_123341_() + ri, c.m_123342_() + h - 1, c.m_123343_() + ri,
                (x, y, z) -> {
                    int d = y - c.m_123342_();
                    if (d < 0 || d >= h) return false;
                    double rc = r * (1.0 - (double) d / h) + 0.5;
                    // Chebyshev distance makes each layer a square ring rather than a circle.
                    double s = Math.max(Math.abs(x - c.m_123341_()), Math.abs(z - c.m_123343_()));
                    return s <= rc && (wall <= 0 || s > rc - wall);
                });
    }

    private static Shape cuboid(BlockPos c, int side, int h, int wall) {
        int minX = c.m_123341_() - side, minY = c.m_123342_(), minZ = c.m_123343_() - side;
        int maxX = c.m_123341_() + side, maxY = c.m_123342_() + h - 1, maxZ = c.m_123343_() + side;
        return new Shape(minX, minY, minZ, maxX, maxY, maxZ,
                (x, y, z) -> wall <= 0 || x - minX < wall || maxX - x < wall || y - minY < wall
                        || maxY - y < wall || z - minZ < wall || maxZ - z < wall);
    }

    private static Shape torus(BlockPos c, double R, double tube, char axis) {
        // cr bounds the ring plane (radius plus tube); ce bounds the thin direction across it.
        int cr = (int) Math.ceil(R + tube), ce = (int) Math.ceil(tube);
        double tube2 = (tube + 0.5) * (tube + 0.5);
        Test t = (x, y, z) -> {
            double i = x - c.m_123341_(), j = y - c.m_123342_(), k = z - c.m_123343_();
            // u and v span the ring's plane and w runs along the axis: YZ plane for 'x', XY for
            // 'z', XZ otherwise.
            double u = axis == 'x' ? j : axis == 'z' ? i : i, v = axis == 'x' ? k : axis == 'z' ? j : k;
            double w = axis == 'x' ? i : axis == 'z' ? k : j;
            // q is the distance from the ring's centre circle; with R=6 and tube 1, offset (7,0,0)
            // gives q=1, and 1 ≤ 2.25 counts as inside.
            double q = Math.sqrt(u * u + v * v) - R;
            return q * q + w * w <= tube2;
        };
        return switch (axis) {
            case 'x' -> new Shape(c.m_123341_() - ce, c.m_123342_() - cr, c.m_123343_() - cr, c.m_123341_() + ce, c.m_123342_() + cr, c.m_123343_() + cr, t);
            case 'z' -> new Shape(c.m_123341_() - cr, c.m_123342_() - cr, c.m_123343_() - ce, c.m_123341_() + cr, c.m_123342_() + cr, c.m_123343_() + ce, t);
            default -> new Shape(c.m_123341_() - cr, c.m_123342_() - ce, c.m_123343_() - cr, c.m_123341_() + cr, c.m_123342_() + ce, c.m_123343_() + cr, t);
        };
    }

    private interface AxisTest { boolean test(int a, int along, int b); }

    /**
     * Along the chosen axis the bounds start at c and run h blocks; the two other axes span c±cr.
     */
    private static Shape axisShape(BlockPos c, int cr, int h, char axis, AxisTest local) {
        return switch (axis) {
            // The local test gets (y, x, z) offsets, so x is the along coordinate.
            case 'x' -> new Shape(c.m_123341_(), c.m_123342_() - cr, c.m_123343_() - cr, c.m_123341_() + h - 1, c.m_123342_() + cr, c.m_123343_() + cr,
                    (x, y, z) -> local.test(y - c.m_123342_(), x - c.m_123341_(), z - c.m_123343_()));
            case 'z' -> new Shape(c.m_123341_() - cr, c.m_123342_() - cr, c.m_123343_(), c.m_123341_() + cr, c.m_123342_() + cr, c.m_123343_() + h - 1,
                    (x, y, z) -> local.test(x - c.m_123341_(), z - c.m_123343_(), y - c.m_123342_()));
            default -> new Shape(c.m_123341_() - cr, c.m_123342_(), c.m_123343_() - cr, c.m_123341_() + cr, c.m_123342_() + h - 1, c.m_123343_() + cr,
                    (x, y, z) -> local.test(x - c.m_123341_(), y - c.m_123342_(), z - c.m_123343_()));
        };
    }

    /**
     * Collects one shape's visible surface (4 ints per face: x, y, z, direction:
     * 0=-Y 1=+Y 2=-Z 3=+Z 4=-X 5=+X): every solid voxel face whose neighbour is not solid. Built over
     * just the shape's tight bounding box, so its cost is the shape's own surface, never the scene.
     * @return the filled array, or null if the shape has MORE than {@code maxFaces} faces.
     */
    static int[] faces(Shape shape, int maxFaces) {
        // Grid sizes per axis, taken from the inclusive bounds.
        int sx = shape.maxX() - shape.minX() + 1, sy = shape.maxY() - shape.minY() + 1, sz = shape.maxZ() - shape.minZ() + 1;
        int px = sx + 2, py = sy + 2, pz = sz + 2; // +-1 air padding so edge voxels expose their faces
        // Cells are indexed y-major: ((y+1)*pz + (z+1))*px + x+1, offset by one for the padding.
        boolean[] solid = new boolean[px * py * pz];
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++)
                    if (shape.test().test(shape.minX() + x, shape.minY() + y, shape.minZ() + z))
                        solid[((y + 1) * pz + (z + 1)) * px + x + 1] = true;
        // Initial capacity is capped at 4096 faces so a large budget does not allocate up front;
        // it grows on demand.
        int[] out = new int[Math.min(maxFaces, 4096) * 4];
        int n = 0;
        // Neighbour offsets follow the direction codes 0..5 (-Y, +Y, -Z, +Z, -X, +X); thanks to
        // the padding they never index outside the grid.
        int[] dxdy = {-1 * pz * px, 1 * pz * px, -px, px, -1, 1}; // stride of the 6 neighbours
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    int i = ((y + 1) * pz + (z + 1)) * px + x + 1;
                    if (!solid[i]) continue;
                    for (int dir = 0; dir < 6; dir++) {
                        if (solid[i + dxdy[dir]]) continue; // face buried — neighbour solid
                        // Returns null on the first face past the budget, so maxFaces=0 yields
                        // null for any shape with a solid voxel.
                        if (n / 4 >= maxFaces) return null;
                        // Doubling is capped at the budget's size, which the check above never
                        // lets n exceed.
                        if (n + 4 > out.length) out = Arrays.copyOf(out, Math.min(maxFaces * 4, out.length * 2));
                        out[n++] = shape.minX() + x;
                        out[n++] = shape.minY() + y;
                        out[n++] = shape.minZ() + z;
                        out[n++] = dir;
                    }
                }
        // Trims to the faces written; a shape with no solid voxels gives an empty array.
        return Arrays.copyOf(out, n);
    }

}
