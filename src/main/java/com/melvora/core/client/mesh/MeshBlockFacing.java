/*
 * Maps a facing to a Y rotation in degrees: east gives 90, south 180 and west 270, while north,
 * up, down and null give 0.
 */
package com.melvora.core.client.mesh;

import net.minecraft.core.Direction;

final class MeshBlockFacing {
    private MeshBlockFacing() {
    }

    static int rotationDegrees(Direction facing) {
        if (facing == null) {
            return 0;
        }
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            case NORTH, UP, DOWN -> 0;
        };
    }
}
