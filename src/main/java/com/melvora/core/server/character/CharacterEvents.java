/*
 * Connects Forge server events to the character roster service. Server start installs the
 * pause-menu entry, logins and logouts are forwarded, the service ticks once per server tick, and
 * pause-menu openings refresh the player's placeholder. Every handler except the start hook looks
 * up the service with getIfRunning and does nothing when it gets null. Events that arrive while no
 * service is running are therefore dropped.
 */
package com.melvora.core.server.character;

import com.melvora.core.api.event.PauseMenuOpenEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CharacterEvents {
    private CharacterEvents() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        CharacterPauseEntry.install();
    }

    /**
     * HIGH priority lets the roster handle a login before listeners at normal priority see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        CharacterRosterService service = CharacterRosterService.getIfRunning();
        if (service != null && event.getEntity() instanceof ServerPlayer player) {
            service.login(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        CharacterRosterService service = CharacterRosterService.getIfRunning();
        if (service != null && event.getEntity() instanceof ServerPlayer player) {
            service.logout(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so the service runs once per tick, after that tick's work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        CharacterRosterService service = CharacterRosterService.getIfRunning();
        if (service != null) {
            service.tick();
        }
    }

    // Refreshes the player's character placeholder whenever a pause menu opens.
    @SubscribeEvent
    public static void pauseOpened(PauseMenuOpenEvent event) {
        CharacterRosterService service = CharacterRosterService.getIfRunning();
        if (service != null) {
            service.updatePlaceholder(event.player());
        }
    }
}
