/*
 * Keeps a daily cap on ranking points per clan using reserve, then confirm or cancel. reservar
 * holds as much of the cap's free balance as it can for one fight id. confirmar commits up to the
 * reserved amount and records the fight, and cancelar releases the hold. Each clan keeps only its
 * latest day. guardar and carregar persist confirmed points and fights only, never open
 * reservations.
 */
package com.melvora.core.server.clan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Cota diária de pontos de ranking por clã. */
final class ClanRankFaunaQuota {
    /**
     * usados is confirmed points, reservados the total held by open reservations, lutas the
     * confirmed fight ids and pendentes the fights with an open reservation.
     */
    static final class Dia {
        final long data;
        long usados;
        long reservados;
        final Set<String> lutas = new HashSet<>();
        final Set<String> pendentes = new HashSet<>();
        Dia(long data) { this.data = data; }
    }

    record Reserva(Dia dia, String luta, long pontos) { }

    private final Map<UUID, Dia> dias = new HashMap<>();

    /** Reserva apenas o saldo ainda livre até o teto. */
    Reserva reservar(UUID cla, long dia, String luta, long pontos, long teto) {
        Dia estado = dias.get(cla);
        // Um dia anterior ao já registrado não é aceito.
        if (estado != null && dia < estado.data) return null;
        if (estado == null || dia > estado.data) {
            // Moving any clan to a newer day also drops other clans' days older than the day
            // before, if they hold no reservations.
            dias.entrySet().removeIf(e -> e.getValue().data < dia - 1 && e.getValue().reservados == 0);
            estado = new Dia(dia);
            dias.put(cla, estado);
        }
        // A fight already confirmed or pending today is refused, as is any request once the cap is
        // used up.
        if (estado.lutas.contains(luta) || estado.pendentes.contains(luta) || teto <= estado.usados) return null;
        long livre = teto - estado.usados;
        if (livre <= estado.reservados || pontos <= 0) return null;
        // Example: teto 100, usados 60, reservados 30 gives livre 40, so at most 10 more; a
        // request for 25 reserves 10.
        long reserva = Math.min(pontos, livre - estado.reservados);
        estado.pendentes.add(luta);
        estado.reservados += reserva;
        return new Reserva(estado, luta, reserva);
    }

    boolean confirmar(Reserva reserva, long pontos) {
        // Going through cancelar first means a reservation commits only once; a second confirm
        // finds it no longer pending and returns false.
        if (!cancelar(reserva)) return false;
        Dia estado = reserva.dia();
        // Committed points stay between 0 and the amount reserved: with 10 reserved, confirming 15
        // adds 10 and confirming -3 adds 0.
        estado.usados += Math.max(0, Math.min(pontos, reserva.pontos()));
        estado.lutas.add(reserva.luta());
        return true;
    }

    boolean cancelar(Reserva reserva) {
        if (!reserva.dia().pendentes.remove(reserva.luta())) return false;
        reserva.dia().reservados -= reserva.pontos();
        return true;
    }

    JsonArray guardar() {
        JsonArray lista = new JsonArray();
        dias.forEach((cla, dia) -> {
            // Days without confirmed fights are skipped, so pending reservations are never
            // written.
            if (dia.lutas.isEmpty()) return;
            JsonObject item = new JsonObject();
            item.addProperty("clan", cla.toString());
            item.addProperty("dia", dia.data);
            item.addProperty("pontos", dia.usados);
            JsonArray lutas = new JsonArray();
            dia.lutas.stream().sorted().forEach(lutas::add);
            item.add("lutas", lutas);
            lista.add(item);
        });
        return lista;
    }

    void carregar(JsonElement origem) {
        dias.clear();
        if (origem == null || !origem.isJsonArray()) return;
        for (JsonElement elemento : origem.getAsJsonArray()) {
            try {
                JsonObject item = elemento.getAsJsonObject();
                UUID cla = UUID.fromString(item.get("clan").getAsString());
                Dia dia = new Dia(item.get("dia").getAsLong());
                dia.usados = Math.max(0, item.get("pontos").getAsLong());
                for (JsonElement luta : item.getAsJsonArray("lutas")) dia.lutas.add(luta.getAsString());
                // If a clan appears twice, the later day is kept, and on a tie the first one read.
                // Malformed entries are skipped by the catch below.
                dias.merge(cla, dia, (a, b) -> a.data >= b.data ? a : b);
            } catch (RuntimeException ignored) { }
        }
    }
}
