/*
 * Forge subscriber registered for mod "championscore" that forwards siege state changes and player
 * logins to the guardian service of the running core. Both static handlers return early when no
 * core is running or it has no soul service.
 */
package com.melvora.core.server.soul.guardiao;

import com.melvora.core.api.event.SiegeEvent;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Eventos de borda. Eles apenas repassam o acontecido ao serviço de guardiões. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class GuardiaoEventos {
    private GuardiaoEventos() {}

    @SubscribeEvent
    public static void cerco(SiegeEvent e) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Other siege event types, and changes without a snapshot, are ignored.
        if (core == null || core.souls() == null || e.type() != SiegeEvent.Type.STATE_CHANGED
                || e.snapshot() == null) return;
        core.souls().guardioes().aoCerco(e.snapshot().id(), e.snapshot().coreId(), e.snapshot().state());
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Skips the entity when m_9236_().m_5776_() is true; otherwise its m_20148_ value is
        // passed as the player id.
        if (core == null || core.souls() == null || e.getEntity().m_9236_().m_5776_()) return;
        core.souls().guardioes().aoEntrar(e.getEntity().m_20148_());
    }
}
