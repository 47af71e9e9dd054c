/*
 * Holds the base stats of a guardian for each core level, plus seven rarity multipliers, and
 * scales a level row by a rarity to get a soul's guardian base. A table comes from JSON through
 * ler, which admits only known keys and turns other malformed input into IllegalArgumentException;
 * the record and Base constructors then check ranges. padrao reads the bundled resource, and
 * doServidor reads the server's config file without creating it. carregarArquivo goes through
 * AlmaConfigArquivo.ler with the bundled JSON as base and falls back to the previous table on any
 * failure.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.model.alma.AlmaConfigArquivo;
import com.melvora.core.server.Diagnostics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Os valores-base dos guardiões: uma base por nível do core e o multiplicador por raridade.
 * A tabela de raridades tem 7 entradas, cada uma entre 1 e o teto de 1.35.
 */
public record GuardiaoTabela(int versao, TreeMap<Integer, GuardiaoTabela.Base> niveis, List<Double> raridade) {

    public static final double RARIDADE_TETO = 1.35;
    public static final String NOME = "almas_guardioes.json";
    public static final String RECURSO = "/data/championscore/almas/guardioes/tabela.json";

    /** Os quatro atributos-base de um guardião. */
    public record Base(double vida, double golpe, double ki, double defesa) {
        /**
         * Each stat must be finite and within 0 to 1E15; NaN and infinities fail isFinite.
         */
        public Base {
            if (!valido(vida) || !valido(golpe) || !valido(ki) || !valido(defesa)) {
                throw new IllegalArgumentException("guardiao_valor");
            }
        }

        private static boolean valido(double v) {
            return Double.isFinite(v) && v >= 0 && v <= 1E15;
        }

        /**
         * Scales all four stats by one factor; the result goes through the same range check.
         */
        Base vezes(double k) { return new Base(vida * k, golpe * k, ki * k, defesa * k); }

        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("vida", vida);
            o.addProperty("golpe", golpe);
            o.addProperty("ki", ki);
            o.addProperty("defesa", defesa);
            return o;
        }
    }

    public GuardiaoTabela {
        if (versao < 1) throw new IllegalArgumentException("guardiao_versao");
        // A non-empty map whose smallest level is at least 1 lets base clamp to firstKey and
        // always find a row.
        if (niveis == null || niveis.isEmpty() || niveis.firstKey() < 1) throw new IllegalArgumentException("guardiao_niveis");
        // Copied so later changes to the caller's list cannot reach the table; a null list or
        // element fails here with NullPointerException.
        raridade = List.copyOf(raridade);
        if (raridade.size() != 7) throw new IllegalArgumentException("guardiao_raridades");
        for (double k : raridade) if (k < 1 || k > RARIDADE_TETO) throw new IllegalArgumentException("guardiao_raridade_acima_do_teto");
    }

    /** Base de um guardião: a linha do maior nível que não passa do core, vezes a raridade da alma. */
    public Base base(int nivelCore, int raridadeAlma) {
        // E.g. with rows for levels 1, 5 and 10, core 7 takes row 5, core 12 takes row 10, and
        // core 0 is raised to 1. Rarity is clamped to indexes 0 to 6, so −2 uses the first
        // multiplier and 9 the last. Row 5 with vida 100 and a multiplier of 1.2 gives vida 120.
        Map.Entry<Integer, Base> linha = niveis.floorEntry(Math.max(niveis.firstKey(), nivelCore));
        return linha.getValue().vezes(raridade.get(Math.max(0, Math.min(raridade.size() - 1, raridadeAlma))));
    }

    /** A tabela empacotada no mod. */
    public static GuardiaoTabela padrao() {
        try (InputStream in = GuardiaoTabela.class.getResourceAsStream(RECURSO)) {
            // A missing resource and an unreadable one both surface as IllegalArgumentException.
            if (in == null) throw new IllegalArgumentException("guardiao_tabela_ausente");
            return ler(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("guardiao_tabela_ilegivel", e);
        }
    }

    /** A configuração do servidor, lida sem criar o arquivo. Ausente, vale a tabela do mod; inválida é recusada. */
    public static GuardiaoTabela doServidor(Path servidor) {
        Path arquivo = servidor.resolve("config").resolve("championscore").resolve(NOME);
        try {
            // A missing file falls back to the bundled table. A bad file, or a bad bundled table,
            // logs the reason and returns null instead of throwing.
            if (!Files.exists(arquivo)) return padrao();
            try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                return ler(leitor);
            }
        } catch (IOException | IllegalArgumentException invalida) {
            Diagnostics.transition("SOUL", "guardiao_tabela_invalida=" + invalida.getMessage());
            return null;
        }
    }

    /**
     * Appends a status line to linhas for each outcome: created, completed with missing keys, ok,
     * or refused. The bundled JSON is the base passed to AlmaConfigArquivo.ler, and the merged
     * JSON it returns is checked by ler; any failure returns anterior unchanged.
     */
    public static GuardiaoTabela carregarArquivo(Path servidor, List<String> linhas, GuardiaoTabela anterior) {
        Path arquivo = servidor.resolve("config").resolve("championscore").resolve(NOME);
        try {
            JsonObject base;
            try (InputStream in = GuardiaoTabela.class.getResourceAsStream(RECURSO)) {
                if (in == null) throw new IllegalArgumentException("guardiao_tabela_ausente");
                base = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            var l = AlmaConfigArquivo.ler(arquivo, base);
            if (l.criado()) linhas.add(NOME + ": criado com os padrões");
            if (!l.acrescentadas().isEmpty()) linhas.add("AVISO " + NOME + ": estava incompleto, acrescentei " + l.acrescentadas());
            GuardiaoTabela t = ler(new StringReader(l.json().toString()));
            linhas.add(NOME + ": ok");
            return t;
        } catch (IOException | RuntimeException falha) {
            linhas.add("ERRO " + NOME + ": recusado, valores anteriores mantidos: " + AlmaConfigArquivo.motivo(falha));
            return anterior;
        }
    }

    public static GuardiaoTabela ler(Reader leitor) {
        try {
            JsonObject o = JsonParser.parseReader(leitor).getAsJsonObject();
            // Unknown keys are refused at the top level and in each level row. A missing key shows
            // up as a null access below and becomes the malformed error.
            soChaves(o, Set.of("versao", "niveis", "raridade"));
            TreeMap<Integer, Base> niveis = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("niveis").entrySet()) {
                JsonObject b = e.getValue().getAsJsonObject();
                soChaves(b, Set.of("vida", "golpe", "ki", "defesa"));
                // Level keys must parse as integers; a NumberFormatException is an
                // IllegalArgumentException and so passes through unwrapped.
                niveis.put(Integer.parseInt(e.getKey()), new Base(
                    b.get("vida").getAsDouble(), b.get("golpe").getAsDouble(), b.get("ki").getAsDouble(), b.get("defesa").getAsDouble()));
            }
            List<Double> r = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("raridade")) r.add(e.getAsDouble());
            return new GuardiaoTabela(o.get("versao").getAsInt(), niveis, r);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("guardiao_tabela_malformada", e);
        }
    }

    private static void soChaves(JsonObject o, Set<String> aceitas) {
        for (String k : o.keySet()) if (!aceitas.contains(k)) throw new IllegalArgumentException("chave_desconhecida:" + k);
    }
}
