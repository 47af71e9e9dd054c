package com.melvora.core.server.dragon;

import com.melvora.core.server.ChampionsCoreServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bridges the one Forge event the steal channel needs to the core service.
 *
 * <p>The server is looked up lazily through {@link ChampionsCoreServer#getIfRunning()}, since the
 * handler is registered before the server is running.</p>
 */
@Mod.EventBusSubscriber(modid = "championscore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DragonAltarStealEvents {

    private DragonAltarStealEvents() {
    }

    /**
     * Lowest priority lets other handlers cancel the hit or zero the amount first, so only damage
     * that still lands breaks a channel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingHurtEvent e) {
        if (e.isCanceled() || e.getAmount() <= 0.0F
                || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Resolved lazily: this handler is live before the server is.
        ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
        // Before the dragon service exists there is no channel to break.
        if (core == null || core.dragons() == null) {
            return;
        }
        core.dragons().altarSteal().dano(p);
    }
}
