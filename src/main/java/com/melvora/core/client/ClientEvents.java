/*
 * Routes client Forge events into the mod's client state. Keyboard and mouse input feed the attack
 * handling in BreachDestroyClientState, the core menu key and the disarm prompt. Movement input is
 * zeroed while a disarm prompt is active, the HUD is drawn after the hotbar overlay, and client
 * ticks advance meshes, UI sessions and breach state. Signed player chat gets clan tags and, with
 * the translator on, is cancelled and re-added once translation completes. Outgoing chat is
 * chained through one shared future so messages leave in typing order. Login begins a translator
 * connection, and logout ends it and clears every per-connection client cache.
 */
package com.melvora.core.client;

import com.melvora.core.api.model.PromptDirection;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.chat.ChatTranslatorChatPresentation;
import com.melvora.core.client.chat.ChatTranslatorConfig;
import com.melvora.core.client.chat.ChatTranslatorEngine;
import com.melvora.core.client.chat.ChatTranslatorFeature;
import com.melvora.core.client.chat.ChatTranslatorModelManager;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.hud.HudToastQueue;
import com.melvora.core.client.mesh.ChampionsMeshes;
import com.melvora.core.client.soul.SoulEditClient;
import com.melvora.core.client.ui.ClientDeclarativeHuds;
import com.melvora.core.client.ui.ClientNamedHuds;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.network.NetworkHandler;
import com.melvora.core.network.UiSessionPackets;
import com.mojang.blaze3d.platform.Window;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.glfw.GLFW;

public final class ClientEvents {
    /**
     * Runs at highest priority so hand rendering is cancelled before lower-priority listeners see
     * the event whenever the soul editor asks for hidden hands.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void editorHand(RenderHandEvent e) {
        if (SoulEditClient.hidesFirstPersonHands()) e.setCanceled(true);
    }
    /**
     * Decides whether the core menu key may open the menu; suppression is set while the key is
     * pressed over a blocked screen, lifted on release and cleared on logout.
     */
    private final CoreMenuInputPolicy coreMenuInput = new CoreMenuInputPolicy();
    /**
     * Tail of the outgoing-translation chain, shared by all instances and only replaced under the
     * class lock; each sent message composes onto it, and logout resets it to a completed future
     * so new messages do not wait on old ones.
     */
    private static CompletableFuture<Void> outgoingTail = CompletableFuture.completedFuture(null);

