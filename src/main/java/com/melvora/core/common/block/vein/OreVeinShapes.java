/*
 * Looks up a collision box for each pairing of a facing direction with an ore vein form. All boxes
 * are built once in the static block and stored in one map keyed by an int packed from the two
 * ordinals, and after that the map is only read. Each box is given in sixteenths of a block and
 * converted to block fractions when it is built. Each facing's boxes sit against the side opposite
 * that facing: UP boxes rest on the floor and DOWN boxes hang from the top.
 */
package com.melvora.core.common.block.vein;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Caixas de colisão para cada combinação face x forma. Os aglomerados
 * ficam um pouco mais altos do que as veias, e as diagonais ocupam uma
 * laje fina encostada na face.
 */
public final class OreVeinShapes {

    /**
     * Filled only by put during class initialisation; shape reads it afterwards.
     */
    private static final Map<Integer, VoxelShape> SHAPES = new HashMap<>();

    static {
        // Argument order is cluster, small, X vein, Z vein, diagonal A, diagonal B; both diagonals
        // get the same thin slab for every facing.
        put(Direction.UP, form(2, 0, 2, 14, 8, 14),
                form(4, 0, 4, 12, 5, 12), form(0, 0, 3, 16, 5, 13),
                form(3, 0, 0, 13, 5, 16), form(0, 0, 0, 16, 4, 16),
                form(0, 0, 0, 16, 4, 16));
        put(Direction.DOWN, form(2, 8, 2, 14, 16, 14),
                form(4, 11, 4, 12, 16, 12), form(0, 11, 3, 16, 16, 13),
                form(3, 11, 0, 13, 16, 16), form(0, 12, 0, 16, 16, 16),
                form(0, 12, 0, 16, 16, 16));
        put(Direction.NORTH, form(2, 2, 8, 14, 14, 16),
                form(4, 4, 11, 12, 12, 16), form(0, 3, 11, 16, 13, 16),
                form(3, 0, 11, 13, 16, 16), form(0, 0, 12, 16, 16, 16),
                form(0, 0, 12, 16, 16, 16));
        put(Direction.SOUTH, form(2, 2, 0, 14, 14, 8),
                form(4, 4, 0, 12, 12, 5), form(0, 3, 0, 16, 13, 5),
                form(3, 0, 0, 13, 16, 5), form(0, 0, 0, 16, 16, 4),
                form(0, 0, 0, 16, 16, 4));
        put(Direction.EAST, form(0, 2, 2, 8, 14, 14),
                form(0, 4, 4, 5, 12, 12), form(0, 3, 0, 5, 13, 16),
                form(0, 0, 3, 5, 16, 13), form(0, 0, 0, 4, 16, 16),
                form(0, 0, 0, 4, 16, 16));
        put(Direction.WEST, form(8, 2, 2, 16, 14, 14),
                form(11, 4, 4, 16, 12, 12), form(11, 3, 0, 16, 13, 16),
                form(11, 0, 3, 16, 16, 13), form(12, 0, 0, 16, 16, 16),
                form(12, 0, 0, 16, 16, 16));
    }

    private OreVeinShapes() {
    }

    private static void put(Direction facing, VoxelShape agl, VoxelShape peq,
                            VoxelShape veiaX, VoxelShape veiaZ,
                            VoxelShape diagA, VoxelShape diagB) {
        // Any form other than the six stored here finds no entry, so shape returns null for it.
        SHAPES.put(key(facing, OreVeinForm.AGLOMERADO), agl);
        SHAPES.put(key(facing, OreVeinForm.PEQUENO), peq);
        SHAPES.put(key(facing, OreVeinForm.VEIA_X), veiaX);
        SHAPES.put(key(facing, OreVeinForm.VEIA_Z), veiaZ);
        SHAPES.put(key(facing, OreVeinForm.DIAGONAL_A), diagA);
        SHAPES.put(key(facing, OreVeinForm.DIAGONAL_B), diagB);
    }

    private static int key(Direction facing, OreVeinForm form) {
        // Ordinals are packed as facing times 16 plus form, so keys stay distinct only while form
        // ordinals stay below 16; NORTH (ordinal 2) with form ordinal 3 gives 35.
        return facing.ordinal() * 16 + form.ordinal();
    }

    // a tabela guarda em pixels; o VoxelShape usa frações de bloco
    private static VoxelShape form(double x1, double y1, double z1,
                                   double x2, double y2, double z2) {
        // For example form(2, 0, 2, 14, 8, 14) becomes 0.125..0.875 across, 0..0.5 high and
        // 0.125..0.875 deep.
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static VoxelShape shape(Direction facing, OreVeinForm form) {
        return SHAPES.get(key(facing, form));
    }
}
