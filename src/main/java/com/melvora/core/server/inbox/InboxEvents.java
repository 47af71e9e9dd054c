/*
 * On player logout, passes a value read from the leaving player's entity to
 * ChampionsInboxScriptApi.forget.
 */
package com.melvora.core.server.inbox;

import com.melvora.core.api.ChampionsInboxScriptApi;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InboxEvents {
    private InboxEvents() {}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ChampionsInboxScriptApi.forget(event.getEntity().m_20148_());
    }
}
