package com.melvora.core.server.soul.alma;

import com.melvora.core.api.event.CharacterDeleteEvent;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore")
public final class AlmaEventos {
    private AlmaEventos() {}

    /**
     * Quando um personagem é apagado, limpa as almas daquele slot da conta, se o servidor estiver
     * rodando.
     */
    @SubscribeEvent
    public static void personagemApagado(CharacterDeleteEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Null means no server is running; the event is then dropped and no Soul of that slot is
        // touched.
        if (core != null) {
            core.souls().almas().limparSlot(event.account(), event.slot());
        }
    }
}
