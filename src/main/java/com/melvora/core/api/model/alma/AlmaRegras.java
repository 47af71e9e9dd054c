/*
 * Turns the numbers held in an AlmaBalanco into concrete values. usar installs a balance by
 * copying a set of scalars into public static fields and then swapping the instance that the
 * formula methods read; the static block installs the defaults when the class loads. Star and
 * raridade inputs are clamped before they index the balance arrays. escolherDissolucao picks which
 * entry of parallel arrays may be dissolved.
 */
package com.melvora.core.api.model.alma;

import java.util.Objects;

public final class AlmaRegras {

    private AlmaRegras() {
    }

    public static final int ESTRELA_MAX = 5;
    public static final int VINCULO_MAX = 40;

    public static final int RARIDADE_MAX = 6;

    public static final int ECOS = 2;

    /**
     * The formulas that read several fields copy this into a local first, so one calculation uses
     * a single balance even if usar swaps it meanwhile.
     */
    private static volatile AlmaBalanco atual = new AlmaBalanco();

    public static volatile int SEM_COPIA_FATOR;

    public static volatile double PVP_TETO_CHAMADO;

    public static volatile double PVP_TETO_CONTRA;

    public static volatile int RECARGA_PVP_SEGUNDOS;

    public static volatile float CONTRA_CUSTO_CARGA;

    public static volatile float SUSPIRO_VIDA;

    public static volatile int SUSPIRO_RECARGA_SEGUNDOS;

    public static volatile float DUPLA_ALVO_VIDA;

    public static volatile int DISSOLVER_POR_RARIDADE;

    public static volatile long TP_POR_XP;

    static {
        usar(atual);
    }

    /**
     * Only null is rejected; the balance is not validated here. atual is written last, after every
     * copy, and synchronized keeps concurrent usar calls from interleaving their writes.
     */
    public static synchronized void usar(AlmaBalanco novo) {
        Objects.requireNonNull(novo);
        SEM_COPIA_FATOR = novo.semCopiaFator;
        PVP_TETO_CHAMADO = novo.pvpTetoChamado;
        PVP_TETO_CONTRA = novo.pvpTetoContra;
        RECARGA_PVP_SEGUNDOS = novo.recargaPvpSegundos;
        CONTRA_CUSTO_CARGA = (float) novo.contraCustoCarga;
        SUSPIRO_VIDA = (float) novo.suspiroVida;
        SUSPIRO_RECARGA_SEGUNDOS = novo.suspiroRecargaSegundos;
        DUPLA_ALVO_VIDA = (float) novo.duplaAlvoVida;
        DISSOLVER_POR_RARIDADE = novo.dissolverPorRaridade;
        TP_POR_XP = novo.tpPorXp;
        atual = novo;
    }

    public static AlmaBalanco balanco() {
        return atual;
    }

    /**
     * Clamps to 0..6, matching the 7 entries that validar requires in fatorPorRaridade.
     */
    private static int limiteRaridade(int raridade) {
        return Math.max(0, Math.min(RARIDADE_MAX, raridade));
    }

    /**
     * Clamps to 1..5, so a star of 0 or below reads the star-1 entry, and the lookups below never
     * use index 0.
     */
    private static int limiteEstrela(int estrela) {
        return Math.max(1, Math.min(ESTRELA_MAX, estrela));
    }

    /**
     * raridade 9 is read as 6, so star 3 gives 2.3 * (1 + 0.10 * 2) = 2.76 with the defaults.
     */
    public static double fator(int raridade, int estrela) {
        AlmaBalanco b = atual;
        return b.fatorPorRaridade[limiteRaridade(raridade)]
                * (1.0 + b.fatorPorEstrela * (limiteEstrela(estrela) - 1));
    }

    /**
     * vinculo 0 counts as 1, giving 1.005, and anything above 40 counts as 40, giving 1.2.
     */
    public static double fatorVinculo(int vinculo) {
        return 1.0 + atual.fatorVinculoPorNivel * Math.max(1, Math.min(VINCULO_MAX, vinculo));
    }

    public static int tetoVinculo(int estrela) {
        return atual.vinculoTetoPorEstrela[limiteEstrela(estrela)];
    }

    /**
     * Caps vinculo by the star's ceiling with no lower bound, so star 2 with vinculo 33 gives 20.
     */
    public static int vinculoEfetivo(int estrela, int vinculo) {
        return Math.min(vinculo, tetoVinculo(estrela));
    }

