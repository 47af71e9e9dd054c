/*
 * Holds a decoded selection: a list of add and subtract boxes plus an optional compressed bit mask
 * with its own origin and size. decode inflates the mask into 64-bit words, builds the instance,
 * then precomputes the exposed faces of the mask. contains answers membership by starting from the
 * mask and letting the boxes override it in order.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderMessages;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class ClientSelection {

    /**
     * Has no mask bits, so hasMask is false and maskFaces stays null.
     */
    public static final ClientSelection EMPTY = new ClientSelection(BuilderMessages.SelectionSync.empty(0), null);

    public final BuilderMessages.SelectionSync sync;
    /**
     * One bit per mask cell, indexed (ly * msz + lz) * msx + lx, so y varies slowest and x
     * fastest. The origin and size fields are zero when the sync has no mask.
     */
    private final long[] maskBits;
    private final int mx;
    private final int my;
    private final int mz;
    private final int msx;
    private final int msy;
    private final int msz;

    /**
     * Written once, by buildMaskFaces, during decode; volatile makes a thread that reads it see
     * the fully built array.
     */
    private volatile int[] maskFaces;

    private ClientSelection(BuilderMessages.SelectionSync sync, long[] maskBits) {
        this.sync = sync;
        this.maskBits = maskBits;
        BuilderMessages.MaskData m = sync.mask();
        if (m != null) {
            this.mx = m.origin().m_123341_();
            this.my = m.origin().m_123342_();
            this.mz = m.origin().m_123343_();
            this.msx = m.sizeX();
            this.msy = m.sizeY();
            this.msz = m.sizeZ();
        } else {
            this.mx = this.my = this.mz = 0;
            this.msx = this.msy = this.msz = 0;
        }
    }

    public static ClientSelection decode(BuilderMessages.SelectionSync sync) {
        long[] bits = null;
        if (sync.mask() != null) {
            BuilderMessages.MaskData m = sync.mask();
            // The volume is computed in long to avoid int overflow. A mask of 2048^3 =
            // 8,589,934,592 cells exceeds the limit and is dropped, leaving bits null.
            long volume = (long) m.sizeX() * m.sizeY() * m.sizeZ();
            if (volume > 0 && volume <= 2147483648L) {
                // The cap is the byte count of the needed words: a 10x10x10 mask is 1000 bits,
                // which is 16 words or 128 bytes.
                byte[] raw = inflate(m.compressed(), (int) Math.min(Integer.MAX_VALUE - 64L, ((volume + 63) >>> 6) * 8L));
                bits = new long[(int) ((volume + 63) >>> 6)];
                // Little-endian 64-bit words, one bit per block
                for (int i = 0; i < bits.length && i * 8 + 7 < raw.length; i++) {
                    long v = 0L;
                    for (int b = 0; b < 8; b++) {
                        v |= (raw[i * 8 + b] & 0xFFL) << (b * 8);
                    }
                    bits[i] = v;
                }

            }
        }
        ClientSelection s = new ClientSelection(sync, bits);
        if (bits != null) {
            s.buildMaskFaces();
        }
        return s;
    }

    /**
     * Stops at stream end, once cap bytes are collected, or when input runs out; any exception
     * yields an empty array. One buffer may overshoot cap, but decode reads only the words it
     * needs.
     */
    private static byte[] inflate(byte[] z, int cap) {
        Inflater in = new Inflater();
        try {
            in.setInput(z);
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    Math.min(cap, Math.max(1024, z.length * 8)));
            byte[] buf = new byte[65536];
            while (!in.finished() && out.size() < cap) {
                int n = in.inflate(buf);
                if (n == 0 && in.needsInput()) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception ex) {
            return new byte[0];
        } finally {
            in.end();
        }
    }

    public boolean isEmpty() {
        return sync.isEmpty();
    }

    public List<BuilderMessages.Box> boxes() {
        return sync.boxes();
    }

    public boolean hasMask() {
        return maskBits != null;
    }

    /**
     * Example: mask origin (10,64,10) and size 4x2x3. World (11,65,12) is local (1,1,2), giving i
     * = (1*3+2)*4+1 = 21, which is bit 21 of word 0.
     */
    public boolean maskContains(int x, int y, int z) {
        if (maskBits == null) {
            return false;
        }
        int lx = x - mx;
        int ly = y - my;
        int lz = z - mz;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= msx || ly >= msy || lz >= msz) {
            return false;
        }
        int i = (ly * msz + lz) * msx + lx;
        return ((maskBits[i >>> 6] >>> (i & 63)) & 1L) != 0;
    }

    // The last box containing the position decides, starting from the mask
    public boolean contains(int x, int y, int z) {
        // Boxes are applied in list order. With an add box over x 0..9 followed by a subtract box
        // over x 5..9, x = 7 is outside; a later add box would include it again.
        boolean in = maskContains(x, y, z);
        for (BuilderMessages.Box box : sync.boxes()) {
            BlockPos min = box.min();
            BlockPos max = box.max();
            if (x >= min.m_123341_() && x <= max.m_123341_() && y >= min.m_123342_() && y <= max.m_123342_()
                    && z >= min.m_123343_() && z <= max.m_123343_()) {
                in = !box.subtract();
            }
        }
        return in;
    }

    /**
     * The stored max is inclusive, so 1 is added on each axis to cover the whole last block.
     */
    public AABB boundsBox() {
        if (sync.isEmpty()) {
            return null;
        }
        return new AABB(sync.min().m_123341_(), sync.min().m_123342_(), sync.min().m_123343_(),
                sync.max().m_123341_() + 1, sync.max().m_123342_() + 1, sync.max().m_123343_() + 1);
    }

    public int[] maskFaces() {
        return maskFaces;
    }

    // Packs exposed mask faces as (x, y, z, direction) quadruples
    private void buildMaskFaces() {
        // A face index d follows the dirs order. A cell face is listed when the neighbour in that
        // direction is not in the mask, and neighbours beyond the mask bounds count as empty.
        // Output stops at 250,000 faces, so large masks are truncated, and the coordinates are
        // world positions.
        List<int[]> faces = new ArrayList<>();
        int[][] dirs = { { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 }, { 1, 0, 0 } };
        outer: for (int y = 0; y < msy; y++) {
            for (int z = 0; z < msz; z++) {
                for (int x = 0; x < msx; x++) {
                    int wx = mx + x;
                    int wy = my + y;
                    int wz = mz + z;
                    if (!maskContains(wx, wy, wz)) {
                        continue;
                    }
                    for (int d = 0; d < 6; d++) {
                        if (!maskContains(wx + dirs[d][0], wy + dirs[d][1], wz + dirs[d][2])) {
                            faces.add(new int[] { wx, wy, wz, d });
                            if (faces.size() >= 250_000) {
                                break outer;
                            }
                        }
                    }
                }
            }
        }
        int[] packed = new int[faces.size() * 4];
        for (int i = 0; i < faces.size(); i++) {
            System.arraycopy(faces.get(i), 0, packed, i * 4, 4);
        }
        maskFaces = packed;
    }
}
