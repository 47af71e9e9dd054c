/*
 * Forge event handlers turn clan and base-core events into tutorial signals for the acting player.
 * Both handlers do nothing while no core server is running.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.api.event.BaseCoreEvent;
import com.melvora.core.api.event.ClanEvent;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore")
public final class TutorialEvents {
    private TutorialEvents() {}

    @SubscribeEvent
    public static void clan(ClanEvent event) {
        var core = ChampionsCoreServer.getIfRunning();
        // Only CREATED clan events count. The signal goes to the actor without a null check.
        if (core != null && event.type() == ClanEvent.Type.CREATED)
            core.tutorials().nativeSignal(event.actor(), "core.clan_created");
    }

    @SubscribeEvent
    public static void placement(BaseCoreEvent event) {
        var core = ChampionsCoreServer.getIfRunning();
        if (core == null || event.type() != BaseCoreEvent.Type.CREATED || event.actor() == null) return;
        ClanSnapshot clan = core.clans().snapshot(event.snapshot().clanId());
        // The signal is sent only when the actor owns the clan of the placed core. If the clan
        // lookup returns null, nothing is sent.
        if (clan != null && event.actor().equals(clan.owner()))
            core.tutorials().nativeSignal(event.actor(), "core.own_core_placed");
    }
}
