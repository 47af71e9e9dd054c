/*
 * Declares every server capability the guardian engine uses: soul records, siege rosters, clan
 * membership and age, player presence and address comparison, wound state, bond crediting, the
 * clock and event emission. Code written against this interface can run on GuardiaoAmbienteReal or
 * on any other implementation.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.model.SiegeState;
import com.melvora.core.server.soul.SoulRecord;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Fronteira do motor de guardiões com o restante do servidor.
 */
public interface GuardiaoAmbiente {
    boolean ligada();

    SoulRecord alma(UUID id);

    Collection<SoulRecord> daBase(UUID base);

    Cerco cerco(UUID siege);

    boolean foiMembro(UUID jogador, UUID cla, long janelaMs);

    long idadeClaMs(UUID cla);

    boolean mesmoIp(UUID a, UUID b);

    boolean ferida(UUID alma);

    ResultCode creditarVinculo(UUID dono, String almaId, long xp, String recibo);

    boolean online(UUID dono);

    long agoraMs();

    void evento(UUID alma, UUID dono, String acao, String operacao);

    /**
     * Siege state and the attacking and defending clans, each with its own set of participant ids.
     */
    record Cerco(SiegeState estado, UUID claAtacante, UUID claDefensor, Set<UUID> atacantes,
            Set<UUID> defensores) {}
}
