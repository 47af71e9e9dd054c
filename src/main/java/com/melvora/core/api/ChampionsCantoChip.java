/*
 * Turns a JSON object string into an immutable chip record. It rejects input over 4096 characters,
 * ids, states, icons or commands outside fixed patterns, and any value Gson cannot convert.
 * Numeric fields are clamped, tooltip lines are trimmed, and absent keys get defaults. The
 * eight-argument constructor sets contador to 0.
 */
package com.melvora.core.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Chip do Canto, montado a partir de JSON validado e limitado. */
public record ChampionsCantoChip(String id, int ordem, String icone, String estado, double fracao,
        int cor, List<String> dica, String comando, int contador) {
    public ChampionsCantoChip(String id, int ordem, String icone, String estado, double fracao,
            int cor, List<String> dica, String comando) {
        // Uses the same contador value that parse applies when the "contador" key is absent.
        this(id, ordem, icone, estado, fracao, cor, dica, comando, 0);
    }

    /**
     * Accepts 1 to 32 characters from lowercase letters, digits, underscore, dot and hyphen. A
     * null id returns false instead of throwing.
     */
    public static boolean validId(String id) { return id != null && id.matches("[a-z0-9_.-]{1,32}"); }

    public static ChampionsCantoChip parse(String json) {
        if (json == null || json.length() > 4096) throw new IllegalArgumentException("canto_size");
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // A missing id becomes "", which fails validId because at least one character is required.
        String id = o.has("id") ? o.get("id").getAsString() : "";
        if (!validId(id)) throw new IllegalArgumentException("canto_id");
        String estado = o.has("estado") ? o.get("estado").getAsString() : "inativo";
        if (!Set.of("ativo", "vence", "novo", "inativo").contains(estado))
            throw new IllegalArgumentException("canto_estado");
        String icone = o.has("icone") ? o.get("icone").getAsString() : "";
        if (!icone.matches("[a-z0-9_]{0,32}")) throw new IllegalArgumentException("canto_icone");
        String comando = o.has("comando") ? o.get("comando").getAsString() : "";
        if (!comando.matches("[a-zA-Z0-9_ :.-]{0,64}"))
            throw new IllegalArgumentException("canto_comando");
        int cor = 0xFF5CB4FF;
        // The colour is a hex string with any '#' removed, and the alpha byte is forced opaque.
        // For example, "#112233" gives 0xFF112233. Text that is not hex, or is too large for an
        // int, makes parseInt throw.
        if (o.has("cor")) cor = 0xFF000000 | Integer.parseInt(o.get("cor").getAsString().replace("#", ""), 16);
        List<String> dica = new ArrayList<>();
        if (o.has("dica")) for (JsonElement e : o.getAsJsonArray("dica")) {
            // Each line is cut to 80 characters, and the loop stops once six lines are kept.
            String l = e.getAsString(); if (l.length() > 80) l = l.substring(0, 80); dica.add(l);
            if (dica.size() >= 6) break;
        }
        // Out-of-range values are clamped rather than rejected. For example, 1.5 becomes 1.0 and
        // -2 becomes 0.
        double fracao = o.has("fracao") ? Math.max(0D, Math.min(1D, o.get("fracao").getAsDouble())) : 0D;
        int ordem = o.has("ordem") ? Math.max(0, Math.min(999, o.get("ordem").getAsInt())) : 100;
        int contador = o.has("contador")
                ? Math.max(0, Math.min(999, o.get("contador").getAsInt())) : 0;
        // The copy is unmodifiable, so callers cannot change a parsed chip's tooltip.
        return new ChampionsCantoChip(id, ordem, icone, estado, fracao, cor, List.copyOf(dica),
                comando, contador);
    }
}
