/*
 * Turns an expedition request into either a refusal reason or an accepted result plus the updated
 * account, using a SplitMix64 generator seeded by the caller. Every random choice comes from that
 * one generator in a fixed order, so the same table, request, account and seed always give the
 * same Decisao. previa computes the prize ranges shown before departure under the same cap limits.
 * The relato keys come from chaveRelato or chaveRelatoGenerico.
 */
package com.melvora.core.server.soul.expedicao;

import java.util.List;

/**
 * O sorteio, como função: entra (tabela, pedido, conta, semente), sai o resultado aceito com a conta
 * atualizada, ou o motivo da recusa. A mesma semente dá sempre o mesmo resultado.
 */
public final class ExpedicaoSorteio {
    private ExpedicaoSorteio() {
    }

    public enum Recusa {
        ROTA_DESCONHECIDA, MOEDA_NAO_ACEITA, LIMITE_DE_PARTIDAS, TETO_ALCANCADO
    }

    public record Pedido(String partidaId, String definicao, String rota, MoedaCusto moeda, long agoraEpochMs,
            int partidasAtivas, String ultimoRelato) {
    }

    public record Decisao(Recusa recusa, ExpedicaoResultado resultado, ExpedicaoConta contaDepois) {
        public boolean aceita() {
            return recusa == null;
        }

        private static Decisao nao(Recusa motivo) {
            return new Decisao(motivo, null, null);
        }
    }

    /** Faixas possíveis de prêmio para uma rota, já limitadas pelo que resta do teto. */
    public record Previa(long fragmentosMin, long fragmentosMax, long tpMin, long tpMax, boolean reduzidaPeloTeto) {
    }

    /**
     * Checks run cheapest first: route, currency, simultaneous limit, then remaining cap, and each
     * returns a refusal without touching the generator.
     */
    public static Decisao sortear(ExpedicaoTabela tabela, Pedido pedido, ExpedicaoConta conta, long semente) {
        ExpedicaoTabela.Rota rota = tabela.rota(pedido.rota());
        if (rota == null) {
            return Decisao.nao(Recusa.ROTA_DESCONHECIDA);
        }
        long custo = rota.custo(pedido.moeda());
        if (custo < 0) {
            return Decisao.nao(Recusa.MOEDA_NAO_ACEITA);
        }
        if (pedido.partidasAtivas() >= tabela.partidasSimultaneas()) {
            return Decisao.nao(Recusa.LIMITE_DE_PARTIDAS);
        }
        // The remaining caps and the account returned in contaDepois are both based on this
        // adjusted account, not on the one passed in.
        final ExpedicaoConta atual = conta.em(pedido.agoraEpochMs(), tabela.janelaMs());
        long restaF = atual.restaFragmentos(tabela);
        long restaT = atual.restaTp(tabela);
        if (restaF == 0 && restaT == 0) {
            return Decisao.nao(Recusa.TETO_ALCANCADO);
        }
        // Draw order is band, fragments, TP, then story; reordering these calls changes the
        // outcome of every stored seed.
        Gerador g = new Gerador(semente);
        ExpedicaoTabela.Faixa faixa = escolher(rota.faixas(), g);
        long sorteadoF = g.entre(faixa.fragmentosMin(), faixa.fragmentosMax());
        long sorteadoT = g.entre(faixa.tpMin(), faixa.tpMax());
        String relato = relato(tabela, pedido.definicao(), pedido.ultimoRelato(), g);
        // The draw is clipped to what remains. For example, a draw of 50 with 30 remaining awards
        // 30 and marks the result as cortado.
        long fragmentos = Math.min(sorteadoF, restaF);
        long tp = Math.min(sorteadoT, restaT);
        if (fragmentos == 0 && tp == 0) {
            return Decisao.nao(Recusa.TETO_ALCANCADO);
        }
        // Math.addExact throws ArithmeticException instead of wrapping when the return time would
        // overflow a long.
        ExpedicaoResultado resultado = new ExpedicaoResultado(pedido.partidaId(), tabela.versao(), pedido.definicao(),
                rota.id(), pedido.moeda(), custo, pedido.agoraEpochMs(),
                Math.addExact(pedido.agoraEpochMs(), rota.duracaoMs()), fragmentos, tp, relato, semente,
                fragmentos != sorteadoF || tp != sorteadoT);
        // Only the awarded amounts are added, and the window start stays that of the adjusted
        // account.
        return new Decisao(null, resultado, new ExpedicaoConta(atual.janelaInicioEpochMs(),
                atual.fragmentos() + fragmentos, atual.tp() + tp));
    }

