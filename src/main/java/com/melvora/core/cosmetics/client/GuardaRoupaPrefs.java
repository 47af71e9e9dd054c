/*
 * Keeps one player's wardrobe favourites and seen item ids in memory, loaded once by de and
 * written back by salvar. The sujo flag records any change since the last successful write, so
 * salvar does nothing when nothing changed. With no readable file, the first novas call marks
 * every snapshot item as seen and reports none; later calls report ids not yet seen.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferências locais do guarda-roupa, por jogador: favoritos e peças já vistas (o selo de
 * novo). Ficam em {@code <jogo>/championscore/guarda-roupa/<uuid>.json}; nada vai ao servidor.
 */
public final class GuardaRoupaPrefs {

    private static final Logger LOG = LoggerFactory.getLogger("ChampionsCore/Cosmetics");
    private static final String PASTA = "championscore/guarda-roupa";

    private final Path arquivo;
    private final Set<String> favoritos = new LinkedHashSet<>();
    private final Set<String> vistas = new LinkedHashSet<>();
    /** Sem arquivo ainda: a primeira vitrine vira a base, e nada dela aparece como novo. */
    private boolean semBase;
    /**
     * Set by every change that must reach disk and cleared only after a successful write.
     */
    private boolean sujo;

    private GuardaRoupaPrefs(Path arquivo) {
        this.arquivo = arquivo;
    }

    /** Carrega as preferências do jogador; arquivo ausente ou torto começa vazio. */
    public static GuardaRoupaPrefs de(UUID jogador) {
        GuardaRoupaPrefs prefs = new GuardaRoupaPrefs(FMLPaths.GAMEDIR.get().resolve(PASTA).resolve(jogador + ".json"));
        if (!Files.isRegularFile(prefs.arquivo)) {
            prefs.semBase = true;
            return prefs;
        }
        try {
            // A root that is not a JSON object makes getAsJsonObject throw, which the catch below
            // treats like a parse failure.
            JsonObject raiz = JsonParser.parseString(Files.readString(prefs.arquivo, StandardCharsets.UTF_8)).getAsJsonObject();
            ler(raiz, "favoritos", prefs.favoritos);
            ler(raiz, "vistas", prefs.vistas);
        } catch (IOException | RuntimeException ruim) {
            LOG.warn("Cosmetics: preferências locais ilegíveis em {}; começando do zero", prefs.arquivo, ruim);
            // Clearing both sets means a failed load never leaves part of the file's content
            // behind.
            prefs.favoritos.clear();
            prefs.vistas.clear();
            prefs.semBase = true;
        }
        return prefs;
    }

    /** Peças do snapshot que o jogador ainda não viu. */
    public Set<String> novas(Cosmetics.Snapshot snapshot) {
        Set<String> saida = new LinkedHashSet<>();
        for (Cosmetics.ResolvedItem resolvida : snapshot.resolvedItems()) {
            String id = resolvida.item().id();
            // Example: a first call with items a and b returns an empty set and marks both seen; a
            // later call with a, b and c returns only c.
            if (semBase) {
                if (vistas.add(id)) sujo = true;
            } else if (!vistas.contains(id)) {
                // Returned ids are not marked as seen here; that only happens through ver.
                saida.add(id);
            }
        }
        // Cleared even when the snapshot had no items, so the baseline is taken only once.
        semBase = false;
        return saida;
    }

    public Set<String> favoritos() {
        return Set.copyOf(favoritos);
    }

    /** Marca as peças como vistas. */
    public void ver(Set<String> ids) {
        for (String id : ids) {
            if (id != null && vistas.add(id)) sujo = true;
        }
    }

    /** Liga ou desliga o favorito; devolve se ficou ligado. */
    public boolean alternarFavorito(String id) {
        // The toggle always changes the set, so the dirty flag is set unconditionally.
        boolean ligou = favoritos.add(id);
        if (!ligou) favoritos.remove(id);
        sujo = true;
        return ligou;
    }

    /** Grava se algo mudou, trocando o arquivo de uma vez (temporário e move). */
    public void salvar() {
        if (!sujo) return;
        JsonObject raiz = new JsonObject();
        raiz.add("favoritos", lista(favoritos));
        raiz.add("vistas", lista(vistas));
        try {
            Files.createDirectories(arquivo.getParent());
            // The temporary file sits beside the target, named with a .tmp suffix, so the move
            // stays within one folder.
            Path temporario = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
            Files.writeString(temporario, raiz.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException semAtomico) {
                Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING);
            }
            // Left set on failure, so the next salvar tries again.
            sujo = false;
        } catch (IOException falha) {
            LOG.warn("Cosmetics: não deu para gravar as preferências locais em {}", arquivo, falha);
        }
    }

    private static void ler(JsonObject raiz, String chave, Set<String> destino) {
        // A missing key or a value that is not an array leaves the set untouched.
        if (!(raiz.get(chave) instanceof JsonArray lista)) return;
        for (JsonElement valor : lista) {
            // Objects, arrays and JSON null are skipped; numbers and booleans are kept as their
            // string form.
            if (valor.isJsonPrimitive()) destino.add(valor.getAsString());
        }
    }

    private static JsonArray lista(Set<String> ids) {
        JsonArray saida = new JsonArray();
        ids.forEach(saida::add);
        return saida;
    }
}
