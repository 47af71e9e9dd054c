package com.melvora.core.server.clan;

import com.melvora.core.api.event.ClanEvent;
import com.melvora.core.api.event.SiegeEvent;
import com.melvora.core.server.ChampionsCoreServer;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Feeds siege state changes and clan dissolutions into the rank service.
 * Does nothing when the server core or its rank service is not running.
 */
@Mod.EventBusSubscriber(modid = "championscore")
public final class ClanRankEvents {

    /**
     * Only static handlers; this class is never instantiated.
     */
    private ClanRankEvents() { }

    @SubscribeEvent
    public static void siege(SiegeEvent event) {
        // Events can fire while the server core is stopped or has no rank service, so both are
        // checked first.
        var core = ChampionsCoreServer.getIfRunning();
        if (core == null || core.ranks() == null) return;
        // Only state changes are forwarded; other siege event types are ignored here.
        if (event.type() == SiegeEvent.Type.STATE_CHANGED) {
            core.ranks().siegeOutcome(event.snapshot());
        }
    }

    @SubscribeEvent
    public static void clan(ClanEvent event) {
        var core = ChampionsCoreServer.getIfRunning();
        if (core == null || core.ranks() == null) return;
        // A dissolved clan's rank entry is dropped, provided the event carries a snapshot.
        if (event.type() == ClanEvent.Type.DISSOLVED && event.snapshot() != null) {
            core.ranks().forget(event.snapshot().id());
        }
    }
}
