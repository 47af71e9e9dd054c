/*
 * Listens on the Forge event bus and asks the running server core to resync a clan's power when
 * that clan is created or its membership changes.
 */
package com.melvora.core.server.clan;

import com.melvora.core.api.event.ClanEvent;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bridges clan creation and membership changes into the clan power sync. */
@Mod.EventBusSubscriber(modid = "championscore")
public final class ClanPowerEvents {
    private ClanPowerEvents() {
    }

    @SubscribeEvent
    public static void clan(ClanEvent event) {
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Events that arrive while no core is running, or that carry no snapshot, are dropped
        // because there is no clan id to sync.
        if (core == null || event.snapshot() == null) return;
        if (event.type() == ClanEvent.Type.CREATED || event.type() == ClanEvent.Type.MEMBERSHIP_CHANGED) {
            core.syncClanPower(event.snapshot().id());
        }
    }
}
