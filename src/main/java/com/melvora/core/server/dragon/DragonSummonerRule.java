package com.melvora.core.server.dragon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Regra do invocador repetido: ligada, quem invocou por último um conjunto não pode invocá-lo de
 * novo em seguida. O padrão vem da propriedade {@code championscore.dragon.blockRepeatSummoner}
 * (ligada a menos que seja "false"); um admin pode fixá-la em {@code dragon-invocador.json}.
 */
public final class DragonSummonerRule {
    private static final String FILE = "dragon-invocador.json";
    /** Valor fixado pelo admin; null segue o padrão. */
    private static volatile Boolean fixada;
    private static volatile boolean lida;

    private DragonSummonerRule() { }

    public static boolean ligada() {
        if (!lida) recarregar();
        Boolean valor = fixada;
        return valor != null ? valor : padrao();
    }

    /** Ligada a menos que a propriedade seja "false" (sem espaços, qualquer caixa). */
    static boolean padrao() {
        return !"false".equalsIgnoreCase(String.valueOf(
                System.getProperty("championscore.dragon.blockRepeatSummoner", "true")).trim());
    }

    /** Null quando segue o padrão. */
    static Boolean fixada() {
        if (!lida) recarregar();
        return fixada;
    }

    /**
     * Fixa a regra (null volta ao padrão e apaga o arquivo). O valor só muda na memória depois de
     * gravado; devolve "ok" ou "erro_gravacao".
     */
    static String fixar(Boolean valor) {
        try {
            Path file = arquivo();
            if (valor == null) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(file.getParent());
                JsonObject json = new JsonObject();
                json.addProperty("ligada", valor);
                Files.writeString(file, json.toString());
            }
        } catch (Exception falha) {
            return "erro_gravacao";
        }
        fixada = valor;
        lida = true;
        return "ok";
    }

    /**
     * Relê o arquivo. Sem arquivo, a regra segue o padrão; um arquivo ilegível também, e isso é
     * informado no retorno ("ok", "padrao" ou "arquivo_invalido").
     */
    static String recarregar() {
        try {
            Path file = arquivo();
            if (!Files.isRegularFile(file)) {
                fixada = null;
                return "padrao";
            }
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            fixada = json.has("ligada") ? json.get("ligada").getAsBoolean() : null;
            return fixada == null ? "padrao" : "ok";
        } catch (Exception falha) {
            fixada = null;
            return "arquivo_invalido";
        } finally {
            lida = true;
        }
    }

    private static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("championscore").resolve(FILE);
    }
}
