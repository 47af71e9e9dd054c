/*
 * Describes and validates the whole expedition configuration: limits on simultaneous departures,
 * the window length and prize caps, the routes with their prices and weighted prize bands, and the
 * story counts. Each nested record checks its own fields on construction, and the outer
 * constructor then checks rules that span records, such as unique route ids and bands staying
 * under the caps. ExpedicaoSorteio relies on these guarantees: every route has a band, weight sums
 * fit an int, and story counts are at least two. Lookups go through rota and Rota.custo.
 */
package com.melvora.core.server.soul.expedicao;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tabela das expedições: partidas simultâneas, janela e tetos de prêmio, rotas com custos e faixas,
 * e quantos relatos existem por definição.
 */
public record ExpedicaoTabela(int versao, int partidasSimultaneas, long janelaMs, long tetoFragmentos, long tetoTp,
        List<Rota> rotas, Map<String, Integer> relatos, int relatosGenericos) {
    public static final long HORA_MS = 3_600_000L;
    public static final long DURACAO_MIN_MS = 4 * HORA_MS;
    public static final long DURACAO_MAX_MS = 12 * HORA_MS;

    /** Limite superior para qualquer quantidade da tabela. */
    private static final long QUANTIDADE_MAX = 1_000_000_000_000L;
    /**
     * Route ids use lowercase letters, digits and '_', with 1 to 32 characters.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");
    /**
     * Definition keys have the form namespace:path, and only the path is reused in story keys.
     */
    private static final Pattern DEFINICAO = Pattern.compile("[a-z0-9_.-]{1,32}:[a-z0-9_]{1,48}");

    /**
     * Field checks come first, then the collections are copied before the cross-record checks, so
     * later changes to the caller's list or map cannot bypass validation.
     */
    public ExpedicaoTabela {
        if (versao < 1) {
            throw new IllegalArgumentException("tabela_versao");
        }
        if (partidasSimultaneas < 1) {
            throw new IllegalArgumentException("tabela_partidas");
        }
        if (janelaMs < HORA_MS) {
            throw new IllegalArgumentException("tabela_janela");
        }
        if (tetoFragmentos <= 0 || tetoFragmentos > QUANTIDADE_MAX) {
            throw new IllegalArgumentException("tabela_teto_fragmentos");
        }
        if (tetoTp <= 0 || tetoTp > QUANTIDADE_MAX) {
            throw new IllegalArgumentException("tabela_teto_tp");
        }
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values.
        rotas = List.copyOf(rotas);
        relatos = Map.copyOf(relatos);
        if (rotas.isEmpty()) {
            throw new IllegalArgumentException("tabela_sem_rota");
        }
        // Ids must be unique because rota returns only the first match.
        if (rotas.stream().map(Rota::id).distinct().count() != rotas.size()) {
            throw new IllegalArgumentException("tabela_rota_repetida");
        }
        for (Rota r : rotas) {
            for (Faixa f : r.faixas()) {
                // A band whose maximum lies above the cap could never be paid in full, so the
                // whole table is refused and the message names the route.
                if (f.fragmentosMax() > tetoFragmentos || f.tpMax() > tetoTp) {
                    throw new IllegalArgumentException("faixa_acima_do_teto:" + r.id());
                }
            }
        }
        /* São necessários ao menos dois relatos para evitar repetir o último. */
        if (relatosGenericos < 2) {
            throw new IllegalArgumentException("tabela_relatos_genericos");
        }
        for (var e : relatos.entrySet()) {
            if (!DEFINICAO.matcher(e.getKey()).matches()) {
                throw new IllegalArgumentException("relato_definicao:" + e.getKey());
            }
            // A count below two would leave nothing to draw once the last story is excluded.
            if (e.getValue() < 2) {
                throw new IllegalArgumentException("relato_quantidade:" + e.getKey());
            }
        }
    }

    public record Custo(MoedaCusto moeda, long quantidade) {
        public Custo {
            if (moeda == null) {
                throw new IllegalArgumentException("custo_sem_moeda");
            }
            // Prices must be positive, which lets Rota.custo use -1 to mean "not accepted".
            if (quantidade <= 0 || quantidade > QUANTIDADE_MAX) {
                throw new IllegalArgumentException("custo_invalido");
            }
        }
    }

    public record Faixa(int peso, long fragmentosMin, long fragmentosMax, long tpMin, long tpMax) {
        public Faixa {
            if (peso <= 0) {
                throw new IllegalArgumentException("faixa_peso");
            }
            if (fragmentosMin < 0 || fragmentosMax < fragmentosMin || fragmentosMax > QUANTIDADE_MAX) {
                throw new IllegalArgumentException("faixa_fragmentos");
            }
            if (tpMin < 0 || tpMax < tpMin || tpMax > QUANTIDADE_MAX) {
                throw new IllegalArgumentException("faixa_tp");
            }
            // A band must be able to pay something; zero minimums are still allowed.
            if (fragmentosMax == 0 && tpMax == 0) {
                throw new IllegalArgumentException("faixa_sem_premio");
            }
        }
    }

    public record Rota(String id, long duracaoMs, List<Custo> custos, List<Faixa> faixas) {
        public Rota {
            if (id == null || !ID.matcher(id).matches()) {
                throw new IllegalArgumentException("rota_id");
            }
            // Durations must lie between 4 and 12 hours inclusive.
            if (duracaoMs < DURACAO_MIN_MS || duracaoMs > DURACAO_MAX_MS) {
                throw new IllegalArgumentException("rota_duracao:" + id);
            }
            custos = List.copyOf(custos);
            faixas = List.copyOf(faixas);
            if (custos.isEmpty()) {
                throw new IllegalArgumentException("rota_sem_custo:" + id);
            }
            if (faixas.isEmpty()) {
                throw new IllegalArgumentException("rota_sem_faixa:" + id);
            }
            if (custos.stream().map(Custo::moeda).distinct().count() != custos.size()) {
                throw new IllegalArgumentException("rota_moeda_repetida:" + id);
            }
            /* A soma dos pesos precisa caber num int para o sorteio ponderado. */
            long soma = 0;
            for (Faixa f : faixas) {
                soma += f.peso();
            }
            // The sum is taken in a long here, so an overflowing total is refused instead of
            // wrapping in the int sum of the weighted draw.
            if (soma > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("rota_pesos:" + id);
            }
        }

        /** Preço na moeda dada, ou -1 se a rota não aceita essa moeda. */
        public long custo(MoedaCusto moeda) {
            // Currencies are unique per route, so the first match is the only one.
            for (Custo c : custos) {
                if (c.moeda() == moeda) {
                    return c.quantidade();
                }
            }
            return -1;
        }
    }

    /** Rota com o id dado, ou {@code null} se não existir. */
    public Rota rota(String id) {
        // Linear search; a null id finds nothing and gives null.
        for (Rota r : rotas) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }
}
