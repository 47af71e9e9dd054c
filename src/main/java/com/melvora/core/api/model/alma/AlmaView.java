/*
 * Groups immutable records and enums that describe alma state and quotes. No type here computes or
 * checks anything, so values such as xpProximo or vinculoTeto arrive already worked out by the
 * code that builds them.
 */
package com.melvora.core.api.model.alma;

import java.util.List;

public final class AlmaView {

    private AlmaView() {
    }

    public enum Posto {
        PANTEAO,
        GUARDIAO,
        EXPEDICAO,
        FERIDA
    }

    public enum SlotElo {
        CHAMADO, ECO1, ECO2
    }

    public record Alma(
            String id,
            String definicao,
            String nome,
            int raridade,
            String icone,
            int estrelas,
            int vinculo,
            long vinculoXp,
            long xpProximo,
            int vinculoTeto,
            Posto posto,
            int feridaSegundos,
            boolean noElo,
            boolean nova) {
    }

    public record Definicao(String id, String nome, int raridade, String icone, int copias) {
    }

    /**
     * Its three strings match the three SlotElo slots by name.
     */
    public record Elo(String chamado, String eco1, String eco2, int ecosAbertos) {
    }

    public record Perfil(
            int versao,
            List<Alma> almas,
            List<Definicao> catalogo,
            Elo elo,
            long fragmentos,
            int marcos,
            boolean presenteDado) {
    }

    public record Cotacao(
            String alma,
            int estrelaNova,
            int copiasPrecisa,
            int copiasTem,
            long fragmentosPrecisa,
            long fragmentosTem,
            boolean provaPrecisa,
            boolean provaFeita,
            boolean vinculoNoTeto,
            boolean pode,
            String cotacao) {
    }
}
