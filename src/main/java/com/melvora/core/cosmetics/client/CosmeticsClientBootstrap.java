/*
 * Wires the cosmetics client into two event buses: the bus passed to install registers the key
 * mapping, the setup work and the animation reload listener, while the global Forge bus gets the
 * per-tick key check and the logout reset. During setup, callbacks are registered with both client
 * states so that incoming snapshots open the wardrobe or the admin screen. Pressing the key only
 * sends an open request through CosmeticsNetwork; screens are opened by those callbacks, not by
 * the key handler.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.client.animation.CosmeticsAnimationResources;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class CosmeticsClientBootstrap {
    public static final KeyMapping OPEN = new KeyMapping(
            "key.championscore.cosmetics",
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.championscore");

    /**
     * Set by the first install call, so later calls return early and no listener is registered
     * twice on either bus.
     */
    private static boolean installed;

    private CosmeticsClientBootstrap() {
    }

    public static void install(IEventBus bus) {
        if (installed) return;
        installed = true;
        bus.addListener(CosmeticsClientBootstrap::keys);
        bus.addListener(CosmeticsClientBootstrap::setup);
        bus.addListener(CosmeticsClientBootstrap::reloadListeners);
        MinecraftForge.EVENT_BUS.addListener(CosmeticsClientBootstrap::tick);
        MinecraftForge.EVENT_BUS.addListener(CosmeticsClientBootstrap::logout);
    }

    private static void keys(RegisterKeyMappingsEvent event) { event.register(OPEN); }

    private static void reloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(CosmeticsAnimationResources.INSTANCE);
    }

    private static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // A reply is shown only when that same local player remains online and no wardrobe screen is open.
            CosmeticClientState.onOpen(snapshot -> {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20148_().equals(snapshot.player())
                        || GuardaRoupaPonte.aberta(minecraft.f_91080_)) return;
                // GuardaRoupaPonte.tela chooses between the new and the old wardrobe screen and
                // keeps the current screen as its parent.
                minecraft.m_91152_(GuardaRoupaPonte.tela(minecraft.f_91080_, snapshot));
            });
            CosmeticAdminClientState.onOpen(snapshot -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // Skip when there is no player or the admin screen is already open.
                if (minecraft.f_91074_ != null && !(minecraft.f_91080_ instanceof CosmeticsAdminScreen)) {
                    // The snapshot is not passed in; the admin screen reads its data from the
                    // shared controller.
                    minecraft.m_91152_(new CosmeticsAdminScreen(minecraft.f_91080_, CosmeticAdminClientState.CONTROLLER));
                }
            });
        });
    }

    private static void tick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both phases, so only END is handled to act once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // The loop drains every queued press, including presses made while the wardrobe is open,
        // which are then dropped instead of firing later.
        while (OPEN.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.m_91403_() != null
                    && !GuardaRoupaPonte.aberta(minecraft.f_91080_)) {
                CosmeticsNetwork.open();
            }
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both states are reset together so no data from this session carries over into the next
        // one.
        CosmeticClientState.disconnected();
        CosmeticAdminClientState.disconnected();
    }
}
