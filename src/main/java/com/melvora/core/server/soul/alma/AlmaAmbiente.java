package com.melvora.core.server.soul.alma;

import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SoulDefinition;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.soul.SoulRecord;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * O que o módulo de almas precisa perguntar ao resto do servidor e não pode
 * responder sozinho.
 */
public interface AlmaAmbiente {

    SoulDefinition definicao(String codigo);

    Collection<SoulDefinition> catalogo();

    int slotAtivo(UUID conta);

    int ecosAbertos(UUID conta);

    boolean emCombate(UUID conta);

    boolean ocupada(SoulRecord alma);

    /** Quanto o jogador já investiu nesta alma. */
    long investido(SoulRecord alma);

    /** Até quando, em milissegundos do relógio do servidor, a alma segue ferida. */
    long feridaAteMs(UUID alma);

    /** Quanto TP cada alma já consumiu. */
    Map<UUID, Long> tpGastoPorAlma();

    /** As almas com uma compra ainda pendente. */
    Set<UUID> comCompraPendente();

    /** Cobra TP da conta sob a chave financeira dada. */
    ResourceDecision cobrarTp(UUID conta, long quantia, String chaveFinanceira);

    /**
     * Same shape as cobrarTp, so either one can serve as a SoulProgressionService.Payment.
     */
    ResourceDecision reciboTp(UUID conta, long quantia, String chaveFinanceira);

    long vinculoTetoHora();

    /** Relógio do servidor. */
    long agoraMs();

    /** Grava a criação na transação dada; o Runnable devolvido aplica o efeito depois. */
    Runnable estagiarCriacao(SqliteStore.Transaction transacao, SoulRecord alma) throws SQLException;

    /**
     * Same staging contract as estagiarCriacao: write in the transaction, apply the effect through
     * the returned Runnable.
     */
    Runnable estagiarDevolvida(SqliteStore.Transaction transacao, SoulRecord alma) throws SQLException;

    void itemAbsorvido(SoulRecord alma);

    void evento(UUID conta, UUID soul, String tipo, String detalhe);
}