    /**
     * Compares against the fixed maxima, not against the balance arrays.
     */
    public static boolean dominio(int estrelas, int vinculo) {
        return estrelas >= ESTRELA_MAX && vinculo >= VINCULO_MAX;
    }

    public static int recargaSegundos(int estrela) {
        AlmaBalanco b = atual;
        return Math.max(1, b.recargaBaseSegundos
                - b.recargaPorEstrelaSegundos * (limiteEstrela(estrela) - 1));
    }

    public static int copiasPara(int estrela) {
        return atual.copiasPorEstrela[limiteEstrela(estrela)];
    }

    public static int fragmentosPara(int estrela) {
        return atual.fragmentosPorEstrela[limiteEstrela(estrela)];
    }

    /**
     * Reads the static copy made by usar rather than atual.
     */
    public static int fragmentosSemCopia(int estrela) {
        return fragmentosPara(estrela) * SEM_COPIA_FATOR;
    }

    /**
     * The star is not clamped here.
     */
    public static boolean exigeProva(int estrela) {
        return estrela >= atual.provaDesdeEstrela;
    }

    public static long xpParaProximo(int nivel) {
        AlmaBalanco b = atual;
        return b.xpBase + b.xpPorNivel * Math.max(1, nivel);
    }

    public static int dissolver(int raridade) {
        return limiteRaridade(raridade) * DISSOLVER_POR_RARIDADE;
    }

    /**
     * indice is -1 when nothing may be dissolved. The loss fields are filled only when protection
     * blocked a choice, so protegida is false when no entry was eligible at all.
     */
    public record Dissolucao(int indice, int estrelasPerdidas, int vinculoPerdido) {

        public boolean pode() {
            return indice >= 0;
        }

        public boolean protegida() {
            return indice < 0 && (estrelasPerdidas > 0 || vinculoPerdido > 0);
        }
    }

    public static boolean protegeDissolver() {
        return !Boolean.FALSE.equals(atual.dissolverProtegeProgresso);
    }

    /**
     * The arrays are parallel per entry, and entries are ordered by estrelas, then by vinculo.
     * menor tracks the lowest entry, keeping the first one on ties and including index 0.
     * escolhido is the lowest eligible entry from index 1 on, with later indices winning ties, so
     * index 0 is never chosen. Example: estrelas {1,3,2}, vinculos {5,0,9}, all eligible gives
     * menor 0 and escolhido 2, so the result is (-1, 1, 0) with protection and (2, 0, 0) without
     * it.
     */
    public static Dissolucao escolherDissolucao(int[] estrelas, int[] vinculos, boolean[] elegiveis,
            boolean protege) {
        int n = estrelas.length;
        if (vinculos.length != n || elegiveis.length != n) {
            throw new IllegalArgumentException("tamanhos diferentes");
        }
        int escolhido = -1;
        int menor = 0;
        for (int i = 0; i < n; i++) {
            if (abaixo(estrelas, vinculos, i, menor)) {
                menor = i;
            }
            if (i > 0 && elegiveis[i]
                    && (escolhido < 0 || !abaixo(estrelas, vinculos, escolhido, i))) {
                escolhido = i;
            }
        }
        if (escolhido < 0) {
            return new Dissolucao(-1, 0, 0);
        }

        if (protege && abaixo(estrelas, vinculos, menor, escolhido)) {
            int perda = estrelas[escolhido] - estrelas[menor];
            // Star loss takes priority, so a vinculo loss is reported only when both entries have
            // the same stars.
            return new Dissolucao(-1, perda, perda > 0 ? 0 : vinculos[escolhido] - vinculos[menor]);
        }
        return new Dissolucao(escolhido, 0, 0);
    }

    /**
     * Strict order: entries with equal stars and equal vinculo are not below each other.
     */
    private static boolean abaixo(int[] estrelas, int[] vinculos, int a, int b) {
        return estrelas[a] < estrelas[b]
                || estrelas[a] == estrelas[b] && vinculos[a] < vinculos[b];
    }

    public static int fragmentosDoMarco(int marco) {
        int[] marcos = atual.marcosFragmentos;
        return marcos[Math.max(0, Math.min(marcos.length - 1, marco))];
    }

    /**
     * A negative tp counts as 0 and integer division floors the result; the cap keeps the int cast
     * in range.
     */
    public static int presenteMigracao(long tp) {
        AlmaBalanco b = atual;
        return (int) Math.min(b.presenteTetoPorAlma, Math.max(0, tp) / b.presenteTpPorFragmento);
    }
}
