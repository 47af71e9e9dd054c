package com.melvora.core.common.block.vein;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Forma do veio no bloco. VEIA_X e VEIA_Z são faixas; DIAGONAL_A e DIAGONAL_B, as duas diagonais.
 * No chão e no teto uma volta de 90 graus troca X com Z e A com B.
 */
public enum OreVeinForm implements StringRepresentable {
    AGLOMERADO, PEQUENO, VEIA_X, VEIA_Z, DIAGONAL_A, DIAGONAL_B;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
