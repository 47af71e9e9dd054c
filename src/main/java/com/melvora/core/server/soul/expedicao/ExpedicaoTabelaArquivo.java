/*
 * Builds the expedition table from the bundled resource defaults combined with the server's config
 * file. The merged JSON is parsed by ExpedicaoTabelaJson, and any failure falls back to a previous
 * table. Diagnostic lines are collected in a list rather than logged directly, so doServidor can
 * forward them afterwards.
 */
package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.model.alma.AlmaConfigArquivo;
import com.melvora.core.server.Diagnostics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Carrega a tabela de expedições do arquivo de configuração do servidor, completando-o com os padrões
 * embutidos.
 */
public final class ExpedicaoTabelaArquivo {
    public static final String NOME = "almas_expedicoes.json";

    private ExpedicaoTabelaArquivo() {
    }

    /**
     * The built-in defaults act as the fallback, so a refused file still yields a usable table.
     */
    public static ExpedicaoTabela doServidor(Path servidor) {
        List<String> linhas = new ArrayList<>();
        ExpedicaoTabela t = carregar(servidor, linhas, ExpedicaoTabelaJson.padrao());
        for (String linha : linhas) {
            Diagnostics.transition("SOUL", linha);
        }
        return t;
    }

    /**
     * Lê o arquivo; se ele for recusado, devolve {@code anterior}. As mensagens de diagnóstico vão para
     * {@code linhas}.
     */
    public static ExpedicaoTabela carregar(Path servidor, List<String> linhas, ExpedicaoTabela anterior) {
        // The file is resolved as config/championscore/almas_expedicoes.json under the server
        // directory.
        Path arquivo = servidor.resolve("config").resolve("championscore").resolve(NOME);
        try {
            JsonObject base;
            try (InputStream in = ExpedicaoTabelaArquivo.class
                    .getResourceAsStream("/data/championscore/almas/expedicoes/tabela.json")) {
                // A missing bundled resource throws here and is reported through the same refusal
                // path as a bad file.
                if (in == null) {
                    throw new IllegalArgumentException("tabela_ausente");
                }
                base = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            AlmaConfigArquivo.Leitura l = AlmaConfigArquivo.ler(arquivo, base);
            if (l.criado()) {
                linhas.add(NOME + ": criado com os padrões");
            }
            if (!l.acrescentadas().isEmpty()) {
                linhas.add("AVISO " + NOME + ": estava incompleto, acrescentei " + l.acrescentadas());
            }
            // The merged JSON is serialized and parsed again, so the config file goes through the
            // same parser and validation as any other table.
            ExpedicaoTabela t = ExpedicaoTabelaJson.ler(new StringReader(l.json().toString()));
            linhas.add(NOME + ": ok");
            return t;
        } catch (IOException | RuntimeException falha) {
            // Read errors, parse errors and validation errors all lead here, and the caller gets
            // anterior unchanged.
            linhas.add("ERRO " + NOME + ": recusado, valores anteriores mantidos: " + AlmaConfigArquivo.motivo(falha));
            return anterior;
        }
    }
}
