/*
 * Loads a JSON object from disk and fills in any keys it lacks from a default object, writing the
 * file only when it creates the file or adds keys. ler hands the merge to completar, which walks
 * nested objects and records each added key as a dotted path. Both the first creation and the
 * rewrite go through escrever. motivo turns a failure into a short text for reporting.
 */
package com.melvora.core.api.model.alma;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AlmaConfigArquivo {

    private AlmaConfigArquivo() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * json is the merged document and acrescentadas lists the dotted paths that were added, which
     * is empty when the file was just created; criado tells whether the file was missing.
     */
    public record Leitura(JsonObject json, List<String> acrescentadas, boolean criado) {
    }

    public static Leitura ler(Path arquivo, JsonObject padrao) throws IOException {
        if (!Files.exists(arquivo)) {
            escrever(arquivo, padrao);
            // A deep copy is returned, so later edits by the caller do not reach padrao.
            return new Leitura(padrao.deepCopy(), List.of(), true);
        }

        String texto = Files.readString(arquivo, StandardCharsets.UTF_8);

        // descarta o BOM, se houver
        if (!texto.isEmpty() && texto.charAt(0) == '\ufeff') {
            texto = texto.substring(1);
        }
        // Malformed text makes Gson throw here, and valid JSON that is not an object, such as an
        // array, is rejected just below.
        JsonElement lido = JsonParser.parseString(texto);
        if (!lido.isJsonObject()) {
            throw new IllegalArgumentException("n\u00e3o \u00e9 um objeto JSON");
        }
        JsonObject doc = lido.getAsJsonObject();

        List<String> faltam = new ArrayList<>();
        completar(doc, padrao, "", faltam);
        // The file is rewritten only when something was added, so a complete file is left
        // untouched.
        if (!faltam.isEmpty()) {
            escrever(arquivo, doc);
        }
        return new Leitura(doc, List.copyOf(faltam), false);
    }

    /**
     * Adds each missing key as a deep copy of its default and recurses where both sides hold an
     * object. A key present with another type, or holding an array, is kept as is. For example,
     * default {a:{b:1,c:2}} against {a:{b:5}} adds "a.c" and leaves b at 5.
     */
    public static void completar(JsonObject doc, JsonObject padrao, String prefixo, List<String> faltam) {
        for (Map.Entry<String, JsonElement> entrada : padrao.entrySet()) {
            JsonElement atual = doc.get(entrada.getKey());
            if (atual == null) {
                doc.add(entrada.getKey(), entrada.getValue().deepCopy());
                faltam.add(prefixo + entrada.getKey());
                continue;
            }

            if (atual.isJsonObject() && entrada.getValue().isJsonObject()) {
                completar(atual.getAsJsonObject(), entrada.getValue().getAsJsonObject(),
                        prefixo + entrada.getKey() + ".", faltam);
            }
        }
    }

    private static void escrever(Path arquivo, JsonObject doc) throws IOException {
        Files.createDirectories(arquivo.getParent());
        // Writes to a sibling .tmp file and then moves it over the target, so with atomic move a
        // reader sees either the old file or the new one. Without atomic move support it falls
        // back to a plain replace.
        Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(doc), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Prefers the cause's message over the wrapper's and cuts it to 160 characters, falling back
     * to the class's simple name when there is no message.
     */
    public static String motivo(Exception falha) {
        Throwable causa = falha.getCause() != null ? falha.getCause() : falha;
        String mensagem = causa.getMessage();
        return mensagem == null ? causa.getClass().getSimpleName()
                : (mensagem.length() > 160 ? mensagem.substring(0, 160) : mensagem);
    }
}
