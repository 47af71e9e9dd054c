/*
 * Loads the Soul combat balance from a JSON file in the config folder and returns report lines for
 * the operator. AlmaConfigArquivo.ler gets the code defaults as JSON and reports whether it
 * created the file or added keys. The result is deserialized and validated, and AlmaRegras.usar
 * applies it only when validation finds no errors. A rejected or unreadable file leaves the
 * previously applied values in force.
 */
package com.melvora.core.server.soul.alma;

import com.melvora.core.api.model.alma.AlmaBalanco;
import com.melvora.core.api.model.alma.AlmaConfigArquivo;
import com.melvora.core.api.model.alma.AlmaRegras;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * O balanço do combate da alma, lido de {@code almas_balanco.json} na pasta de
 * configuração. Um arquivo recusado ou ilegível mantém os valores anteriores.
 */
public final class AlmaBalancoArquivo {

    private AlmaBalancoArquivo() { }

    private static final Gson GSON = new Gson();

    public static final String NOME = "almas_balanco.json";

    public static List<String> carregar(Path pastaConfig) {
        Path arquivo = pastaConfig.resolve(NOME);
        List<String> linhas = new ArrayList<>();
        try {
            // The default AlmaBalanco serialized to JSON lets the reader create the file or fill
            // in missing keys.
            AlmaConfigArquivo.Leitura l = AlmaConfigArquivo.ler(arquivo, GSON.toJsonTree(new AlmaBalanco()).getAsJsonObject());
            if (l.criado()) linhas.add(NOME + ": criado com os padrões");
            if (!l.acrescentadas().isEmpty())
                linhas.add(NOME + ": acrescentei " + l.acrescentadas());
            AlmaBalanco b = GSON.fromJson(l.json(), AlmaBalanco.class);
            List<String> erros = b.validar();
            if (!erros.isEmpty()) {
                linhas.add("ERRO " + NOME + ": recusado, valores anteriores mantidos: "
                        + String.join("; ", erros));
                return linhas; // os valores em uso seguem valendo
            }
            // This is the only point where the balance takes effect, so every earlier return or
            // exception leaves the rules unchanged.
            AlmaRegras.usar(b);
            for (String aviso : b.avisos()) linhas.add("AVISO " + NOME + ": " + aviso);
            linhas.add(NOME + ": ok");
        } catch (Exception falha) {
            linhas.add("ERRO " + NOME
                    + ": ilegível, valores anteriores mantidos: "
                    + AlmaConfigArquivo.motivo(falha));
        }
        return linhas;
    }

    /** Os padrões de código, como JSON. */
    static JsonObject padrao() {
        return GSON.toJsonTree(new AlmaBalanco()).getAsJsonObject();
    }
}
