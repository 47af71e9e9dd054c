package com.melvora.core.api;

import com.melvora.core.network.CantoPacket;
import com.melvora.core.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;

/** Define e remove cantos de um jogador pelo nome, enviando o pacote ao cliente. */
public final class ChampionsCantoApi {
    private ChampionsCantoApi() {}

    /** Empilha/substitui o estado do canto {@code json} (id deriva do JSON). */
    public static boolean definir(String playerName, String json) {
        ServerPlayer p = ChampionsCombatPresentationApi.player(playerName);
        if (p == null) return false;
        // Parsing both validates the JSON and yields the id. Any runtime failure in parsing or
        // sending returns false.
        try {
            ChampionsCantoChip chip = ChampionsCantoChip.parse(json);
            NetworkHandler.sendTo(p, new CantoPacket(chip.id(), json));
            return true;
        } catch (RuntimeException bad) {
            return false;
        }
    }

    /** Tira o canto {@code id} da pilha do jogador. */
    public static boolean remover(String playerName, String id) {
        ServerPlayer p = ChampionsCombatPresentationApi.player(playerName);
        // The id is validated here because there is no JSON to derive it from.
        if (p == null || !ChampionsCantoChip.validId(id)) return false;
        // The empty JSON payload marks this packet as a removal.
        NetworkHandler.sendTo(p, new CantoPacket(id, ""));
        return true;
    }
}
