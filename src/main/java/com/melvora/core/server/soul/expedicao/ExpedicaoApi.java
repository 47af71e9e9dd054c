package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Fachada estatica sobre as expedicoes. Sem servico, ou fora da thread do
 * servidor, responde {@code PROVIDER_UNAVAILABLE}. */
public final class ExpedicaoApi {

    private ExpedicaoApi() {}

    /**
     * Empty by default, which keeps TP delivery off until a template is set. It is volatile so a
     * value set on another thread is seen where it is read.
     */
    private static volatile String comandoTp = "";

    private static ExpedicaoServico servico() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // If any check fails the result is null, and each entry point then answers
        // PROVIDER_UNAVAILABLE, an empty projection or false.
        return core != null && core.souls() != null && core.server().m_18695_()
                ? core.souls().expedicoes() : null;
    }

    /** Envia uma alma numa missao; moeda desconhecida responde {@code INVALID}. */
    public static ExpedicaoServico.Resposta enviar(
            ServerPlayer jogador, String almaId, String rota,
            String moeda, String operacao) {
        ExpedicaoServico s = servico();
        if (s == null || jogador == null) {
            return new ExpedicaoServico.Resposta(ResultCode.PROVIDER_UNAVAILABLE, null);
        }
        MoedaCusto m;
        // valueOf throws NullPointerException on null and IllegalArgumentException on an unknown
        // name. Both become INVALID before the service is reached.
        try {
            m = MoedaCusto.valueOf(moeda);
        } catch (IllegalArgumentException | NullPointerException invalida) {
            return new ExpedicaoServico.Resposta(ResultCode.INVALID, null);
        }
        return s.enviar(jogador.m_20148_(), almaId, rota, m, operacao);
    }

    /** Recolhe uma missao do jogador. */
    public static ExpedicaoServico.Resposta receber(
            ServerPlayer jogador, String partida) {
        ExpedicaoServico s = servico();
        return s == null || jogador == null
                ? new ExpedicaoServico.Resposta(ResultCode.PROVIDER_UNAVAILABLE, null)
                : s.receber(jogador.m_20148_(), partida);
    }

    /**
     * Without a service or a player this returns an empty object, not an error code.
     */
    public static JsonObject projecao(ServerPlayer jogador) {
        ExpedicaoServico s = servico();
        return s == null || jogador == null ? new JsonObject()
                : s.projecao(jogador.m_20148_());
    }

    /** A formula do comando de TP; aceita {@code {uuid}}, {@code {tp}}
     * e {@code {recibo}}. Vazia desliga o envio. */
    public static void setComandoTp(String modelo) {
        // Null is stored as empty, so comandoTp never returns null and enviarTp can call isBlank
        // on it.
        comandoTp = modelo == null ? "" : modelo;
    }

    public static String comandoTp() {
        return comandoTp;
    }

    /** Confirma o TP do dono pelo recibo; um id invalido responde false. */
    public static boolean confirmarTp(String donoId, String recibo) {
        ExpedicaoServico s = servico();
        if (s == null || donoId == null) return false;
        try {
            // The catch also covers an IllegalArgumentException thrown by confirmarTp itself, and
            // that is reported as false too.
            return s.confirmarTp(UUID.fromString(donoId), recibo);
        } catch (IllegalArgumentException invalido) {
            return false;
        }
    }
}
