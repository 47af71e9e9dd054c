/*
 * Holds balance numbers as public mutable fields with default values, and checks them. validar
 * returns one readable message for each value or array that breaks its range or a cross-field
 * rule, and avisos returns softer warnings; neither method throws or changes a field. AlmaRegras
 * reads the arrays and many scalars straight from whichever instance it currently holds, and
 * copies a handful of scalars into its own static fields when that instance is installed.
 */
package com.melvora.core.api.model.alma;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AlmaBalanco {

    /**
     * AlmaRegras.fator clamps raridade to 0..6 and uses it as the index here; validar demands
     * exactly 7 entries, each between 0.1 and 20.
     */
    public double[] fatorPorRaridade = {1.7, 1.7, 1.8, 2.0, 2.1, 2.2, 2.3};
    /**
     * Upper bound for largest/smallest of entries 1 to 6, compared after rounding the ratio to two
     * decimals. The defaults give 2.3 / 1.7 = 1.3529, which rounds to 1.35 and passes exactly at
     * this limit.
     */
    public double raridadeTetoRazao = 1.35;
    /**
     * Each star above the first adds this share to the multiplier: at 5 stars it is 1 + 0.10 * 4 =
     * 1.4, so raridade 6 gives 2.3 * 1.4 = 3.22.
     */
    public double fatorPorEstrela = 0.10;
    /**
     * fatorVinculo is 1 + this * vinculo, with vinculo clamped to 1..40, so the default tops out
     * at 1.2.
     */
    public double fatorVinculoPorNivel = 0.005;

    /**
     * recargaSegundos subtracts recargaPorEstrelaSegundos for each star above the first, so the
     * defaults give 30 - 2 * 4 = 22 s at 5 stars.
     */
    public int recargaBaseSegundos = 30;
    public int recargaPorEstrelaSegundos = 2;
    /**
     * Indexed by star. AlmaRegras clamps the star to 1..5, so tetoVinculo never reads index 0, but
     * validar still requires it to lie in 0..40.
     */
    public int[] vinculoTetoPorEstrela = {0, 10, 20, 30, 35, 40};

    /**
     * xpParaProximo returns xpBase + xpPorNivel * max(1, nivel), so level 3 needs 50 + 75 = 125.
     */
    public long xpBase = 50;
    public long xpPorNivel = 25;
    public long tpPorXp = 1000;

    /**
     * Both arrays are indexed by the star being reached, clamped to 1..5. fragmentosSemCopia
     * multiplies the fragment entry by semCopiaFator, for example 300 * 4 = 1200 for star 5.
     */
    public int[] copiasPorEstrela = {0, 0, 1, 1, 1, 2};
    public int[] fragmentosPorEstrela = {0, 0, 30, 80, 150, 300};
    public int semCopiaFator = 4;
    /**
     * AlmaRegras.dissolver multiplies the clamped raridade by this value, so raridade 6 yields 90.
     */
    public int dissolverPorRaridade = 15;
    /**
     * AlmaRegras.protegeDissolver counts a null here as true, and only an explicit false turns
     * protection off. validar leaves this field unchecked.
     */
    public Boolean dissolverProtegeProgresso;

    /**
     * exigeProva is true for any star at or above this value, so the default 4 covers stars 4 and
     * 5.
     */
    public int provaDesdeEstrela = 4;

    /**
     * usar copies this block's scalars into AlmaRegras statics, and the three fractions among them
     * become float there.
     */
    public double pvpTetoChamado = 0.08;
    public double pvpTetoContra = 0.04;
    public int recargaPvpSegundos = 45;
    public double contraCustoCarga = 0.5;
    public double suspiroVida = 0.15;
    public int suspiroRecargaSegundos = 300;
    public double duplaAlvoVida = 0.25;

    /**
     * fragmentosDoMarco clamps its index into this array, so any marco past the last entry reuses
     * the final value.
     */
    public int[] marcosFragmentos = {100, 200, 300, 400};
    /**
     * presenteMigracao divides tp by this value and caps the result at presenteTetoPorAlma:
     * 25,000,000 gives 250, while 40,000,000 gives 400, which is capped to 300. The minimum of 1
     * in validar keeps the divisor nonzero.
     */
    public long presenteTpPorFragmento = 100_000;
    public int presenteTetoPorAlma = 300;

    public long guardiaoVinculoPorDefesa = 200;
    public int guardiaoEsperaHoras = 24;
    public int guardiaoCercoMinimoSegundos = 120;
    public int guardiaoHistoricoClaDias = 30;
    public int guardiaoIdadeClaDias = 7;

    /**
     * Collects messages in a fixed order, and an empty list means everything passed. An array
     * check reports a wrong length once and skips its element checks, so the cross-element rules
     * below repeat the null and length tests before they index.
     */
    public List<String> validar() {
        List<String> problemas = new ArrayList<>();

        vetor(problemas, "fatorPorRaridade", fatorPorRaridade, 7, 0.1, 20);
        faixa(problemas, "raridadeTetoRazao", raridadeTetoRazao, 1.0, 2.0);
        // Only indices 1 to 6 enter the ratio; index 0 is range-checked but left out of it.
        if (fatorPorRaridade != null && fatorPorRaridade.length == 7) {
            double menor = Double.MAX_VALUE;
            double maior = 0;
            for (int i = 1; i < 7; i++) {
                menor = Math.min(menor, fatorPorRaridade[i]);
                maior = Math.max(maior, fatorPorRaridade[i]);
            }
            // Rounding to two decimals plus a 1e-9 slack lets the default 1.3529 count as 1.35.
            // menor > 0 only guards the division, since values under 0.1 have already been
            // reported.
            if (menor > 0 && Math.round((maior / menor) * 100.0) / 100.0 > raridadeTetoRazao + 1.0e-9) {
                problemas.add("fatorPorRaridade: maior/menor = " + String.format(Locale.ROOT, "%.2f", maior / menor)
                        + ", acima de raridadeTetoRazao " + raridadeTetoRazao);
            }
        }
        faixa(problemas, "fatorPorEstrela", fatorPorEstrela, 0, 1.0);
        faixa(problemas, "fatorVinculoPorNivel", fatorVinculoPorNivel, 0, 0.1);

        faixa(problemas, "recargaBaseSegundos", recargaBaseSegundos, 1, 3600);
        faixa(problemas, "recargaPorEstrelaSegundos", recargaPorEstrelaSegundos, 0, 600);
        // Uses the raw fields even when they failed their own ranges above. Four steps take star 1
        // to star 5, so base 10 with 3 per star gives -2 and is rejected.
        if (recargaBaseSegundos - 4 * recargaPorEstrelaSegundos < 1) {
            problemas.add("recarga: com 5 estrelas ficaria abaixo de 1 s");
        }
        vetorInt(problemas, "vinculoTetoPorEstrela", vinculoTetoPorEstrela, AlmaRegras.ESTRELA_MAX + 1, 0, 40);
        if (vinculoTetoPorEstrela != null && vinculoTetoPorEstrela.length == AlmaRegras.ESTRELA_MAX + 1) {
            // Ceilings must not decrease from star 1 to star 5; index 0 is not compared.
            for (int i = 2; i <= AlmaRegras.ESTRELA_MAX; i++) {
                if (vinculoTetoPorEstrela[i] < vinculoTetoPorEstrela[i - 1]) {
                    problemas.add("vinculoTetoPorEstrela: a estrela " + i + " n\u00e3o pode ter teto menor que a anterior");
                }
            }
        }
        if (vinculoTetoPorEstrela != null && vinculoTetoPorEstrela.length == AlmaRegras.ESTRELA_MAX + 1
                && vinculoTetoPorEstrela[1] < 1) {
            problemas.add("vinculoTetoPorEstrela: a estrela 1 precisa de teto de pelo menos 1");
        }

        faixa(problemas, "xpBase", xpBase, 1, 1_000_000);
        faixa(problemas, "xpPorNivel", xpPorNivel, 0, 1_000_000);
        faixa(problemas, "tpPorXp", tpPorXp, 1, 1_000_000_000);

        vetorInt(problemas, "copiasPorEstrela", copiasPorEstrela, AlmaRegras.ESTRELA_MAX + 1, 0, 64);
        vetorInt(problemas, "fragmentosPorEstrela", fragmentosPorEstrela, AlmaRegras.ESTRELA_MAX + 1, 0, 1_000_000);
        faixa(problemas, "semCopiaFator", semCopiaFator, 1, 100);
        faixa(problemas, "dissolverPorRaridade", dissolverPorRaridade, 0, 10_000);

        faixa(problemas, "provaDesdeEstrela", provaDesdeEstrela, 2, 6);

        faixa(problemas, "pvpTetoChamado", pvpTetoChamado, 0, 0.5);
        faixa(problemas, "pvpTetoContra", pvpTetoContra, 0, 0.5);
        faixa(problemas, "recargaPvpSegundos", recargaPvpSegundos, 1, 3600);
        faixa(problemas, "contraCustoCarga", contraCustoCarga, 0, 1.0);
        faixa(problemas, "suspiroVida", suspiroVida, 0.01, 0.9);
        faixa(problemas, "suspiroRecargaSegundos", suspiroRecargaSegundos, 1, 86_400);
        faixa(problemas, "duplaAlvoVida", duplaAlvoVida, 0.01, 1.0);

        vetorInt(problemas, "marcosFragmentos", marcosFragmentos, 4, 0, 1_000_000);
        // faixa takes a double, so int and long fields widen to double; this bound is half of
        // Long.MAX_VALUE.
        faixa(problemas, "presenteTpPorFragmento", presenteTpPorFragmento, 1, Long.MAX_VALUE / 2);
        faixa(problemas, "presenteTetoPorAlma", presenteTetoPorAlma, 0, 1_000_000);
        faixa(problemas, "guardiaoVinculoPorDefesa", guardiaoVinculoPorDefesa, 0, 1_000_000);
        faixa(problemas, "guardiaoEsperaHoras", guardiaoEsperaHoras, 0, 720);
        faixa(problemas, "guardiaoCercoMinimoSegundos", guardiaoCercoMinimoSegundos, 0, 86_400);
        faixa(problemas, "guardiaoHistoricoClaDias", guardiaoHistoricoClaDias, 0, 365);
        faixa(problemas, "guardiaoIdadeClaDias", guardiaoIdadeClaDias, 0, 365);
        return problemas;
    }

    /**
     * Warnings are kept apart from problems: a ratio above 1.35 and up to the 2.0 that validar
     * allows passes validation but still produces this warning.
     */
    public List<String> avisos() {
        List<String> avisos = new ArrayList<>();
        if (raridadeTetoRazao > 1.35 + 1.0e-9) {
            avisos.add("raridadeTetoRazao " + raridadeTetoRazao
                    + " est\u00e1 acima de 1,35, o aprovado: mais vantagem para a raridade alta");
        }
        return avisos;
    }

    /**
     * Rejects NaN and infinities as well as out-of-range values, and the message shows the value
     * with both bounds.
     */
    private static void faixa(List<String> problemas, String nome, double valor, double minimo, double maximo) {
        if (!Double.isFinite(valor) || valor < minimo || valor > maximo) {
            problemas.add(nome + " = " + valor + ", faixa " + minimo + " a " + maximo);
        }
    }

    /**
     * A null or wrong-length array yields a single length message and no per-element messages.
     */
    private static void vetor(List<String> problemas, String nome, double[] valores,
            int tamanho, double minimo, double maximo) {
        if (valores == null || valores.length != tamanho) {
            problemas.add(nome + ": precisa de " + tamanho + " valores");
            return;
        }
        for (int k = 0; k < tamanho; k++) {
            if (!Double.isFinite(valores[k]) || valores[k] < minimo || valores[k] > maximo) {
                problemas.add(nome + "[" + k + "] = " + valores[k] + ", faixa " + minimo + " a " + maximo);
            }
        }
    }

    private static void vetorInt(List<String> problemas, String nome, int[] valores,
            int tamanho, int minimo, int maximo) {
        if (valores == null || valores.length != tamanho) {
            problemas.add(nome + ": precisa de " + tamanho + " valores");
            return;
        }
        for (int k = 0; k < tamanho; k++) {
            if (valores[k] < minimo || valores[k] > maximo) {
                problemas.add(nome + "[" + k + "] = " + valores[k] + ", faixa " + minimo + " a " + maximo);
            }
        }
    }
}
