package com.melvora.core.client.visual;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Descarrega o último lote de buffers que não são o {@code BufferSource} puro, quando a opção
 * {@code dragonminez.champions.fxFormatoShader} está ligada.
 */
public final class BufferAdiado {
    /**
     * Read once at class load. On by default, and only "false", in any letter case, turns it off.
     */
    private static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.fxFormatoShader", "true"));

    private BufferAdiado() {}

    /** Termina o último lote do buffer se ele for uma subclasse de {@code BufferSource}. */
    public static void soltar(MultiBufferSource.BufferSource buffer) {
        if (!LIGADO) {
            return;
        }
        if (buffer.getClass() != MultiBufferSource.BufferSource.class) {
            // Só subclasses; o BufferSource puro segue o fluxo normal.
            buffer.m_109911_();
        }
    }
}
