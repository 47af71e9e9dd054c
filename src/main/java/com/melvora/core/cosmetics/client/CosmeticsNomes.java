package com.melvora.core.cosmetics.client;

import java.util.function.Function;

/**
 * Chaves de tradução das peças e dos conjuntos do catálogo do servidor.
 *
 * <p>O padrão é <code>championscore.cosmetics.item.&lt;caminho&gt;.&lt;campo&gt;</code>, onde o
 * caminho é o id da peça sem o namespace. O nome mandado pelo servidor é o reserva de quem não tem a
 * tradução.</p>
 */
public final class CosmeticsNomes {

    public static final String ITEM = "championscore.cosmetics.item.";
    public static final String CONJUNTO = "championscore.cosmetics.collection.";

    private CosmeticsNomes() {
    }

    /**
     * Chave de um campo da peça: <code>name</code>, <code>description</code> ou qualquer outro. Tira o
     * namespace do id; devolve {@code null} quando falta id, campo ou caminho.
     */
    public static String chaveItem(String idDoItem, String campo) {
        if (idDoItem == null || campo == null || campo.isEmpty()) return null;
        // Without a colon the whole id is the path. "mod:" leaves an empty path and gives null.
        int dois = idDoItem.indexOf(':');
        String caminho = idDoItem.substring(dois + 1);
        // Example: "mod:capa" and "name" give "championscore.cosmetics.item.capa.name". Unlike
        // CosmeticItemText.key, the path is not checked against a grammar.
        return caminho.isEmpty() ? null : ITEM + caminho + "." + campo;
    }

    /** Chave do nome do conjunto, ou {@code null} sem conjunto. */
    public static String chaveConjunto(String conjunto) {
        // Example: "verao" gives "championscore.cosmetics.collection.verao.name".
        return conjunto == null || conjunto.isEmpty() ? null : CONJUNTO + conjunto + ".name";
    }

    /**
     * O nome que o jogador vê: a tradução da chave, ou o nome mandado pelo servidor quando ela falta,
     * vem em branco ou falha. Recebe o tradutor como função.
     */
    public static String resolver(String chave, String padrao, Function<String, String> traduzir) {
        // A null fallback becomes "", so the result is never null.
        String fallback = padrao == null ? "" : padrao;
        if (chave == null || traduzir == null) return fallback;
        String traduzido;
        try {
            traduzido = traduzir.apply(chave);
        } catch (RuntimeException isolado) {
            // Falha na tradução não derruba o catálogo: fica o nome do servidor.
            return fallback;
        }
        // A blank translation counts as missing. Only RuntimeException is caught; errors from the
        // translator propagate.
        return traduzido == null || traduzido.isBlank() ? fallback : traduzido;
    }
}
