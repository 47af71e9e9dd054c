/*
 * Implements the environment by delegation. Soul lookups, wound state and bond crediting go to
 * SoulService and its almas() store, siege and clan queries go to the core's managers, and player
 * checks go to core.server(). Time comes from the system clock, and events are posted on the Forge
 * event bus.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.event.SoulEvent;
import com.melvora.core.api.model.SiegeDetails;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.Diagnostics;
import com.melvora.core.server.soul.SoulRecord;
import com.melvora.core.server.soul.SoulService;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** Adaptador concreto do ambiente sobre o servidor em execução. */
public final class GuardiaoAmbienteReal implements GuardiaoAmbiente {
    private final ChampionsCoreServer core;
    private final SoulService souls;

    public GuardiaoAmbienteReal(ChampionsCoreServer core, SoulService souls) {
        this.core = core;
        this.souls = souls;
    }

    /**
     * Tells whether the soul store is available.
     */
    @Override public boolean ligada() { return souls.almas().disponivel(); }

    @Override public SoulRecord alma(UUID id) { return souls.find(id); }

    @Override public Collection<SoulRecord> daBase(UUID base) { return souls.daBase(base); }

    @Override public Cerco cerco(UUID siege) {
        SiegeDetails d = core.sieges().details(siege);
        // Returns null when the siege has no details, so callers must handle a missing siege.
        if (d == null) return null;
        SiegeSnapshot s = d.snapshot();
        // State and clan ids come from the snapshot, while rosters come from the details object.
        return new Cerco(s.state(), s.attackerClan(), s.defenderClan(), d.attackerRoster(),
                d.defenderRoster());
    }

    @Override public boolean foiMembro(UUID jogador, UUID cla, long janelaMs) {
        return core.clans().memberWithin(jogador, cla, janelaMs);
    }

    @Override public long idadeClaMs(UUID cla) {
        long at = core.clans().createdAtMillis(cla);
        // A non-positive creation time yields Long.MAX_VALUE, so such a clan counts as maximally
        // old. Clamping at 0 covers a creation time ahead of the clock, and a clan created 5000 ms
        // ago returns 5000.
        return at <= 0L ? Long.MAX_VALUE : Math.max(0L, System.currentTimeMillis() - at);
    }

    @Override public boolean mesmoIp(UUID a, UUID b) {
        ServerPlayer pa = core.server().m_6846_().m_11259_(a);
        ServerPlayer pb = core.server().m_6846_().m_11259_(b);
        // False whenever either lookup returns null; otherwise the m_9239_ values of both players
        // are compared with Objects.equals.
        return pa != null && pb != null && Objects.equals(pa.m_9239_(), pb.m_9239_());
    }

    @Override public boolean ferida(UUID alma) { return souls.almas().ferida(alma); }

    @Override public ResultCode creditarVinculo(UUID dono, String almaId, long xp, String recibo) {
        return souls.almas().creditarVinculo(dono, almaId, xp, recibo);
    }

    @Override public boolean online(UUID dono) {
        // Uses the same lookup as mesmoIp and counts a player as online when it returns non-null.
        return core.server().m_6846_().m_11259_(dono) != null;
    }

    /**
     * This is the same wall clock that idadeClaMs subtracts from.
     */
    @Override public long agoraMs() { return System.currentTimeMillis(); }

    @Override public void evento(UUID alma, UUID dono, String acao, String operacao) {
        try {
            // Runtime failures thrown by listeners are caught and recorded by exception class
            // name, so they never reach the guardian engine.
            MinecraftForge.EVENT_BUS.post(new SoulEvent(alma, dono, acao, operacao));
        } catch (RuntimeException falha) {
            Diagnostics.transition("SOUL", "event_listener_failed=" + falha.getClass().getSimpleName());
        }
    }
}
