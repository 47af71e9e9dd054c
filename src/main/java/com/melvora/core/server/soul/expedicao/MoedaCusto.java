package com.melvora.core.server.soul.expedicao;

/** Moeda cobrada no custo de uma rota de expedição. */
public enum MoedaCusto {
    /**
     * Names must match the moeda strings in the table exactly, since valueOf is case-sensitive.
     */
    SENZU,
    ZENI
}
