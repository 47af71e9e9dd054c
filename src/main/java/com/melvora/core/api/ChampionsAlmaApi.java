package com.melvora.core.api;

import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.soul.alma.AlmaEcos;
import com.melvora.core.server.soul.alma.AlmaRazao;

import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fronteira do Módulo R (Razão das Almas). Recebe UUID + id textual; a lógica inteira vive no
 * {@link AlmaRazao} do Core. Só responde na thread do servidor; fora dela devolve o default seguro.
 */
public final class ChampionsAlmaApi {

    private ChampionsAlmaApi() {}

    /**
     * Returns null when the Core is not running, has no soul service, or the check on
     * core.server() fails. Every public method below turns that null into its default instead of
     * throwing.
     */
    private static AlmaRazao razao() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || core.souls() == null || !core.server().m_18695_()) {
            return null;
        }
        return core.souls().almas();
    }

    /** Sem razão, distingue "Core fora do ar" (PROVIDER_UNAVAILABLE) de "peça a thread do servidor" (WRONG_THREAD). */
    private static ResultCode semRazao() {
        // This is reached only after razao() returned null, so a running Core with a soul service
        // is reported as WRONG_THREAD.
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        return core == null || core.souls() == null ? ResultCode.PROVIDER_UNAVAILABLE
                : ResultCode.WRONG_THREAD;
    }

    public static boolean disponivel() {
        AlmaRazao razao = razao();
        return razao != null && razao.disponivel();
    }

    public static AlmaView.Perfil perfil(ServerPlayer jogador) {
        AlmaRazao razao = razao();
        // A null player yields null, the same answer as an unavailable Core.
        return razao == null || jogador == null ? null : razao.perfil(jogador.m_20148_());
    }

    public static AlmaView.Elo elo(ServerPlayer jogador) {
        AlmaRazao razao = razao();
        return razao == null || jogador == null ? null : razao.elo(jogador.m_20148_());
    }

    public static AlmaView.Alma alma(UUID dono, String almaId) {
        AlmaRazao razao = razao();
        // Unlike the player-based reads, dono and almaId are passed to AlmaRazao without a null
        // check.
        return razao == null ? null : razao.alma(dono, almaId);
    }

    public static AlmaView.Cotacao cotacao(ServerPlayer jogador, String almaId) {
        AlmaRazao razao = razao();
        return razao == null || jogador == null ? null : razao.cotacao(jogador.m_20148_(), almaId);
    }

    /** Perfil de NPC declarado na definição; vazio se a definição não existe. Sem razão: vazio. */
    public static String perfilNpc(String definicao) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // This repeats razao()'s checks itself because it reads the catalog directly instead of
        // going through AlmaRazao. A null definition also gives an empty string.
        if (core == null || core.souls() == null || definicao == null || !core.server().m_18695_()) {
            return "";
        }
        // This is a linear scan of the catalog, and the first definition with an equal id wins.
        SoulDefinition def = core.souls().catalog().stream()
                .filter(d -> d.id().equals(definicao)).findFirst().orElse(null);
        return def == null ? "" : def.npcProfile();
    }

    // ===== Comandos =====

    public static ResultCode equiparElo(ServerPlayer jogador, AlmaView.SlotElo slot, String almaId, String operacao) {
        AlmaRazao razao = razao();
        // The Core check comes before the player check. With no Core, even a null player gets
        // PROVIDER_UNAVAILABLE or WRONG_THREAD rather than INVALID.
        if (razao == null) return semRazao();
        if (jogador == null) return ResultCode.INVALID;
        return razao.equiparElo(jogador.m_20148_(), slot, almaId, operacao);
    }

    public static ResultCode despertar(ServerPlayer jogador, String almaId, int estrelaEsperada,
                                       String cotacao, String operacao) {
        AlmaRazao razao = razao();
        if (razao == null) return semRazao();
        if (jogador == null) return ResultCode.INVALID;
        return razao.despertar(jogador.m_20148_(), almaId, estrelaEsperada, cotacao, operacao);
    }

    public static ResultCode dissolver(ServerPlayer jogador, String almaId, String operacao) {
        AlmaRazao razao = razao();
        if (razao == null) return semRazao();
        if (jogador == null) return ResultCode.INVALID;
        return razao.dissolver(jogador.m_20148_(), almaId, operacao);
    }

    public static ResultCode treinar(ServerPlayer jogador, String almaId, long xp, String operacao) {
        AlmaRazao razao = razao();
        if (razao == null) return semRazao();
        if (jogador == null) return ResultCode.INVALID;
        return razao.treinar(jogador.m_20148_(), almaId, xp, operacao);
    }

    public static ResultCode marcarVista(ServerPlayer jogador, String almaId) {
        AlmaRazao razao = razao();
        if (razao == null) return semRazao();
        if (jogador == null) return ResultCode.INVALID;
        return razao.marcarVista(jogador.m_20148_(), almaId);
    }

    // ===== Ganhos e recargas =====

    public static void ganharVinculo(UUID dono, String almaId, long xp, String fonte) {
        AlmaRazao razao = razao();
        // With no Core the gain is dropped silently, and the caller gets no signal.
        if (razao != null) razao.ganharVinculo(dono, almaId, xp, fonte);
    }

    public static long recargaAte(UUID dono, String chave) {
        AlmaRazao razao = razao();
        return razao == null ? 0L : razao.recargaAte(dono, chave);
    }

    public static void marcarRecarga(UUID dono, String chave, long ateEpochMs) {
        AlmaRazao razao = razao();
        if (razao != null) razao.marcarRecarga(dono, chave, ateEpochMs);
    }

    // ===== Leis do Módulo R =====

    /** Registra o provedor de ecos. */
    public static void registrarEcos(ToIntFunction<UUID> provedor) {
        // This goes straight to AlmaEcos with no Core or thread check, so it does not need a
        // running Core.
        AlmaEcos.registrar(provedor);
    }

    /** Relê a configuração das almas e devolve as linhas de relatório. Sem razão: erro. */
    public static List<String> recarregarConfig() {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // The conditions match razao(). On failure the caller still gets a one-line report instead
        // of an empty list.
        if (core == null || core.souls() == null || !core.server().m_18695_()) {
            return List.of("ERRO Core: indisponível, nada foi relido");
        }
        return core.souls().recarregarConfigAlmas();
    }

    /** Concede uma alma da definição ao dono, com recibo. Sem razão: vazio. */
    public static String presente(UUID dono, String definicao, String recibo) {
        AlmaRazao razao = razao();
        return razao == null ? "" : razao.presente(dono, definicao, recibo);
    }

    // ===== Créditos por recibo =====

    /** Crédito de FRAGMENTOS de moeda, com recibo. */
    public static ResultCode creditarFragmentos(UUID dono, long quantidade, String recibo) {
        AlmaRazao razao = razao();
        return razao == null ? semRazao() : razao.creditarFragmentos(dono, quantidade, recibo);
    }

    /** Crédito de VÍNCULO em alma, com recibo. */
    public static ResultCode creditarVinculo(UUID dono, String almaId, long xp, String recibo) {
        AlmaRazao razao = razao();
        return razao == null ? semRazao() : razao.creditarVinculo(dono, almaId, xp, recibo);
    }

    /** Leitura: a prova desta estrela já foi feita. */
    public static boolean provaFeita(String almaId, int estrelaNova) {
        AlmaRazao razao = razao();
        // Returns false when unavailable, so callers cannot tell "not done" from "no Core".
        return razao != null && razao.provaFeita(almaId, estrelaNova);
    }

    /** Registra a prova desta estrela, com recibo. */
    public static ResultCode registrarProva(String almaId, int estrelaNova, String recibo) {
        AlmaRazao razao = razao();
        return razao == null ? semRazao() : razao.registrarProva(almaId, estrelaNova, recibo);
    }

}
