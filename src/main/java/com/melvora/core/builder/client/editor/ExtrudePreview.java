/*
 * Computes the connected region of blocks in the plane of the hit face whose front side is open,
 * and caches it for the Extrude hover preview. update decides from the hit position, face, options
 * and a 250 ms age whether to rerun the breadth-first fill in compute. Results are left in the
 * package-visible blocks list, truncated flag and inclusive bounds, which callers read after
 * update returns. reset forces the next update to recompute.
 */
package com.melvora.core.builder.client.editor;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cached flood fill of the exposed face region shown by the Extrude hover preview.
 */
final class ExtrudePreview {
    /**
     * Maximum number of blocks collected; when it is reached, compute stops and sets truncated.
     */
    static final int PREVIEW_LIMIT = 6_000;

    private static final long REFRESH_MILLIS = 250L;

    private BlockPos start;
    private Direction face;
    /**
     * Encodes anyBlock and diagonal as, for example, "true:false", so a change of option
     * invalidates the cache.
     */
    private String options;
    private long computedAt;
    LongArrayList blocks = new LongArrayList();
    boolean truncated;
    /**
     * Inclusive bounds over every position in blocks. They only mean something when blocks is
     * non-empty, since an early return in compute leaves them as they were.
     */
    int minX, minY, minZ, maxX, maxY, maxZ;

    /** Returns true when the preview was recomputed. */
    boolean update(Level level, BlockPos hit, Direction hitFace, boolean anyBlock, boolean diagonal) {
        String requestedOptions = anyBlock + ":" + diagonal;
        long now = Util.m_137550_();
        if (hit.equals(start) && hitFace == face && requestedOptions.equals(options)
                && now - computedAt < REFRESH_MILLIS) return false;
        computedAt = now;
        start = hit.m_7949_();
        face = hitFace;
        options = requestedOptions;
        compute(level, anyBlock, diagonal);
        return true;
    }

    /**
     * Clearing start makes the next update's equality check fail, which forces a recompute.
     */
    void reset() {
        start = null;
        blocks = new LongArrayList();
    }

    private void compute(Level level, boolean anyBlock, boolean diagonal) {
        blocks = new LongArrayList();
        truncated = false;
        BlockState target = level.m_8055_(start);
        // Nothing is collected when the start block fails the first state check or the block in
        // front of the hit face is not open.
        if (target.m_60795_() || !open(level.m_8055_(start.m_121945_(face)))) return;

        int[][] neighbors = planeSteps(face.m_122434_(), diagonal);
        // Positions are marked visited before their checks, so each one is examined once even when
        // it is rejected.
        LongOpenHashSet visited = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        visited.add(start.m_121878_());
        queue.enqueue(start.m_121878_());
        minX = maxX = start.m_123341_();
        minY = maxY = start.m_123342_();
        minZ = maxZ = start.m_123343_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            // The limit is checked before dequeuing, so truncated is set only while positions
            // remain queued after 6,000 have been added.
            if (blocks.size() >= PREVIEW_LIMIT) { truncated = true; break; }
            long current = queue.dequeueLong();
            int x = BlockPos.m_121983_(current);
            int y = BlockPos.m_122008_(current);
            int z = BlockPos.m_122015_(current);
            blocks.add(current);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            for (int[] step : neighbors) {
                int nx = x + step[0], ny = y + step[1], nz = z + step[2];
                long key = BlockPos.m_121882_(nx, ny, nz);
                if (!visited.add(key)) continue;
                BlockState state = level.m_8055_(mutable.m_122178_(nx, ny, nz));
                if (state.m_60795_()) continue;
                // With anyBlock, any solid block can join; otherwise the neighbour's m_60734_()
                // must equal the start block's.
                if (anyBlock ? !solid(state) : state.m_60734_() != target.m_60734_()) continue;
                // Only spread to blocks whose face in the extrude direction is exposed.
                int frontX = nx + face.m_122429_();
                int frontY = ny + face.m_122430_();
                int frontZ = nz + face.m_122431_();
                if (open(level.m_8055_(mutable.m_122178_(frontX, frontY, frontZ)))) {
                    queue.enqueue(key);
                }
            }
        }
    }

    Direction face() {
        return face;
    }

    private static boolean open(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    private static boolean solid(BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_() && !state.m_247087_();
    }

    /**
     * Returns steps in the plane perpendicular to the face axis. diagonal adds the four sums of
     * the first two steps with the last two; for Y these are (1,0,1), (1,0,-1), (-1,0,1) and
     * (-1,0,-1).
     */
    private static int[][] planeSteps(Direction.Axis axis, boolean diagonal) {
        int[][] four = switch (axis) {
            case X -> new int[][]{{0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            case Y -> new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
            case Z -> new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        };
        if (!diagonal) return four;
        int[][] eight = new int[8][];
        System.arraycopy(four, 0, eight, 0, 4);
        int index = 4;
        for (int i = 0; i < 2; i++) {
            for (int j = 2; j < 4; j++) {
                eight[index++] = new int[]{four[i][0] + four[j][0], four[i][1] + four[j][1], four[i][2] + four[j][2]};
            }
        }
        return eight;
    }
}
