package com.melvora.core.server.pause;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entradas que mods acrescentam ao menu sem ter o layout inteiro.
 *
 * <p>Cada contribuição é UMA entrada no formato do {@code pause_menu.json},
 * com {@code category} obrigatório (o id da aba de destino), {@code before}/
 * {@code after} opcionais para posicionar e {@code translations} opcional com
 * as chaves {@code @} que a entrada usa.
 *
 * <p>Thread-safe: o conjunto é protegido por um lock e a versão é lida sem lock.
 */
public final class PauseMenuContributions {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/PauseMenu");

    /** Ceiling of a contribution: it is one entry, not a full menu. */
    public static final int MAX_JSON = 16_384;

    private static final Object LOCK = new Object();

    /** id → entrada, na ordem de registro. */
    private static final LinkedHashMap<String, JsonObject> ENTRIES = new LinkedHashMap<>();

    /** ids que vieram dos scripts: removidas por {@link #clearScripts}. */
    private static final Set<String> SCRIPT = new HashSet<>();

    /** Versão monotônica do conjunto, incrementada a cada mudança. */
    private static volatile long version;

    private PauseMenuContributions() {}

    /**
     * Valida e registra (ou substitui, pelo id) uma entrada.
     *
     * {@code null} = aceita. Texto = recusada com o motivo.
     */
    public static @Nullable String add(String json, boolean fromScript) {
        // Parsing happens outside the lock, so slow or invalid JSON never blocks other callers.
        Parsed parsed = parse(json);
        if (parsed.error() != null) {
            LOGGER.warn("Pause menu contribution refused: {}", parsed.error());
            return parsed.error();
        }
        String id = PauseMenuResolver.id(parsed.entry());
        synchronized (LOCK) {
            // Same id replaces the entry but keeps its original insertion position in the
            // LinkedHashMap.
            ENTRIES.put(id, parsed.entry());
            if (fromScript) {
                SCRIPT.add(id);
            } else {
                // Re-adding an id from a non-script source takes it out of SCRIPT, so clearScripts
                // will not remove it.
                SCRIPT.remove(id);
            }
            version++;
        }
        // The service is notified outside the lock, so its callback cannot deadlock against LOCK.
        changed();
        return null;
    }

    /** Remove pelo id; {@code true} se a entrada existia. */
    public static boolean remove(String id) {
        boolean removed;
        synchronized (LOCK) {
            removed = ENTRIES.remove(id) != null;
            // Cleared even when the entry was absent, keeping SCRIPT a subset of ENTRIES' keys.
            SCRIPT.remove(id);
            if (removed) {
                version++;
            }
        }
        if (removed) {
            changed();
        }
        return removed;
    }

    /** Remove todas as entradas que os scripts registraram; as demais continuam. */
    public static void clearScripts() {
        boolean removed = false;
        synchronized (LOCK) {
            for (String id : SCRIPT) {
                removed |= ENTRIES.remove(id) != null;
            }
            SCRIPT.clear();
            if (removed) {
                version++;
            }
        }
        if (removed) {
            changed();
        }
    }

    public static boolean contains(String id) {
        synchronized (LOCK) {
            return ENTRIES.containsKey(id);
        }
    }

    /** Versão atual do conjunto. */
    public static long version() {
        // Volatile read without the lock; it may run just ahead of a caller of snapshot().
        return version;
    }

    /**
     * Valida {@code json} como UMA contribuição: {@code ""} se for válida,
     * senão o motivo da recusa.
     */
    public static String diagnose(String json) {
        // Empty string means valid, as add() returns null for the same case.
        String error = parse(json).error();
        return error == null ? "" : error;
    }

    private record Parsed(@Nullable JsonObject entry, @Nullable String error) {}

