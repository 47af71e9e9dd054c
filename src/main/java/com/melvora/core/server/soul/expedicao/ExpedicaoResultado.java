/*
 * Holds one expedition's already-drawn outcome: who departed, which table version, route and
 * definition were used, what was paid, when it leaves and returns, the fragments and TP won, the
 * story key, the seed and whether the cap cut the prize. The compact constructor rejects any
 * inconsistent value, so every instance, including one rebuilt from JSON, obeys the same rules.
 * paraJson and deJson round-trip the record through a flat object tagged with FORMATO. The time
 * methods derive readiness, remaining time and progress from the two epoch fields.
 */
package com.melvora.core.server.soul.expedicao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Resultado já sorteado de uma expedição: gravado na partida e entregue quando ela volta.
 */
public record ExpedicaoResultado(String partidaId, int tabelaVersao, String definicao, String rota, MoedaCusto moeda,
        long custo, long partidaEpochMs, long voltaEpochMs, long fragmentos, long tp, String relato, long semente,
        boolean cortado) {
    /** Versão do formato gravado em JSON. */
    private static final int FORMATO = 1;

    /**
     * Allows 1 to 64 letters, digits, '_', '.', ':' or '-', so an id can be embedded in the
     * receipt keys below.
     */
    private static final Pattern PARTIDA = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    /** Conjunto exato de chaves aceito por {@link #deJson}. */
    private static final Set<String> CHAVES = Set.of("formato", "partidaId", "tabelaVersao",
            "definicao", "rota", "moeda", "custo", "partidaEpochMs", "voltaEpochMs", "fragmentos", "tp", "relato",
            "semente", "cortado");

    /**
     * The checks run in this order, so the first failing group decides which message is thrown.
     */
    public ExpedicaoResultado {
        if (partidaId == null || !PARTIDA.matcher(partidaId).matches()) {
            throw new IllegalArgumentException("resultado_partida");
        }
        if (definicao == null || definicao.isBlank() || rota == null || rota.isBlank() || relato == null
                || relato.isBlank() || moeda == null) {
            throw new IllegalArgumentException("resultado_incompleto");
        }
        // At least one prize must be positive: fragmentos 0 with tp 5 passes, but 0 and 0 throws
        // "resultado_valores".
        if (custo <= 0 || fragmentos < 0 || tp < 0 || (fragmentos == 0 && tp == 0)) {
            throw new IllegalArgumentException("resultado_valores");
        }
        if (partidaEpochMs <= 0 || voltaEpochMs <= partidaEpochMs) {
            throw new IllegalArgumentException("resultado_tempo");
        }
    }

    /**
     * Readiness is inclusive: at exactly voltaEpochMs the expedition counts as returned.
     */
    public boolean pronta(long agoraEpochMs) {
        return agoraEpochMs >= voltaEpochMs;
    }

    /** Tempo restante até a volta, limitado entre zero e a duração total. */
    public long faltaMs(long agoraEpochMs) {
        // Example with partida 1000 and volta 5000: at 2000 it gives 3000, at 0 it gives 4000
        // (capped to the duration), and at 6000 it gives 0.
        return Math.max(0L, Math.min(voltaEpochMs - partidaEpochMs, voltaEpochMs - agoraEpochMs));
    }

    /** Progresso entre 0 (partida) e 1 (volta). */
    public float progresso(long agoraEpochMs) {
        long duracao = voltaEpochMs - partidaEpochMs;
        // The constructor guarantees a positive duration, so the division is safe; with the
        // example above, 2000 gives 1 - 3000/4000 = 0.25, before departure it gives 0, and after
        // the return it gives 1.
        return 1f - (float) ((double) faltaMs(agoraEpochMs) / duracao);
    }

    /**
     * Receipt keys differ only in their suffix, so each partida yields one key per prize kind.
     */
    public String reciboFragmentos() {
        return "expedicao:" + partidaId + ":fragmentos";
    }

    public String reciboTp() {
        return "expedicao:" + partidaId + ":tp";
    }

    public String paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("formato", FORMATO);
        o.addProperty("partidaId", partidaId);
        o.addProperty("tabelaVersao", tabelaVersao);
        o.addProperty("definicao", definicao);
        o.addProperty("rota", rota);
        o.addProperty("moeda", moeda.name());
        o.addProperty("custo", custo);
        o.addProperty("partidaEpochMs", partidaEpochMs);
        o.addProperty("voltaEpochMs", voltaEpochMs);
        o.addProperty("fragmentos", fragmentos);
        o.addProperty("tp", tp);
        o.addProperty("relato", relato);
        o.addProperty("semente", semente);
        o.addProperty("cortado", cortado);
        return o.toString();
    }

    /**
     * Lê o registro gravado por {@link #paraJson}.
     *
     * @throws IllegalArgumentException se o JSON estiver malformado ou os valores forem inválidos
     */
    public static ExpedicaoResultado deJson(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // Any extra or missing key, or a format other than FORMATO, is refused before any
            // field is read.
            if (!o.keySet().equals(CHAVES) || o.get("formato").getAsInt() != FORMATO) {
                throw new IllegalArgumentException("resultado_formato");
            }
            return new ExpedicaoResultado(o.get("partidaId").getAsString(), o.get("tabelaVersao").getAsInt(),
                    o.get("definicao").getAsString(), o.get("rota").getAsString(),
                    MoedaCusto.valueOf(o.get("moeda").getAsString()), o.get("custo").getAsLong(),
                    o.get("partidaEpochMs").getAsLong(), o.get("voltaEpochMs").getAsLong(),
                    o.get("fragmentos").getAsLong(), o.get("tp").getAsLong(), o.get("relato").getAsString(),
                    o.get("semente").getAsLong(), o.get("cortado").getAsBoolean());
        } catch (IllegalArgumentException e) {
            // Validation failures from the constructor and from MoedaCusto.valueOf keep their own
            // message. Subclasses such as NumberFormatException also pass through unchanged.
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures, such as bad JSON syntax, a non-object root or a wrong value
            // type, are wrapped under one message.
            throw new IllegalArgumentException("resultado_malformado", e);
        }
    }
}