    public static Previa previa(ExpedicaoTabela tabela, String rotaId, ExpedicaoConta conta, long agoraEpochMs) {
        ExpedicaoTabela.Rota rota = tabela.rota(rotaId);
        if (rota == null) {
            return null;
        }
        ExpedicaoConta atual = conta.em(agoraEpochMs, tabela.janelaMs());
        long restaF = atual.restaFragmentos(tabela);
        long restaT = atual.restaTp(tabela);
        // Rota guarantees at least one band, so the starting minimums are always replaced.
        long fMin = Long.MAX_VALUE;
        long fMax = 0;
        long tMin = Long.MAX_VALUE;
        long tMax = 0;
        for (ExpedicaoTabela.Faixa f : rota.faixas()) {
            fMin = Math.min(fMin, f.fragmentosMin());
            fMax = Math.max(fMax, f.fragmentosMax());
            tMin = Math.min(tMin, f.tpMin());
            tMax = Math.max(tMax, f.tpMax());
        }
        // Both ends of each range are clipped to what remains. The flag is set when any band's
        // maximum exceeds the remaining amount.
        return new Previa(Math.min(fMin, restaF), Math.min(fMax, restaF), Math.min(tMin, restaT), Math.min(tMax, restaT),
                fMax > restaF || tMax > restaT);
    }

    /** Chave de tradução de um relato próprio da definição (usa só a parte depois de ':'). */
    public static String chaveRelato(String definicao, int numero) {
        int i = definicao.indexOf(':');
        // For example, "mod:lobo" with 3 gives "almas.expedicao.relato.lobo.3"; a definition
        // without ':' is used whole.
        return "almas.expedicao.relato." + (i >= 0 ? definicao.substring(i + 1) : definicao) + "." + numero;
    }

    /** Chave de tradução de um relato genérico. */
    public static String chaveRelatoGenerico(int numero) {
        return "almas.expedicao.relato.generica." + numero;
    }

    /** Escolhe uma faixa com probabilidade proporcional ao peso. */
    private static ExpedicaoTabela.Faixa escolher(List<ExpedicaoTabela.Faixa> faixas, Gerador g) {
        int soma = 0;
        for (ExpedicaoTabela.Faixa f : faixas) {
            soma += f.peso();
        }
        // With weights 3 and 1, the sum is 4 and the point lies in 0..3. Points 0 to 2 go negative
        // at the first band and point 3 at the second, giving odds of 3 to 1.
        long ponto = g.entre(0, soma - 1);
        for (ExpedicaoTabela.Faixa f : faixas) {
            ponto -= f.peso();
            if (ponto < 0) {
                return f;
            }
        }
        throw new IllegalStateException("faixa_fora_da_soma");
    }

    private static final class Gerador {
        private long estado;

        Gerador(long semente) {
            this.estado = semente;
        }

        /** Passo do SplitMix64. */
        private long proximo() {
            long z = (estado += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133113EBL;
            return z ^ (z >>> 31);
        }

        /** Inteiro entre {@code min} e {@code max}, inclusive. */
        long entre(long min, long max) {
            // Unsigned remainder keeps the offset in 0..max-min even when the raw value is
            // negative; with min equal to max the modulus is 1 and min comes back.
            return min + Long.remainderUnsigned(proximo(), max - min + 1);
        }
    }

    /** Sorteia a chave do relato, sem repetir o último relato recebido. */
    private static String relato(ExpedicaoTabela tabela, String definicao, String ultimo, Gerador g) {
        Integer proprios = tabela.relatos().get(definicao);
        int total = proprios != null ? proprios : tabela.relatosGenericos();
        // Stays 0 when the last story is not one of this definition's keys, so all keys can be
        // drawn.
        int bloqueado = 0;
        for (int n = 1; n <= total; n++) {
            if (chave(definicao, proprios != null, n).equals(ultimo)) {
                bloqueado = n;
            }
        }
        // With 4 stories and the last being 2, this draws 1..3 and shifts 2 to 3 and 3 to 4, so 2
        // is skipped and the others stay equally likely. The table's minimum of two stories keeps
        // this range non-empty.
        int n = (int) g.entre(1, bloqueado == 0 ? total : total - 1);
        if (bloqueado != 0 && n >= bloqueado) {
            n++;
        }
        return chave(definicao, proprios != null, n);
    }

    private static String chave(String definicao, boolean proprio, int numero) {
        return proprio ? chaveRelato(definicao, numero) : chaveRelatoGenerico(numero);
    }
}
