package com.melvora.core.server.soul.expedicao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.alma.AlmaView;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;

import java.sql.SQLException;
import java.util.UUID;

/** The parts of the world an expedition needs: souls, configuration, combat
 * state, time, charging, fragments, the Elo, teleport and events.
 *
 * The server implementation is {@link ExpedicaoAmbienteReal}. */
public interface ExpedicaoAmbiente {

    /**
     * Whether the almas are available at all; the real implementation asks the alma service.
     */
    boolean almasLigadas();

    boolean expedicoesLigadas();

    /** The record of the alma with this id. */
    SoulRecord alma(UUID id);

    AlmaView.Alma vista(UUID dono, String almaId);

    /** The alma may go to a base and is not busy. */
    boolean podeSair(SoulRecord alma);

    boolean emCombate(UUID jogador);

    boolean online(UUID jogador);

    /**
     * Epoch milliseconds, the same unit the rolling window in ExpedicaoConta is measured in.
     */
    long agoraMs();

    /** Charges the amount under the operation's receipt. {@code SENZU} goes
     * through the NPC backend, every other currency through the resource
     * bridge as zeni. */
    ResourceDecision cobrar(MoedaCusto moeda, UUID dono, long quantia, String recibo);

    /** The decision for a charge of this amount under the given receipt. */
    ResourceDecision reciboCobranca(MoedaCusto moeda, UUID dono, long quantia, String recibo);

    /** Credits the fragments to the owner under the run's receipt. */
    ResultCode creditarFragmentos(UUID dono, long quantidade, String recibo);

    /** Stages the alma's exit from the Elo inside the transaction and returns
     * the follow-up to run. */
    Runnable saidaDoElo(SqliteStore.Transaction transaction, SoulRecord alma) throws SQLException;

    /**
     * False means nothing was dispatched; true says nothing about whether the TP arrived.
     */
    boolean enviarTp(UUID jogador, long tp, String recibo);

    /**
     * Publishes a state change of the alma; the real implementation keeps listener failures away
     * from the caller.
     */
    void evento(UUID almaId, UUID jogador, String estado, String operacao);
}
