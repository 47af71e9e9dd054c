/*
 * Forwards Forge server events to PauseMenuService: server start starts it with the server
 * instance, server stop shuts it down, and tick, login and logout feed the running service. Tick
 * and logout look it up with getIfRunning and skip when it is null, while login calls get()
 * directly.
 */
package com.melvora.core.server.pause;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Liga o menu de pausa ao ciclo de vida do servidor: início, parada, fim de
 * cada tick, login e logout de jogadores.
 */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PauseMenuEvents {

    private PauseMenuEvents() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        PauseMenuService.start(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PauseMenuService.shutdown();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases; only END is handled, so the service
        // ticks once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PauseMenuService service = PauseMenuService.getIfRunning();
        if (service != null) {
            service.tick();
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof check limits the call to server players and gives the typed variable
        // login() needs.
        if (event.getEntity() instanceof ServerPlayer player) {
            PauseMenuService.get().login(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PauseMenuService service = PauseMenuService.getIfRunning();
        if (service != null && event.getEntity() instanceof ServerPlayer player) {
            // Only the player's UUID is passed to logout, not the player object.
            service.logout(player.m_20148_());
        }
    }
}