    @SubscribeEvent
    public void key(InputEvent.Key e) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91066_ != null
                && minecraft.f_91066_.f_92096_.m_90832_(e.getKey(), e.getScanCode())) {
            if (e.getAction() == GLFW.GLFW_PRESS && BreachDestroyClientState.onAttackPressed()) return;
            if (e.getAction() == GLFW.GLFW_RELEASE && BreachDestroyClientState.onAttackReleased()) return;
        }
        boolean coreMenuKey = ClientKeyBindings.OPEN_CORE.m_90832_(e.getKey(), e.getScanCode());
        // Release is handled before the gameplay check, so suppression set over a screen is lifted
        // whenever the key comes up.
        if (coreMenuKey && e.getAction() == GLFW.GLFW_RELEASE) {
            coreMenuInput.release();
            return;
        }
        // Pressing the menu key while gameplay input is blocked suppresses opening until release
        // and drops presses already queued on the mapping.
        if (coreMenuKey && !gameplayInputAllowed(minecraft)) {
            coreMenuInput.suppressUntilRelease();
            discardCoreMenuClicks();
            return;
        }
        // Everything below reacts to presses only; repeats stop here.
        if (e.getAction() != GLFW.GLFW_PRESS) return;
        // Checked before the core menu, so a key bound to both sends the backpack command instead
        // of opening the menu.
        if (ClientKeyBindings.BACKPACK.m_90832_(e.getKey(), e.getScanCode())
                && gameplayInputAllowed(minecraft) && minecraft.m_91403_() != null) {
            minecraft.m_91403_().m_246623_("mochila");
            return;
        }
        // mayOpen is told whether a disarm prompt is active; on success the queued menu presses
        // are drained and the server is asked for the overview session.
        if (coreMenuKey && coreMenuInput.mayOpen(true, DisarmClientState.active())) {
            discardCoreMenuClicks();
            NetworkHandler.sendToServer(new UiSessionPackets.OpenRequestC2S(CoreMenuProtocol.OVERVIEW));
            return;
        }
        // Only during a disarm prompt are movement keys turned into prompt directions; any other
        // key gives null and is ignored.
        if (!DisarmClientState.active()) return;
        PromptDirection d = direction(minecraft, e.getKey(), e.getScanCode());
        if (d != null) DisarmClientState.handleDirection(d);
    }

    /**
     * True only when f_91074_ and f_91073_ are non-null, f_91080_ is null and m_91302_ returns
     * true; a null Minecraft gives false.
     */
    static boolean gameplayInputAllowed(Minecraft minecraft) {
        return minecraft != null && minecraft.f_91074_ != null && minecraft.f_91073_ != null
                && minecraft.f_91080_ == null && minecraft.m_91302_();
    }

    /**
     * Polls m_90859_ until it returns false, consuming every press queued on the core menu
     * mapping.
     */
    private static void discardCoreMenuClicks() {
        while (ClientKeyBindings.OPEN_CORE.m_90859_()) {
            // Drain queued presses of the menu key.
        }
    }

    /**
     * Mirrors the key handler for the attack button, but here a press (action 1) or release
     * (action 0) taken by BreachDestroyClientState also cancels the mouse event. During a disarm
     * prompt, releasing button 1 cancels the prompt while pressing it does nothing.
     */
    @SubscribeEvent
    public void mouse(InputEvent.MouseButton.Pre e) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91066_ != null
                && minecraft.f_91066_.f_92096_.m_90830_(e.getButton())) {
            if (e.getAction() == 1 && BreachDestroyClientState.onAttackPressed()) {
                e.setCanceled(true);
                return;
            }
            if (e.getAction() == 0 && BreachDestroyClientState.onAttackReleased()) {
                e.setCanceled(true);
                return;
            }
        }
        if (!DisarmClientState.active() || e.getButton() != 1) return;
        if (e.getAction() == GLFW.GLFW_RELEASE) DisarmClientState.cancel();
    }

    @SubscribeEvent
    public void movement(MovementInputUpdateEvent e) {
        // Only the local player's input is touched, and only during a disarm prompt: both float
        // fields become 0 and the four flags false for this update.
        if (Minecraft.m_91087_().f_91074_ != e.getEntity() || !DisarmClientState.active()) return;
        Input input = e.getInput();
        input.f_108567_ = input.f_108566_ = 0;
        input.f_108572_ = input.f_108573_ = input.f_108568_ = input.f_108569_ = false;
    }

    @SubscribeEvent
    public void render(RenderGuiOverlayEvent.Post e) {
        // Every other overlay returns early, so the HUD is drawn once per pass, right after the
        // hotbar layer.
        if (e.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Window window = e.getWindow();
        HudManager.render(e.getGuiGraphics(),
                window.m_85445_(), window.m_85446_(), e.getPartialTick());
    }

    @SubscribeEvent
    public void clientTick(TickEvent.ClientTickEvent e) {
        // The end phase alone is used, so each subsystem ticks once per client tick, in this
        // order.
        if (e.phase != TickEvent.Phase.END) return;
        ChampionsMeshes.clientTick();
        ClientUiSessions.tick();
        BreachDestroyClientState.tick();
    }

    @SubscribeEvent
    public void chatReceived(ClientChatReceivedEvent e) {
        if (!isPlayerChatEvent(e)) return; // Only signed player chat is handled here.
        var signedEvent = (ClientChatReceivedEvent.Player) (Object) e;
        // Clan tag formatting is applied to every signed player message, even when translation is
        // off or later skipped.
        e.setMessage(ClanTagPresentation.chat(signedEvent.getSender(), e.getMessage()));
        if (!ChatTranslatorFeature.enabled()) return;
        ChatTranslatorConfig config = ChatTranslatorConfig.load();
        if (!config.enabled) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        UUID sender = signedEvent.getSender();
        // Own messages are skipped unless translateOwnMessages is set; an unknown sender or local
        // id counts as someone else.
        if (!shouldTranslatePlayer(sender, minecraft.f_91074_.m_20148_(), config.translateOwnMessages)) return;
        String original = signedPlayerBody(signedEvent);
        if (original == null || original.isBlank() || original.stripLeading().startsWith("/")) return; // Skip empty messages and commands.
        String source = config.sourceLanguage;
        // effectiveTarget receives the bridge's selected language and f_92075_; how it ranks them
        // and the configured target is decided there.
        String target = config.effectiveTarget(
                ChampionsLanguageBridge.selectedLanguage(minecraft),
                minecraft.f_91066_.f_92075_);
        Component originalComponent = e.getMessage();
        // ORIGINAL mode leaves the message exactly as received.
        if (config.displayMode == ChatTranslatorConfig.DisplayMode.ORIGINAL) return;
        ChatTranslatorEngine engine = ChatTranslatorEngine.instance();
        // Messages that need no translation are left untouched instead of being cancelled and re-added.
        if (!engine.requiresTranslation(original, source, target)) return;
        // Bind both generations at receipt; a late translation must never paint a new connection/profile.
        long connection = engine.connectionGeneration();
        long revision = engine.configurationRevision();
        // Display mode and indicator are copied at receipt so the callback uses the settings in
        // force when the message arrived.
        ChatTranslatorConfig.DisplayMode displayMode = config.displayMode;
        boolean showIndicator = config.showIndicator;
        // From here the message is shown only if the callback re-adds it on the client thread
        // through execute.
        e.setCanceled(true);
        try {
            engine.translate("chat-" + minecraft.f_91074_.f_19797_, original, source, target, connection)
                    .whenComplete((result, error) -> minecraft.execute(() -> {
                        // A changed connection generation or a missing m_91403_ drops the message
                        // entirely rather than showing it on another connection.
                        if (connection != engine.connectionGeneration() || minecraft.m_91403_() == null) return;
                        // A configuration change since receipt shows the plain original instead of
                        // a translation made under older settings.
                        if (revision != engine.configurationRevision()) {
                            minecraft.f_91065_.m_93076_().m_93785_(
                                    ChatTranslatorChatPresentation.original(originalComponent));
                            return;
                        }
                        if (error == null && result != null && result.translated()) {
                            // BOTH shows original and translation together; every other mode
                            // reaching here uses translationOnly, which is given the signed event
                            // rather than the component.
                            if (displayMode == ChatTranslatorConfig.DisplayMode.BOTH) {
                                minecraft.f_91065_.m_93076_().m_93785_(
                                        ChatTranslatorChatPresentation.originalAndTranslation(
                                                originalComponent, original, result.translation(), showIndicator));
                            } else {
                                minecraft.f_91065_.m_93076_().m_93785_(
                                        ChatTranslatorChatPresentation.translationOnly(
                                                signedEvent, original, result.translation(), showIndicator));
                            }
                        } else {
                            // An error, a null result or an untranslated result falls back to the
                            // original component, so the cancelled message is still shown.
                            minecraft.f_91065_.m_93076_().m_93785_(
                                    ChatTranslatorChatPresentation.original(originalComponent));
                        }
                    }));
        } catch (Throwable ignored) {
            // If translate throws before returning a future, the cancellation is undone so the
            // message appears as received.
            e.setCanceled(false);
        }
    }

    /**
     * True only for the Player subtype; chatReceived relies on this before its cast.
     */
    static boolean isPlayerChatEvent(ClientChatReceivedEvent event) {
        return (Object) event instanceof ClientChatReceivedEvent.Player;
    }

    /**
     * Example: sender A with local player A and translateOwnMessages false gives false; sender B
     * with local A gives true; a null sender gives true.
     */
    static boolean shouldTranslatePlayer(UUID sender, UUID localPlayer, boolean translateOwnMessages) {
        return sender == null || localPlayer == null || !sender.equals(localPlayer) || translateOwnMessages;
    }

    /**
     * A null event or null signed message yields an empty string, which chatReceived treats as
     * blank and skips.
     */
    static String signedPlayerBody(ClientChatReceivedEvent.Player event) {
        return event == null || event.getPlayerChatMessage() == null
                ? "" : event.getPlayerChatMessage().m_245728_();
    }

    @SubscribeEvent
    public void chatSent(ClientChatEvent e) {
        if (!ChatTranslatorFeature.enabled()) return;
        ChatTranslatorConfig config = ChatTranslatorConfig.load();
        // Commands are never translated, and with translateOutgoing off the message goes out as
        // typed.
        if (!config.enabled || !config.translateOutgoing
                || e.getMessage().stripLeading().startsWith("/")) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or m_91403_ nothing could be sent later, so the event is left alone.
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null) return;
        String original = e.getMessage();
        if (original.isBlank()) return;
        ChatTranslatorEngine engine = ChatTranslatorEngine.instance();
        // Captured now so a send finishing after a reconnect is dropped.
        long connection = engine.connectionGeneration();
        String id = "outgoing-" + minecraft.f_91074_.f_19797_;
        String target = config.effectiveTarget(
                ChampionsLanguageBridge.selectedLanguage(minecraft), minecraft.f_91066_.f_92075_);
        // The typed message is cancelled and re-sent by the chain below, translated or, on error,
        // null result or timeout, as typed.
        e.setCanceled(true);
        try {
            synchronized (ClientEvents.class) {
                // handle turns any failure of the previous link into success, so one failed or
                // timed-out message never blocks later ones; thenCompose then starts this
                // translation only after the previous link finishes, keeping sends in typing
                // order.
                outgoingTail = outgoingTail.handle((ignored, ignoredError) -> (Void) null)
                        .thenCompose(ignored -> engine
                                .translate(id, original, config.sourceLanguage, target, connection)
                                .orTimeout(config.outgoingTimeoutMillis, TimeUnit.MILLISECONDS)
                                .handle((result, error) -> {
                                    String send = error == null && result != null && result.translated()
                                            ? result.translation() : original;
                                    // Sending runs on the client thread and only while the
                                    // connection generation still matches and m_91403_ exists.
                                    minecraft.execute(() -> {
                                        if (connection == engine.connectionGeneration() && minecraft.m_91403_() != null) {
                                            minecraft.m_91403_().m_246175_(send);
                                        }
                                    });
                                    return (Void) null;
                                }));
            }
        } catch (Throwable ignored) {
            // A failure while building the chain restores the event so the message is sent
            // normally.
            e.setCanceled(false);
        }
    }

    /**
     * The language bridge is reset and rebuilt on each login; with the translator feature on, the
     * engine begins its connection before the model manager prepares, using autoDownload from
     * config.
     */
    @SubscribeEvent public void login(ClientPlayerNetworkEvent.LoggingIn e) {
        ChampionsLanguageBridge.invalidate();
        ChampionsLanguageBridge.initialize();
        if (!ChatTranslatorFeature.enabled()) return;
        ChatTranslatorConfig config = ChatTranslatorConfig.load();
        ChatTranslatorEngine.instance().beginConnection();
        ChatTranslatorModelManager.instance().prepareInitial(config.autoDownload);
    }

    @SubscribeEvent public void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // The feature flag is read once so the engine and model manager are both handled or both
        // skipped; outgoingTail is reset under the same lock chatSent uses.
        boolean translator = ChatTranslatorFeature.enabled();
        if (translator) ChatTranslatorEngine.instance().endConnection();
        synchronized (ClientEvents.class) { outgoingTail = CompletableFuture.completedFuture(null); }
        ChampionsLanguageBridge.invalidate();
        if (translator) ChatTranslatorModelManager.instance().cancel();
        CoreClientState.clear();
        DisarmClientState.clearLocal();
        ClientUiSessions.clearLocal();
        ClientDeclarativeHuds.clear();
        ClientNamedHuds.clear();
        HudToastQueue.clear();
        ChampionsMeshes.clearForDisconnect();
        coreMenuInput.clearLocal();
    }

    /**
     * Checks f_92085_, f_92086_, f_92087_ and f_92088_ in that order for FORWARD, LEFT, BACK and
     * RIGHT; the first match wins and no match returns null.
     */
    private static PromptDirection direction(Minecraft c, int key, int scan) {
        if (c.f_91066_.f_92085_.m_90832_(key,scan)) return PromptDirection.FORWARD;
        if (c.f_91066_.f_92086_.m_90832_(key,scan)) return PromptDirection.LEFT;
        if (c.f_91066_.f_92087_.m_90832_(key,scan)) return PromptDirection.BACK;
        if (c.f_91066_.f_92088_.m_90832_(key,scan)) return PromptDirection.RIGHT;
        return null;
    }
}
