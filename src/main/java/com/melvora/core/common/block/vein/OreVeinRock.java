package com.melvora.core.common.block.vein;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** A rocha em que o veio está encravado: pedra, ardósia (deepslate) ou a pedra de Namekusei. */
public enum OreVeinRock implements StringRepresentable {
    PEDRA, ARDOSIA, NAMEK;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
