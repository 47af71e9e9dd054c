/*
 * Loads the expedition table from the bundled JSON resource or from any Reader into an
 * ExpedicaoTabela. It rejects any key outside a fixed allow-list at the root and in each route,
 * cost and band. ler parses the root and hands each route to rota. It splits relatos into a
 * per-key map plus the separate "generica" value, and converts hour counts to milliseconds with
 * overflow-checked multiplication. Every failure reaches the caller as IllegalArgumentException:
 * those already of that type, including number-format and enum lookup errors, pass unchanged, and
 * any other runtime error is wrapped as "tabela_malformada".
 */
package com.melvora.core.server.soul.expedicao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Leitura estrita da tabela de expedições: chaves desconhecidas são rejeitadas.
 */
public final class ExpedicaoTabelaJson {
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than
     * relative to this package.
     */
    public static final String RECURSO = "/data/championscore/almas/expedicoes/tabela.json";

    private ExpedicaoTabelaJson() {}

    /**
     * A null stream means the resource is absent. The IOException catch only covers closing the
     * stream, because parse and read errors arrive from ler as runtime exceptions.
     */
    public static ExpedicaoTabela padrao() {
        try (InputStream entrada = ExpedicaoTabelaJson.class.getResourceAsStream(RECURSO)) {
            if (entrada == null) throw new IllegalArgumentException("tabela_ausente");
            return ler(new InputStreamReader(entrada, StandardCharsets.UTF_8));
        } catch (IOException falha) {
            throw new IllegalArgumentException("tabela_ilegivel", falha);
        }
    }

    public static ExpedicaoTabela ler(Reader origem) {
        try {
            // A root that is not a JSON object throws IllegalStateException here, which the outer
            // catch wraps as "tabela_malformada".
            JsonObject raiz = JsonParser.parseReader(origem).getAsJsonObject();
            // The allow-list only rejects extra keys; a missing key fails later as a null
            // dereference and is wrapped as "tabela_malformada".
            soChaves(raiz, "versao", "partidasSimultaneas", "janelaHoras", "tetoFragmentosPorJanela",
                    "tetoTpPorJanela", "rotas", "relatos");
            List<ExpedicaoTabela.Rota> rotas = new ArrayList<>();
            for (JsonElement item : raiz.getAsJsonArray("rotas"))
                rotas.add(rota(item.getAsJsonObject()));
            Map<String, Integer> relatos = new HashMap<>();
            int generico = 0;
            // "generica" is kept out of the map and stays 0 when absent.
            for (Map.Entry<String, JsonElement> item : raiz.getAsJsonObject("relatos").entrySet()) {
                if (item.getKey().equals("generica")) {
                    generico = item.getValue().getAsInt();
                    continue;
                }
                relatos.put(item.getKey(), item.getValue().getAsInt());
            }
            // Hour counts are multiplied by HORA_MS with multiplyExact, so a value whose product
            // exceeds the long range throws ArithmeticException instead of wrapping to a wrong
            // window.
            return new ExpedicaoTabela(raiz.get("versao").getAsInt(), raiz.get("partidasSimultaneas").getAsInt(),
                    Math.multiplyExact(raiz.get("janelaHoras").getAsLong(), ExpedicaoTabela.HORA_MS),
                    raiz.get("tetoFragmentosPorJanela").getAsLong(), raiz.get("tetoTpPorJanela").getAsLong(),
                    rotas, relatos, generico);
        } catch (IllegalArgumentException falha) {
            // Rethrowing first keeps deliberate messages such as "chave_desconhecida:..." and
            // "faixa_intervalo" from being rewrapped by the generic catch below.
            throw falha;
        } catch (RuntimeException falha) {
            throw new IllegalArgumentException("tabela_malformada", falha);
        }
    }

    private static ExpedicaoTabela.Rota rota(JsonObject o) {
        soChaves(o, "id", "horas", "custos", "faixas");
        List<ExpedicaoTabela.Custo> custos = new ArrayList<>();
        for (JsonElement item : o.getAsJsonArray("custos")) {
            JsonObject c = item.getAsJsonObject();
            soChaves(c, "moeda", "quantidade");
            // valueOf is case-sensitive: the string must be exactly SENZU or ZENI, and anything
            // else throws IllegalArgumentException, which passes through unwrapped.
            custos.add(new ExpedicaoTabela.Custo(MoedaCusto.valueOf(c.get("moeda").getAsString()),
                    c.get("quantidade").getAsLong()));
        }
        List<ExpedicaoTabela.Faixa> faixas = new ArrayList<>();
        for (JsonElement item : o.getAsJsonArray("faixas")) {
            JsonObject f = item.getAsJsonObject();
            soChaves(f, "peso", "fragmentos", "tp");
            JsonArray fr = f.getAsJsonArray("fragmentos"), tp = f.getAsJsonArray("tp");
            // Each band needs exactly two numbers per array; they are passed to Faixa in array
            // order, and their relative order is not checked here.
            if (fr.size() != 2 || tp.size() != 2) throw new IllegalArgumentException("faixa_intervalo");
            faixas.add(new ExpedicaoTabela.Faixa(f.get("peso").getAsInt(), fr.get(0).getAsLong(),
                    fr.get(1).getAsLong(), tp.get(0).getAsLong(), tp.get(1).getAsLong()));
        }
        return new ExpedicaoTabela.Rota(o.get("id").getAsString(),
                Math.multiplyExact(o.get("horas").getAsLong(), ExpedicaoTabela.HORA_MS), custos, faixas);
    }

    /**
     * Only the keys present are checked. For example, a band holding {"peso":1,"extra":2} fails
     * with "chave_desconhecida:extra".
     */
    private static void soChaves(JsonObject o, String... permitidas) {
        Set<String> aceitas = Set.of(permitidas);
        for (String chave : o.keySet())
            if (!aceitas.contains(chave)) throw new IllegalArgumentException("chave_desconhecida:" + chave);
    }
}
