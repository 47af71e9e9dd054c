/*
 * Subscribes on the Forge bus to clan events, player login and logout, and pause-menu opens, and
 * forwards each one to the clan finder service and runtime. The clan and pause handlers do nothing
 * while the runtime has no service. Clan mutations update the service's state first and then mark
 * the affected players, either all online players or a clan's recruiters, through the runtime.
 * Failures in clan handling are caught and printed to standard error, so they do not escape the
 * handler.
 */
package com.melvora.core.server.clan.finder;

import com.melvora.core.api.event.ClanEvent;
import com.melvora.core.api.event.PauseMenuOpenEvent;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Forge bridges for clan mutations, login/logout and pause data. */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClanFinderEvents {
    private ClanFinderEvents() {}

    @SubscribeEvent
    public static void clan(ClanEvent event) {
        ClanFinderService service = ClanFinderRuntime.service();
        // A null snapshot is skipped because the clan id is read from it.
        if (service == null || event.snapshot() == null) return;
        java.util.UUID clan = event.snapshot().id();
        try {
            switch (event.type()) {
                case CREATED -> {
                    service.joined(event.actor(), clan);
                    ClanFinderRuntime.markAllOnline();
                }
                case MEMBERSHIP_CHANGED -> {
                    // Only the "clan.join" cause records the actor as having joined; every
                    // membership change still refreshes the clan's members.
                    if ("clan.join".equals(event.cause())) service.joined(event.actor(), clan);
                    service.membersChanged(clan);
                    ClanFinderRuntime.markAllOnline();
                }
                case ROLE_CHANGED -> service.membersChanged(clan);
                case INVITE_CHANGED -> {
                    // A "decline" cause passes false and an "expire" cause passes true to
                    // declined. Any other invite change only marks each of the clan's recruiters.
                    if ("decline".equals(event.cause()))
                        service.declined(event.actor(), clan, false);
                    else if ("expire".equals(event.cause()))
                        service.declined(event.actor(), clan, true);
                    else for (var member : service.recruiters(clan))
                        ClanFinderRuntime.mark(member);
                }
                case DISSOLVED -> {
                    service.dissolved(clan);
                    ClanFinderRuntime.markAllOnline();
                }
                case CUSTOMIZED -> ClanFinderRuntime.markAllOnline();
                // All other event types are ignored.
                default -> { }
            }
        } catch (RuntimeException failure) {
            System.err.println("[ChampionsCore][FINDER] clan event " + event.type()
                + ": " + failure);
        }
    }

    /**
     * LOW priority makes this run after subscribers at the default priority for the same login
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ClanFinderRuntime.login(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ClanFinderRuntime.logout(player);
    }

    @SubscribeEvent
    public static void pauseOpened(PauseMenuOpenEvent event) {
        if (ClanFinderRuntime.service() != null) ClanFinderPause.refresh(event.player());
    }
}
