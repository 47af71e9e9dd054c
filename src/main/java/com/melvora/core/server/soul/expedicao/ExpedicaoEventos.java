/*
 * On each player login, hands the player's id to the expedition service's aoEntrar, and returns
 * silently when no core is running or it has no soul service.
 */
package com.melvora.core.server.soul.expedicao;

import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ao jogador entrar no servidor, avisa as expedicoes. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class ExpedicaoEventos {

    private ExpedicaoEventos() {}

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        if (core == null || core.souls() == null) return;
        // The call is made only when the entity level's m_5776_ answers false.
        if (!e.getEntity().m_9236_().m_5776_()) {
            core.souls().expedicoes().aoEntrar(e.getEntity().m_20148_());
        }
    }
}