    private static Parsed parse(String json) {
        if (json == null || json.isBlank()) {
            return new Parsed(null, "JSON vazio");
        }
        // Checked before parsing so oversized text is never handed to Gson.
        if (json.length() > MAX_JSON) {
            return new Parsed(null, "a contribuição passa de " + MAX_JSON + " caracteres");
        }
        JsonElement element;
        try {
            element = JsonParser.parseString(json);
        } catch (RuntimeException invalid) {
            // Gson wraps the underlying parse error; its cause carries the more useful message.
            Throwable cause = invalid.getCause() != null ? invalid.getCause() : invalid;
            return new Parsed(null, "JSON inválido: " + cause.getMessage());
        }
        if (!(element instanceof JsonObject entry)) {
            return new Parsed(null, "a contribuição precisa ser um objeto JSON (uma entrada)");
        }
        // The removals below act on a copy, so the stored entry keeps before, after and
        // translations for merge().
        JsonObject copy = entry.deepCopy();

        // translations, before e after não são campos da entrada: saem antes de validar
        // a entrada com a mesma função do pause_menu.json, e são conferidos à parte.
        JsonElement translations = copy.remove("translations");
        JsonElement before = copy.remove("before");
        JsonElement after = copy.remove("after");
        String problem = PauseMenuResolver.validateEntry(copy);
        if (problem != null) {
            return new Parsed(null, problem);
        }
        // Sem aba não existe destino.
        if (PauseMenuResolver.text(copy, "category") == null) {
            return new Parsed(null, "a entrada precisa de uma category (o id de uma aba)");
        }
        // null or JSON null positions are allowed; any other value must match the entry id
        // pattern.
        for (JsonElement position : new JsonElement[] {before, after}) {
            if (position != null && !position.isJsonNull()) {
                String target = PauseMenuResolver.string(position);
                if (target == null || !PauseMenuResolver.ID.matcher(target).matches()) {
                    return new Parsed(null, "before/after precisa ser o id de uma entrada");
                }
            }
        }

        if (translations != null && !translations.isJsonNull()) {
            if (!(translations instanceof JsonObject languages)) {
                return new Parsed(null, "translations precisa ser um objeto {\"@chave\": {pt_br, en_us, es_es, fr_fr}}");
            }
            for (Map.Entry<String, JsonElement> key : languages.entrySet()) {
                if (!key.getKey().startsWith("@")) {
                    return new Parsed(null, "translations." + key.getKey() + ": as chaves começam com @");
                }
                if (!(key.getValue() instanceof JsonObject values)) {
                    return new Parsed(null, "translations." + key.getKey() + " precisa ser um objeto");
                }
                for (Map.Entry<String, JsonElement> language : values.entrySet()) {
                    if (PauseMenuResolver.string(language.getValue()) == null) {
                        return new Parsed(null, "translations." + key.getKey() + "." + language.getKey()
                            + " precisa ser um texto");
                    }
                }
            }
        }
        // A fresh copy, so later changes to the caller's parsed tree cannot reach the stored
        // entry.
        return new Parsed(entry.deepCopy(), null);
    }

    /**
     * Funde as contribuições numa cópia de {@code layout}; o layout recebido
     * nunca é alterado (e volta como está se não houver contribuições).
     *
     * <ul>
     *   <li>id que o layout ou uma contribuição anterior já tem → a
     *       contribuição é ignorada;</li>
     *   <li>traduções já existentes no layout não são substituídas;</li>
     *   <li>{@code before}/{@code after} que não bata em nada → a entrada vai
     *       para o fim da lista.</li>
     * </ul>
     */
    public static JsonObject merge(JsonObject layout) {
        List<JsonObject> contributions;
        synchronized (LOCK) {
            if (ENTRIES.isEmpty()) {
                // Returns the same instance, not a copy, when there is nothing to merge.
                return layout;
            }
            contributions = new ArrayList<>(ENTRIES.size());
            for (JsonObject entry : ENTRIES.values()) {
                // Copies are taken under the lock because merge removes fields from them below.
                contributions.add(entry.deepCopy());
            }
        }

        // entries e translations são substituídos por inteiro na cópia profunda.
        JsonObject out = layout.deepCopy();
        // Ids already in the layout are taken first, so the layout always wins over contributions.
        Set<String> taken = PauseMenuResolver.ids(layout, List.of());
        List<JsonElement> entries = new ArrayList<>();
        if (out.get("entries") instanceof JsonArray array) {
            for (JsonElement element : array) {
                entries.add(element);
            }
        }
        JsonObject translations = out.get("translations") instanceof JsonObject t ? t : new JsonObject();

        for (JsonObject entry : contributions) {
            String id = PauseMenuResolver.id(entry);
            if (id == null || !taken.add(id)) {
                // id já tomada: a primeira entrada fica, esta é ignorada.
                continue;
            }
            String before = PauseMenuResolver.string(entry.remove("before"));
            String after = PauseMenuResolver.string(entry.remove("after"));
            // A contribuição não substitui chave de tradução que já existe.
            if (entry.remove("translations") instanceof JsonObject extra) {
                for (Map.Entry<String, JsonElement> key : extra.entrySet()) {
                    if (!translations.has(key.getKey())) {
                        translations.add(key.getKey(), key.getValue().deepCopy());
                    }
                }
            }
            // Default position is the end; also used when before/after match no entry.
            int at = entries.size();
            if (before != null || after != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) instanceof JsonObject other) {
                        String otherId = PauseMenuResolver.id(other);
                        // The first entry matching either before or after decides; with both
                        // given, whichever appears earlier wins. E.g. entries [a,b,c], after "a",
                        // before "c": at becomes 1.
                        if (before != null && before.equals(otherId)) { at = i; break; }
                        if (after != null && after.equals(otherId)) { at = i + 1; break; }
                    }
                }
            }
            // Later contributions see earlier ones in the list, so one can be positioned next to
            // another.
            entries.add(at, entry);
        }

        JsonArray merged = new JsonArray();
        for (JsonElement element : entries) {
            merged.add(element);
        }
        out.add("entries", merged);
        out.add("translations", translations);
        return out;
    }

    private static void changed() {
        PauseMenuService service = PauseMenuService.getIfRunning();
        if (service != null) {
            service.contributionsChanged();
        }
    }

    /** Cópia do conjunto atual, id → entrada. */
    public static Map<String, JsonObject> snapshot() {
        synchronized (LOCK) {
            Map<String, JsonObject> copy = new LinkedHashMap<>();
            ENTRIES.forEach((id, entry) -> copy.put(id, entry.deepCopy()));
            return copy;
        }
    }
}
