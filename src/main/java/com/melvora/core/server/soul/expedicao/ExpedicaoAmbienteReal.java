/*
 * Connects the expedition rules to the running server. Soul lookups and busy checks go to the soul
 * service and its almas component, the feature switch comes from the core configuration, and
 * combat state comes from the combat tag API. Charges split by currency: senzu goes to the NPC
 * backend and everything else to the resource bridge as zeni. TP rewards become a server command
 * built from the template held by ExpedicaoApi, and events go to the Forge bus.
 */
package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.ChampionsCombatTagApi;
import com.melvora.core.api.ResultCode;
import com.melvora.core.api.SoulNpcBackend;
import com.melvora.core.api.event.SoulEvent;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;
import com.melvora.core.server.soul.SoulService;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

public final class ExpedicaoAmbienteReal implements ExpedicaoAmbiente {

    /**
     * Resource key handed to the bridge for every non-senzu charge; the game tests register an
     * approving handler under this same key.
     */
    private static final String RECURSO_ZENI = "zeni";

    private final ChampionsCoreServer core;
    private final SoulService souls;

    public ExpedicaoAmbienteReal(ChampionsCoreServer core, SoulService souls) {
        this.core = core;
        this.souls = souls;
    }

    @Override
    public boolean almasLigadas() {
        return souls.almas().disponivel();
    }

    @Override
    public boolean expedicoesLigadas() {
        return core.config().soulExpedicoes;
    }

    @Override
    public SoulRecord alma(UUID id) {
        return souls.find(id);
    }

    @Override
    public AlmaView.Alma vista(UUID dono, String almaId) {
        return souls.almas().alma(dono, almaId);
    }

    @Override
    public boolean podeSair(SoulRecord alma) {
        // Both checks must pass: the almas component must allow a base trip, and the soul service
        // must not report the alma as busy.
        return souls.almas().podeIrParaBase(alma) && !souls.almaOcupada(alma);
    }

    @Override
    public boolean emCombate(UUID jogador) {
        return ChampionsCombatTagApi.isTagged(jogador);
    }

    @Override
    public boolean online(UUID jogador) {
        return core.server().m_6846_().m_11259_(jogador) != null;
    }

    @Override
    public long agoraMs() {
        return System.currentTimeMillis();
    }

    @Override
    public ResourceDecision cobrar(MoedaCusto moeda, UUID dono, long quantia, String recibo) {
        if (moeda == MoedaCusto.SENZU) {
            SoulNpcBackend backend = souls.backend();
            // The 64 cap keeps the cast to int exact, and a missing backend or a larger amount
            // answers UNAVAILABLE without calling anything; for example, quantia 65 returns
            // UNAVAILABLE while quantia 10 exchanges 10 under the receipt.
            return backend != null && quantia <= 64L
                    ? backend.exchangeSenzu(dono, (int) quantia, recibo)
                    : ResourceDecision.UNAVAILABLE;
        }
        // Every other currency, ZENI included, is charged as zeni with reason soul.expedicao and
        // the caller's receipt; reciboCobranca issues this very call for those currencies.
        return core.resources().chargeIdempotent(dono, RECURSO_ZENI, quantia,
                "soul.expedicao", recibo).decision();
    }

    @Override
    public ResourceDecision reciboCobranca(MoedaCusto moeda, UUID dono, long quantia, String recibo) {
        if (moeda == MoedaCusto.SENZU) {
            SoulNpcBackend backend = souls.backend();
            // Same gate as cobrar, but the backend is asked for the receipt decision instead of an
            // exchange.
            return backend != null && quantia <= 64L
                    ? backend.senzuReceipt(dono, (int) quantia, recibo)
                    : ResourceDecision.UNAVAILABLE;
        }
        return core.resources().chargeIdempotent(dono, RECURSO_ZENI, quantia,
                "soul.expedicao", recibo).decision();
    }

    @Override
    public ResultCode creditarFragmentos(UUID dono, long quantidade, String recibo) {
        return souls.almas().creditarFragmentos(dono, quantidade, recibo);
    }

    @Override
    public Runnable saidaDoElo(SqliteStore.Transaction tx, SoulRecord alma)
            throws SQLException {
        return souls.almas().estagiarSaidaDoElo(tx, alma);
    }

    @Override
    public boolean enviarTp(UUID jogador, long tp, String recibo) {
        String modelo = ExpedicaoApi.comandoTp();
        // A blank or whitespace-only template turns TP delivery off and reports false.
        if (modelo.isBlank()) return false;
        MinecraftServer server = core.server();
        // O modelo troca seus marcadores pelos valores e roda como comando
        // do servidor, sem saida.
        String linha = modelo
                .replace("{uuid}", jogador.toString())
                .replace("{tp}", Long.toString(tp))
                .replace("{recibo}", recibo);
        // The command's own result is not read, so true only means the line was dispatched; for
        // example, the template reward {uuid} {tp} {recibo} with tp 250 becomes reward, the player
        // uuid, 250 and the receipt.
        server.m_129892_().m_230957_(server.m_129893_().m_81324_(), linha);
        return true;
    }

    @Override
    public void evento(UUID almaId, UUID jogador, String estado, String operacao) {
        try {
            // Only the exception's simple class name reaches the diagnostics and its message is
            // dropped; errors that are not RuntimeException still propagate.
            MinecraftForge.EVENT_BUS.post(
                    new SoulEvent(almaId, jogador, estado, operacao));
        } catch (RuntimeException falha) {
            // Um ouvinte que falhe fica no diagnostico e nao derruba a
            // expedicao.
            Diagnostics.transition("SOUL",
                    "event_listener_failed=" + falha.getClass().getSimpleName());
        }
    }
}
