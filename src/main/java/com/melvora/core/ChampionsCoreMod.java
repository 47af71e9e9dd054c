/*
 * Sets the mod up when Forge loads it. The constructor attaches the block, creative tab, entity
 * and menu registries to the mod event bus, registers the core and builder networking, and
 * installs the server cosmetics with a permission check. On the physical client only, it then
 * hands off to ClientBootstrap, which wires key bindings, renderers, a mesh reload listener, HUD
 * layers, the corpse loot screen, the UI screen factories and the game-bus client handlers. The
 * renderer and screen bindings read entries from the registries attached first, so that
 * registration has to come before them.
 */
package com.melvora.core;

import com.melvora.core.api.ui.ClanFinderProtocol;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.builder.BuilderNetwork;
import com.melvora.core.builder.client.BuilderClientEvents;
import com.melvora.core.client.ChampionsClientUiApi;
import com.melvora.core.client.ClanFinderScreen;
import com.melvora.core.client.ClientEvents;
import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.CoreMenuScreen;
import com.melvora.core.client.death.CorpseLootScreen;
import com.melvora.core.client.death.CorpseRenderer;
import com.melvora.core.client.death.GhostHud;
import com.melvora.core.client.hud.CoreHudLayers;
import com.melvora.core.client.mesh.BaseCoreBlockEntityRenderer;
import com.melvora.core.client.mesh.FuturisticEnergyCoreBlockEntityRenderer;
import com.melvora.core.client.mesh.MeshReloadListener;
import com.melvora.core.client.ui.ClientUiRegistry;
import com.melvora.core.common.CoreBlocks;
import com.melvora.core.common.CoreCreativeTabs;
import com.melvora.core.common.CoreEntities;
import com.melvora.core.common.CoreMenus;
import com.melvora.core.cosmetics.client.CosmeticsClientBootstrap;
import com.melvora.core.cosmetics.server.CosmeticsForge;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.server.pause.PauseMenuPermissions;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("championscore")
public final class ChampionsCoreMod {

    /**
     * Only registerRenderers writes to this logger, to confirm that the renderers were bound.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Renderer");
    /**
     * Forge runs this once per mod load. The registries must go onto the mod bus here, before
     * their registry events fire, or the later get() calls in the renderer and menu bindings have
     * no entries to return.
     */
    public ChampionsCoreMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        CoreBlocks.register(modEventBus);
        CoreCreativeTabs.register(modEventBus);
        CoreEntities.register(modEventBus);
        CoreMenus.register(modEventBus);
        NetworkHandler.register();
        BuilderNetwork.register();

        // PauseMenuPermissions::has answers the permission checks, and the snapshot consumer is an
        // empty lambda that ignores every snapshot it receives.
        CosmeticsForge.install(PauseMenuPermissions::has, snapshot -> {
        });
        // unsafeRunWhenOn runs its supplier only on the physical client. The extra supplier layer
        // keeps ClientBootstrap, and the client classes it references, from being loaded on a
        // dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientBootstrap::register);
    }

    /**
     * Holds all client-only wiring so that it is reached only through the DistExecutor call above.
     */
    private static final class ClientBootstrap {

        private static void register() {
            // Preferences are loaded before any listener or screen factory is registered below.
            ChampionsClientUiApi.loadPreferences();
            IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
            CosmeticsClientBootstrap.install(modEventBus);
            modEventBus.addListener(ClientKeyBindings::register);
            // Builder keys: register key mappings similarly
            modEventBus.addListener(BuilderClientEvents::registerKeys);
            modEventBus.addListener(ClientBootstrap::registerRenderers);
            // The mesh listener joins the client resource reload cycle, so it runs again on every
            // resource reload and not only at startup.
            modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(new MeshReloadListener()));
            CoreHudLayers.register();
            GhostHud.register();
            // enqueueWork defers binding the corpse menu to its screen onto the main thread,
            // because client setup handlers may run in parallel with other mods.
            modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() ->
                MenuScreens.m_96206_(CoreMenus.CORPSE.get(), CorpseLootScreen::new)));

            // Maps the overview and clan finder protocol identifiers to the screen constructors
            // the client UI registry builds from.
            ClientUiRegistry.register(CoreMenuProtocol.OVERVIEW, CoreMenuScreen::new);
            ClientUiRegistry.register(ClanFinderProtocol.TYPE, ClanFinderScreen::new);
            // ClientEvents is registered as an instance, so its instance handlers receive events.
            // BuilderClientEvents is registered as a class, which subscribes only its static
            // handlers.
            MinecraftForge.EVENT_BUS.register(new ClientEvents());
            MinecraftForge.EVENT_BUS.register(BuilderClientEvents.class);
        }

        /**
         * The mod bus calls this during renderer registration. It binds the two core block entity
         * types and the corpse entity to their renderers, and it logs only the two block entity
         * bindings.
         */
        private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(
                CoreBlocks.BASE_CORE_BE.get(),
                BaseCoreBlockEntityRenderer::new
            );

            event.registerBlockEntityRenderer(
                CoreBlocks.FUTURISTIC_ENERGY_CORE_BE.get(),
                FuturisticEnergyCoreBlockEntityRenderer::new
            );
            event.registerEntityRenderer(CoreEntities.CORPSE.get(), CorpseRenderer::new);
            LOGGER.info("[Champions Renderer] Registered base_core BlockEntityRenderer");
            LOGGER.info("[Champions Renderer] Registered futuristic_energy_core BlockEntityRenderer");
        }
    }
}
