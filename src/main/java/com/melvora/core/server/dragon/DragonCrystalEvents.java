/*
 * Forwards Forge events about a player and the crystal item to the crystal hunt service. Each
 * handler looks the service up when its event fires, and does nothing while the server is not
 * running or has no dragon boons. A pick-up is passed on only for a crystal item. Death, logout
 * and dimension change all call `perder`, and a toss calls `largou` with the dropped item entity.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.server.ChampionsCoreServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forwards the Forge events the crystal hunt needs (pick-up, death, logout, dimension change
 * and toss) to {@code DragonCrystalHunt}.
 */
@Mod.EventBusSubscriber(modid = "championscore")
public final class DragonCrystalEvents {
    private DragonCrystalEvents() {
    }

    private static DragonCrystalHunt hunt() {
        ChampionsCoreServer c = ChampionsCoreServer.getIfRunning();
        return c != null && c.dragonBoons() != null ? c.dragonBoons().crystal() : null;
    }

    /**
     * HIGH priority runs this before listeners at normal priority, so a pick-up the hunt claims is
     * cancelled before those listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pegar(EntityItemPickupEvent e) {
        DragonCrystalHunt h = hunt();
        if (h == null || !(e.getEntity() instanceof ServerPlayer p)
                || !DragonCrystalHunt.ehCristal(e.getItem().m_32055_())) {
            return;
        }
        // A true result from `pegar` cancels the event, which stops the normal pick-up of that
        // item.
        if (h.pegar(p, e.getItem())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void morte(LivingDeathEvent e) {
        DragonCrystalHunt h = hunt();
        // `LivingDeathEvent` fires for every living entity, so only server-side players are passed
        // on.
        if (h != null && e.getEntity() instanceof ServerPlayer p) {
            h.perder(p);
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        DragonCrystalHunt h = hunt();
        if (h != null && e.getEntity() instanceof ServerPlayer p) {
            h.perder(p);
        }
    }

    @SubscribeEvent
    public static void mundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        DragonCrystalHunt h = hunt();
        if (h != null && e.getEntity() instanceof ServerPlayer p) {
            h.perder(p);
        }
    }

    @SubscribeEvent
    public static void largou(ItemTossEvent e) {
        DragonCrystalHunt h = hunt();
        if (h == null || !(e.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        // Here `e.getEntity()` is the tossed item entity, not the player.
        h.largou(p, e.getEntity());
    }
}
