/*
 * Turns the mouse position into a world-space ray and tests that ray against the block grid,
 * single boxes and axis lines, using shared static state. capture stores copies of the projection
 * and view-rotation matrices and the camera position, and sets a flag. mouseRay and project read
 * that state until reset clears the flag. After reset, mouseRay falls back to the camera look
 * direction and project returns null. trace walks grid cells along a ray, intersect clips a ray
 * against one box, and closestOnAxis finds where a ray passes nearest a line.
 */
package com.melvora.core.builder.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class BuilderRaycast {

    /**
     * Both matrices are overwritten in place by capture; mouseRay and project multiply fresh
     * copies, so these two stay exactly as captured.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Camera position from the last capture. The view matrix holds rotation only, so project
     * subtracts this position first and mouseRay uses it as the ray origin.
     */
    private static Vec3 camera = Vec3.f_82478_;
    private static boolean captured;

    public record Ray(Vec3 origin, Vec3 direction) {
        public Vec3 at(double distance) {

            return origin.m_82549_(direction.m_82490_(distance));
        }
    }

    /**
     * When air is true the hit is a point in empty space rather than a struck block, so adjacent
     * returns pos itself; otherwise it returns the neighbouring cell across the entered face.
     */
    public record Hit(BlockPos pos, Direction face, Vec3 point, boolean air, double distance) {

        public BlockPos adjacent() {
            return air ? pos : pos.m_121945_(face);
        }
    }

    private BuilderRaycast() {
    }

    public static void capture(Matrix4f projection, Matrix4f viewRotation, Vec3 cameraPosition) {
        PROJECTION.set(projection);
        VIEW.set(viewRotation);
        camera = cameraPosition;
        captured = true;
    }

    public static Vec3 camera() {
        return camera;
    }

    public static void reset() {
        captured = false;
    }

    public static Direction facing() {
        return Direction.m_122364_(Minecraft.m_91087_().f_91063_.m_109153_().m_90590_());
    }

    /**
     * Mouse pixels map to normalized coordinates: on an 800x600 window, (0,0) gives (-1, 1) and
     * (400,300) gives (0,0), with y flipped because screen y grows downward.
     */
    public static Ray mouseRay(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // A zero-sized window would make the divisions below meaningless, so it takes the same
        // fallback as a missing capture.
        if (!captured || w <= 0 || h <= 0) {
            // No captured matrices: fall back to the camera's look direction
            Vec3 look = Vec3.m_82498_(mc.f_91063_.m_109153_().m_90589_(),
                    mc.f_91063_.m_109153_().m_90590_());
            return new Ray(mc.f_91063_.m_109153_().m_90583_(), look);
        }
        float ndcX = (float) (mouseX / w * 2.0 - 1.0);
        float ndcY = (float) (1.0 - mouseY / h * 2.0);
        // The inverse of projection times view takes clip space back to camera-relative world
        // space; it is rebuilt on each call from the current captured matrices.
        Matrix4f inverse = new Matrix4f(PROJECTION).mul(VIEW).invert();
        Vector4f near = new Vector4f(ndcX, ndcY, -1f, 1f).mul(inverse);
        Vector4f far = new Vector4f(ndcX, ndcY, 1f, 1f).mul(inverse);
        // Dividing by w undoes the perspective divide, so near and far become real points on the
        // near and far planes.
        near.div(near.w());
        far.div(far.w());

        Vec3 direction = new Vec3(far.x() - near.x(), far.y() - near.y(), far.z() - near.z()).m_82541_();
        // The unprojected points are relative to the camera, so the ray starts at the camera
        // rather than at the near point.
        return new Ray(camera, direction);
    }

    /**
     * Returns {x, y} in window pixels, or null if nothing is captured or the point lies behind the
     * camera.
     */
    public static float[] project(Vec3 world) {
        if (!captured) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        Vector4f v = new Vector4f((float) (world.f_82479_ - camera.f_82479_), (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_), 1f);
        new Matrix4f(PROJECTION).mul(VIEW).transform(v);
        // Point is behind the camera
        if (v.w() <= 0.0001f) {
            return null;
        }
        // w is known to be positive here, so the divisions give finite normalized coordinates; for
        // example, ndc (0,0) maps to the window centre.
        float ndcX = v.x() / v.w();
        float ndcY = v.y() / v.w();
        return new float[] { (ndcX + 1f) * 0.5f * mc.m_91268_().m_85445_(),
                (1f - ndcY) * 0.5f * mc.m_91268_().m_85446_() };
    }

    // Voxel traversal along the ray; returns an air hit at airDistance when nothing solid is found
    public static Hit trace(Level level, Ray ray, double maxDistance, boolean fluids, double airDistance) {
        // Grid walk: tMax holds the ray distance to the next cell boundary on each axis, and
        // tDelta holds the distance between boundaries. Each step crosses whichever boundary is
        // nearest. t counts distance only when the direction has unit length, as mouseRay's
        // unprojected direction does.
        Vec3 o = ray.origin();
        Vec3 d = ray.direction();
        int x = (int) Math.floor(o.f_82479_);
        int y = (int) Math.floor(o.f_82480_);
        int z = (int) Math.floor(o.f_82481_);
        // A zero component still gets a step of -1, but its tMax is MAX_VALUE, so that axis never
        // wins the comparison and never steps.
        int stepX = d.f_82479_ > 0 ? 1 : -1;
        int stepY = d.f_82480_ > 0 ? 1 : -1;
        int stepZ = d.f_82481_ > 0 ? 1 : -1;
        double tDeltaX = d.f_82479_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82479_);
        double tDeltaY = d.f_82480_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82480_);
        double tDeltaZ = d.f_82481_ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82481_);
        // Example: origin x = 2.3 with d.x = 0.5 gives tDelta 2 and tMax (3 - 2.3) * 2 = 1.4. With
        // d.x = -0.5 it gives (2.3 - 2) * 2 = 0.6.
        double tMaxX = d.f_82479_ == 0 ? Double.MAX_VALUE : (stepX > 0 ? (x + 1 - o.f_82479_) : (o.f_82479_ - x)) * tDeltaX;
        double tMaxY = d.f_82480_ == 0 ? Double.MAX_VALUE : (stepY > 0 ? (y + 1 - o.f_82480_) : (o.f_82480_ - y)) * tDeltaY;
        double tMaxZ = d.f_82481_ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? (z + 1 - o.f_82481_) : (o.f_82481_ - z)) * tDeltaZ;
        // The starting cell is never reported because of the i > 0 test, so any returned hit
        // carries the face set by a real step; UP is only an initial value.
        Direction face = Direction.UP;
        double t = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only cells in this height range are read. Cells outside it are still stepped through, so
        // a ray can leave and re-enter the range.
        int minY = level.m_141937_() - 1;
        int maxY = level.m_151558_();
        // The 4096-step cap bounds the loop even for a huge maxDistance. t is the entry distance
        // of the current cell, so a cell entered just under maxDistance is still tested.
        for (int i = 0; i < 4096 && t <= maxDistance; i++) {
            if (y >= minY && y <= maxY) {
                pos.m_122178_(x, y, z);
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_() && i > 0) {
                    boolean fluidOnly = !state.m_60819_().m_76178_() && state.m_60812_(level, pos).m_83281_();
                    // Cells flagged fluidOnly are stepped over unless fluids is true.
                    if (fluids || !fluidOnly) {
                        return new Hit(pos.m_7949_(), face, ray.at(t), false, t);
                    }
                }
            }
            // Strict comparisons send ties to the Y or Z branch. The other tied axis then steps on
            // the next iteration at the same t.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                t = tMaxX;
                tMaxX += tDeltaX;
                // face is the side of the new cell the ray came through: moving toward +x enters
                // through its WEST side.
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                t = tMaxY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                z += stepZ;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        // When no block is hit within the limits, the result is an air hit: the point at
        // airDistance, the cell containing it, and face UP.
        Vec3 point = ray.at(airDistance);
        return new Hit(BlockPos.m_274446_(point), Direction.UP, point, true, airDistance);
    }

    // Slab test; returns the entry distance or -1 on a miss, and writes the entered face index to faceOut
    public static double intersect(Ray ray, AABB box, int[] faceOut) {
        // Slab method: each axis narrows [tMin, tMax], and the axis that last raises tMin sets the
        // entry face. Face indices are 4/5 for x, 0/1 for y and 2/3 for z, with the lower index on
        // the minimum side. This is the same numbering as dirs in ClientSelection.
        Vec3 o = ray.origin();
        Vec3 d = ray.direction();
        double tMin = -Double.MAX_VALUE;
        double tMax = Double.MAX_VALUE;
        int face = -1;
        double[] origin = { o.f_82479_, o.f_82480_, o.f_82481_ };
        double[] dir = { d.f_82479_, d.f_82480_, d.f_82481_ };
        double[] min = { box.f_82288_, box.f_82289_, box.f_82290_ };
        double[] max = { box.f_82291_, box.f_82292_, box.f_82293_ };
        int[][] faces = { { 4, 5 }, { 0, 1 }, { 2, 3 } };
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to an axis misses unless its origin already lies within that axis's
            // slab.
            if (Math.abs(dir[axis]) < 1.0e-12) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1;
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis];
            double t2 = (max[axis] - origin[axis]) / dir[axis];
            int f1 = faces[axis][0];
            int f2 = faces[axis][1];
            // A negative direction reaches the max plane first, so both the times and the faces
            // are swapped.
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
                int fs = f1;
                f1 = f2;
                f2 = fs;
            }
            if (t1 > tMin) {
                tMin = t1;
                face = f1;
            }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) {
                return -1;
            }
        }
        // A negative tMax means the whole box lies behind the origin.
        if (tMax < 0) {
            return -1;
        }
        if (faceOut != null && faceOut.length > 0) {
            faceOut[0] = face;
        }
        // An origin inside the box clamps the result to 0. Example: origin (0, 1.5, 1.5) with
        // direction (1,0,0) against the box [1,2]^3 returns 1 and face 4. If every axis is
        // parallel, face stays -1.
        return Math.max(0, tMin);
    }

    // Parameter along the axis line of the point closest to the ray
    public static double closestOnAxis(Ray ray, Vec3 origin, Vec3 axis) {
        // Closest points between two lines. The result s is unclamped, so it can fall at a
        // negative ray distance. Example: for an axis along x through the origin and a ray from
        // (5,1,0) pointing straight down, the result is 5.
        Vec3 w0 = origin.m_82546_(ray.origin());
        double a = axis.m_82526_(axis);
        double b = axis.m_82526_(ray.direction());
        double c = ray.direction().m_82526_(ray.direction());
        double d = axis.m_82526_(w0);
        double e = ray.direction().m_82526_(w0);
        double denominator = a * c - b * b;
        // For parallel lines every point is equally close, so 0 is returned, meaning the axis
        // origin itself.
        if (Math.abs(denominator) < 1.0e-9) {
            return 0;
        }
        return (b * e - c * d) / denominator;
    }
}
