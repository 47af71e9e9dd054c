/*
 * Immutable orientation for a block region: quarter turns around Y, an optional horizontal mirror
 * and a vertical flip. rotated, mirrored and flipped return new instances, and the compact
 * constructor normalizes each one. apply maps a local offset, while bounds, anchorFor and base
 * build on apply to place a region in the world. matrix is the render counterpart for one block
 * cell, and mirrorsGeometry reports whether face winding reverses.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderProtocol;

import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

public record ClientTransform(int rotation, BuilderProtocol.Mirror mirror, boolean flipY) {

    public static final ClientTransform IDENTITY = new ClientTransform(0, BuilderProtocol.Mirror.NONE, false);

    public ClientTransform {
        // Masking keeps rotation in 0..3: -1 becomes 3 and 5 becomes 1.
        rotation = rotation & 3;
        if (mirror == null) {
            mirror = BuilderProtocol.Mirror.NONE;
        }
    }

    public boolean identity() {
        return rotation == 0 && mirror == BuilderProtocol.Mirror.NONE && !flipY;
    }

    public ClientTransform rotated(int quarterTurns) {
        return new ClientTransform(rotation + quarterTurns, mirror, flipY);
    }

    public ClientTransform mirrored(BuilderProtocol.Mirror axis) {
        // Choosing the current axis again clears the mirror; a different axis replaces it rather
        // than combining the two.
        BuilderProtocol.Mirror m = mirror == axis ? BuilderProtocol.Mirror.NONE : axis;
        return new ClientTransform(rotation, m, flipY);
    }

    public ClientTransform flipped() {
        return new ClientTransform(rotation, mirror, !flipY);
    }

    // Mirror first, then rotate around Y, then optionally flip Y
    public BlockPos apply(int x, int y, int z) {
        // LEFT_RIGHT negates z and FRONT_BACK negates x. Rotation 1 then sends (x, z) to (-z, x),
        // so (2,0,1) becomes (-1,0,2).
        if (mirror == BuilderProtocol.Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == BuilderProtocol.Mirror.FRONT_BACK) {
            x = -x;
        }
        int rx = x;
        int rz = z;
        switch (rotation) {
            case 1 -> {
                rx = -z;
                rz = x;
            }
            case 2 -> {
                rx = -x;
                rz = -z;
            }
            case 3 -> {
                rx = z;
                rz = -x;
            }
            default -> {
            }
        }
        return new BlockPos(rx, flipY ? -y : y, rz);
    }

    /**
     * Transforms the 8 corners of offsets 0..size-1 and returns the inclusive min and max corners
     * relative to anchor. For example, 3x1x2 at rotation 1 spans (-1,0,0) to (0,0,2) from the
     * anchor.
     */
    public BlockPos[] bounds(int sizeX, int sizeY, int sizeZ, BlockPos anchor) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int corner = 0; corner < 8; corner++) {
            BlockPos p = apply((corner & 1) == 0 ? 0 : sizeX - 1,
                    (corner & 2) == 0 ? 0 : sizeY - 1,
                    (corner & 4) == 0 ? 0 : sizeZ - 1);
            minX = Math.min(minX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_());
            maxX = Math.max(maxX, p.m_123341_());
            maxY = Math.max(maxY, p.m_123342_());
            maxZ = Math.max(maxZ, p.m_123343_());
        }
        return new BlockPos[] { anchor.m_7918_(minX, minY, minZ), anchor.m_7918_(maxX, maxY, maxZ) };
    }

    /**
     * Combines worldPivot with the transformed pivot offset, so that placing from the returned
     * anchor brings the pivot cell back onto worldPivot.
     */
    public BlockPos anchorFor(BlockPos worldPivot, int pivotX, int pivotY, int pivotZ) {
        BlockPos offset = apply(pivotX, pivotY, pivotZ);
        return worldPivot.m_121996_(offset);
    }

    public BlockPos base(BlockPos anchor, BlockPos origin) {
        return anchor.m_121996_(apply(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()));
    }

    // Render matrix for a unit block, equivalent to apply() with the offset kept inside the block cell
    public Matrix4f matrix() {
        Matrix4f m = new Matrix4f();
        if (flipY) {
            m.translate(0f, 1f, 0f).scale(1f, -1f, 1f);
        }
        switch (rotation) {
            case 1 -> m.mul(new Matrix4f(
                    0, 0, 1, 0,
                    0, 1, 0, 0,
                    -1, 0, 0, 0,
                    1, 0, 0, 1));
            case 2 -> m.mul(new Matrix4f(
                    -1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, -1, 0,
                    1, 0, 1, 1));
            case 3 -> m.mul(new Matrix4f(
                    0, 0, -1, 0,
                    0, 1, 0, 0,
                    1, 0, 0, 0,
                    0, 0, 1, 1));
            default -> {
            }
        }
        if (mirror == BuilderProtocol.Mirror.LEFT_RIGHT) {
            m.translate(0f, 0f, 1f).scale(1f, 1f, -1f);
        } else if (mirror == BuilderProtocol.Mirror.FRONT_BACK) {
            m.translate(1f, 0f, 0f).scale(-1f, 1f, 1f);
        }
        return m;
    }

    // True when an odd number of reflections is applied, so winding order flips
    public boolean mirrorsGeometry() {
        // The mirror and flipY each count as one reflection, and rotations are not reflections. A
        // mirror combined with a flip is even, so winding is unchanged.
        int flips = (mirror != BuilderProtocol.Mirror.NONE ? 1 : 0) + (flipY ? 1 : 0);
        return (flips & 1) == 1;
    }
}
