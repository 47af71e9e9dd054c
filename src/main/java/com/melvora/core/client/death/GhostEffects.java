/*
 * Drives the client-side ghost state after death. A client tick eases a shared intensity toward 1
 * or 0, loads or unloads a post-processing chain and feeds it uniforms, turns resurrect key
 * presses into packets, and spawns particles around visible ghosts. Render and sound events read
 * the same static state: they darken the screen edges, draw timed cards after becoming a ghost or
 * being revived, nudge the field of view, hide the hands, replace the death screen and pass sound
 * sources to GhostAudio. Logging out zeroes the intensity, releases audio and unloads the chain.
 */
package com.melvora.core.client.death;

import com.melvora.core.client.ClientKeyBindings;
import com.melvora.core.client.mixin.DeathScreenAccessor;
import com.melvora.core.client.mixin.GameRendererInvoker;
import com.melvora.core.client.mixin.PostChainAccessor;
import com.melvora.core.client.mixin.SoundChannelAccessor;
import com.melvora.core.client.ui.CinematicCard;
import com.melvora.core.client.ui.CoreFlash;
import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.network.DeathPackets;
import com.melvora.core.network.NetworkHandler;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GhostEffects {
    private static final ResourceLocation POST =
            new ResourceLocation("championscore", "shaders/post/ghost.json");
    private static final ResourceLocation VIGNETTE =
            new ResourceLocation("minecraft", "textures/misc/vignette.png");

    /**
     * Strength of the screen effect from 0 to 1, eased once per tick; render handlers blend it
     * with previousIntensity using the partial tick.
     */
    private static float intensity;
    private static float previousIntensity;
    /**
     * True only after ensurePost has confirmed that the active chain is this one; unloadPost does
     * nothing while it is false.
     */
    private static boolean postLoaded;
    /**
     * Whether the resurrect key counted as held on the previous ghost tick, so a press sends one
     * start packet and a release sends one stop packet.
     */
    private static boolean holding;
    /**
     * Tracks whether ghost audio was on, so GhostAudio.release runs only on the change from on to
     * off.
     */
    private static boolean audioActive;
    /**
     * Mode sent with the last start packet, or -1 if none was sent; the release packet depends on
     * it.
     */
    private static int sentMode = -1;

    private GhostEffects() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, the intensity snaps to zero and the chain is dropped so nothing
        // lingers outside a world.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            intensity = 0f;
            unloadPost(minecraft);
            return;
        }
        boolean ghost = DeathClientState.ghost();
        float target = ghost && DeathClientState.screenEffects() ? 1f : 0f;
        previousIntensity = intensity;
        // The intensity closes 3.5% of the remaining gap per tick when rising and 7% when falling.
        // From 0 toward 1 it gives 0.035, then about 0.069.
        intensity += (target - intensity) * (target > intensity ? 0.035f : 0.07f);
        // Snapping within 0.002 ends the easing, which would otherwise only approach the target.
        if (Math.abs(target - intensity) < 0.002f) {
            intensity = target;
        }
        if (intensity > 0.01f) {
            ensurePost(minecraft);
        } else {
            unloadPost(minecraft);
        }
        // Sound effects stay on while the player is a ghost; the release runs only once, when that
        // stops.
        if (ghost && DeathClientState.soundEffects()) {
            audioActive = true;
        } else if (audioActive) {
            audioActive = false;
            GhostAudio.release();
        }
        input(minecraft, ghost);
        // Wisps spawn only on ticks where the level's time counter is a multiple of 5.
        if (minecraft.f_91073_.m_46467_() % 5 == 0) {
            wisps(minecraft);
        }
    }

    // Loads the ghost post chain only when no other effect is active,
    // then feeds the current intensity and pulse into its uniforms.
    private static void ensurePost(Minecraft minecraft) {
        PostChain active = minecraft.f_91063_.m_109149_();
        boolean ours = active != null && POST.toString().equals(active.m_110022_());
        if (!ours) {
            // Another chain is active, so it is left in place and this one counts as not loaded.
            if (active != null) {
                postLoaded = false;
                return;
            }
            // A failed load is treated as not loaded. Because tick calls this every tick while the
            // intensity is above 0.01, the load is tried again.
            try {
                ((GameRendererInvoker) minecraft.f_91063_).championscore$loadEffect(POST);
            } catch (RuntimeException failure) {
                postLoaded = false;
                return;
            }
            // The chain is read again to confirm that the load installed this one.
            active = minecraft.f_91063_.m_109149_();
            if (active == null || !POST.toString().equals(active.m_110022_())) {
                postLoaded = false;
                return;
            }
        }
        postLoaded = true;
        // A sine of time over 1600 ms, mapped from -1..1 to 0..1.
        float pulse = 0.5f + 0.5f * Mth.m_14031_((System.currentTimeMillis() / 1600f));
        for (PostPass pass : ((PostChainAccessor) active).championscore$passes()) {
            pass.m_110074_().m_108960_("Intensity").m_5985_(intensity);
            pass.m_110074_().m_108960_("Pulse").m_5985_(pulse);
        }
    }

    /**
     * Shuts the effect down only if it was loaded here and is still the active chain, so a chain
     * from elsewhere survives.
     */
    private static void unloadPost(Minecraft minecraft) {
        if (!postLoaded) {
            return;
        }
        postLoaded = false;
        PostChain active = minecraft.f_91063_.m_109149_();
        if (active != null && POST.toString().equals(active.m_110022_())) {
            minecraft.f_91063_.m_109086_();
        }
    }

    private static void input(Minecraft minecraft, boolean ghost) {
        // Outside ghost mode, the loop drains every queued click so none carry over. A click sends
        // mode 3 only with no screen open and the player's own corpse in reach.
        if (!ghost) {
            while (ClientKeyBindings.RESURRECT.m_90859_()) {
                if (minecraft.f_91080_ == null && GhostHud.ownCorpseInReach(minecraft)) {
                    NetworkHandler.sendToServer(new DeathPackets.ResurrectC2S(3));
                }
            }
            holding = false;
            sentMode = -1;
            return;
        }
        // In ghost mode the held state is used instead of clicks, and an open screen counts as
        // released.
        boolean down = minecraft.f_91080_ == null && ClientKeyBindings.RESURRECT.m_90857_();
        // On the press edge the mode is worked out; a packet goes out only for a valid mode, and
        // that mode is recorded.
        if (down && !holding) {
            holding = true;
            int mode = mode(minecraft);
            if (mode >= 0) {
                NetworkHandler.sendToServer(new DeathPackets.ResurrectC2S(mode));
                sentMode = mode;
            }
        } else if (!down && holding) {
            holding = false;
            // On release, stop packet 2 is sent only if a start packet was sent.
            if (sentMode >= 0) {
                NetworkHandler.sendToServer(new DeathPackets.ResurrectC2S(2));
            }
            sentMode = -1;
        }
    }

    /**
     * Comparing squared distance against radius squared avoids a square root; with radius 4, the
     * corpse counts if the squared distance is 16 or less. A corpse in range wins (0). Otherwise 1
     * is returned when the respawn mode is not 2 and the ready time has passed. Otherwise -1,
     * which sends nothing.
     */
    private static int mode(Minecraft minecraft) {
        DeathClientState.Corpse corpse = GhostHud.nearest(minecraft);
        double radius = DeathClientState.radius();
        if (corpse != null
                && minecraft.f_91074_.m_20275_(corpse.x(), corpse.y(), corpse.z()) <= radius * radius) {
            return 0;
        }
        if (DeathClientState.respawnMode() != 2
                && System.currentTimeMillis() >= DeathClientState.spiritReadyAt()) {
            return 1;
        }
        return -1;
    }

    /**
     * Skips players who are not visible ghosts, the local player in first person, and anyone
     * beyond 48 blocks (squared 2304). Each particle appears within ±0.35 horizontally, at a
     * random height on the body, drifting up 0.012.
     */
    private static void wisps(Minecraft minecraft) {
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!DeathClientState.visibleGhost(player.m_20148_())) {
                continue;
            }
            if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            if (player.m_20280_(minecraft.f_91074_) > 48 * 48) {
                continue;
            }
            RandomSource random = player.m_217043_();
            minecraft.f_91073_.m_7106_(ParticleTypes.f_123810_,
                    player.m_20185_() + (random.m_188500_() - 0.5) * 0.7,
                    player.m_20186_() + random.m_188500_() * player.m_20206_(),
                    player.m_20189_() + (random.m_188500_() - 0.5) * 0.7,
                    0.0, 0.012, 0.0);
        }
    }

    // ---- Presentation ------------------------------------------

    @SubscribeEvent
    public static void underlay(RenderGuiEvent.Pre event) {
        // Blending the previous and current intensity by the partial tick keeps the fade smooth
        // between ticks.
        float amount = Mth.m_14179_(event.getPartialTick(), previousIntensity, intensity);
        if (amount <= 0.01f) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        float pulse = 0.5f + 0.5f * Mth.m_14031_((System.currentTimeMillis() / 1600f));
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The result is the destination times one minus the source colour, so the bright parts of
        // the vignette darken the scene. The alpha becomes the source alpha.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // The strength ranges from 0.42 to 0.50 with the pulse, scaled by the amount. Green and
        // blue use smaller factors, so they darken less, which leaves a cold tint.
        float edge = (0.42f + 0.08f * pulse) * amount;
        graphics.m_280246_(edge, edge * 0.92f, edge * 0.78f, 1f);
        graphics.m_280398_(VIGNETTE, 0, 0, -90, 0f, 0f,
                width, height, width, height);
        // Colour, blend and depth are restored so later GUI drawing is unaffected.
        graphics.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // faint cold wash over the whole screen
        graphics.m_280509_(0, 0, width, height, argb(0.06f * amount, 0x2A4A6E));
    }

    /**
     * Lowest priority draws after other handlers. The z shift of 400 lifts the cards above them,
     * and flush, push and pop in finally keep the pose stack balanced even if drawing throws.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void overlay(RenderGuiEvent.Post event) {
        long now = System.currentTimeMillis();
        if (!DeathCards.ghostCard(now) && !DeathCards.reviveCard(now)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 400f);
        try {
            cards(graphics, now);
        } finally {
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        }
    }

    private static void cards(GuiGraphics graphics, long now) {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        long sinceGhost = now - DeathClientState.ghostSince();
        if (DeathCards.ghostCard(now)) {
            // The flash fades over 700 ms and is squared. At 350 ms it is 0.5, so 0.32 × 0.25 =
            // 0.08 goes to CoreFlash.wash.
            float flash = 1f - Math.min(1f, sinceGhost / 700f);
            float wash = CoreFlash.wash(0.32f * flash * flash);
            if (wash > 0f) {
                graphics.m_280509_(0, 0, width, height, argb(wash, 0xCFEFFF));
            }
            // The card fades in from 350 ms over 900 ms and out from 3200 ms over 1400 ms. It also
            // slides up 6 pixels while fading in.
            float in = DeathText.ease((sinceGhost - 350) / 900f);
            float out = 1f - DeathText.ease((sinceGhost - 3200) / 1400f);
            float alpha = Math.min(in, out);
            if (alpha > 0.02f) {
                CinematicCard.draw(graphics, minecraft.f_91062_,
                        Component.m_237115_("championscore.death.card.label"),
                        Component.m_237115_("championscore.death.card.title"),
                        Component.m_237115_("championscore.death.card.subtitle"),
                        width, Math.round(height * 0.28f + (1f - in) * 6f), alpha,
                        sinceGhost / 1000f - 0.35f, 0xDDEFFF, 0x8FE3FF);
            }
        }
        long sinceRevive = now - DeathClientState.revivedAt();
        if (DeathCards.reviveCard(now)) {
            // The revive flash lasts 1400 ms. The card fades in over 400 ms and out from 1300 ms
            // over 900 ms.
            float flash = 1f - Math.min(1f, sinceRevive / 1400f);
            float wash = CoreFlash.wash(0.42f * flash * flash);
            if (wash > 0f) {
                graphics.m_280509_(0, 0, width, height, argb(wash, 0xFFE8B8));
            }
            float alpha = Math.min(
                    DeathText.ease(sinceRevive / 400f),
                    1f - DeathText.ease((sinceRevive - 1300) / 900f));
            if (alpha > 0.02f) {
                CinematicCard.draw(graphics, minecraft.f_91062_,
                        Component.m_237115_("championscore.death.card.revived_label"),
                        Component.m_237115_("championscore.death.card.revived"), null,
                        width, Math.round(height * 0.28f), alpha, sinceRevive / 1000f,
                        0xFFF1D6, 0xEBC568);
            }
        }
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        long now = System.currentTimeMillis();
        Options options = Minecraft.m_91087_().f_91066_;
        // An options value cut to 30% under reduced motion; zero or less turns the effect off.
        float punch = (float) ((double) options.m_231925_().m_231551_()
                * (UiMotionStyle.reducedMotion() ? 0.3 : 1.0));
        if (punch <= 0f) {
            return;
        }
        long sinceGhost = now - DeathClientState.ghostSince();
        // Right after becoming a ghost, the FOV widens by up to 10% and eases back over 1.6 s. The
        // non-negative check ignores timestamps in the future.
        if (DeathClientState.ghost() && sinceGhost >= 0 && sinceGhost < 1600) {
            event.setNewFovModifier(event.getNewFovModifier()
                    * (1f + 0.10f * punch * (1f - DeathText.ease(sinceGhost / 1600f))));
        }
        long sinceRevive = now - DeathClientState.revivedAt();
        // After a revive, the FOV narrows by up to 6% over 800 ms. A zero revivedAt means no
        // revive has happened and is skipped.
        if (DeathClientState.revivedAt() > 0 && sinceRevive >= 0 && sinceRevive < 800) {
            event.setNewFovModifier(event.getNewFovModifier()
                    * (1f - 0.06f * punch * (1f - DeathText.ease(sinceRevive / 800f))));
        }
    }

    @SubscribeEvent
    public static void hands(RenderHandEvent event) {
        // Hides the first-person hands while the player is a ghost.
        if (DeathClientState.ghost()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Opening event) {
        // Replaces the vanilla death screen unless in hardcore. A readable cause clears the
        // previous death data and is stored; otherwise the last stored cause is shown.
        if (event.getNewScreen() instanceof DeathScreen vanilla
                && !DeathClientState.hardcore()) {
            Component cause = vanilla instanceof DeathScreenAccessor accessor
                    ? accessor.championscore$causeOfDeath() : null;
            if (cause != null) {
                DeathClientState.clearDeath();
                DeathClientState.cause(cause);
            }
            event.setNewScreen(new GhostDeathScreen(DeathClientState.lastCause()));
        }
    }

    @SubscribeEvent
    public static void sound(PlaySoundSourceEvent event) {
        // Each sound source that starts while ghost sound is on is passed to GhostAudio.
        if (DeathClientState.ghost() && DeathClientState.soundEffects()) {
            GhostAudio.apply(((SoundChannelAccessor) event.getChannel()).championscore$source());
        }
    }

    @SubscribeEvent
    public static void stream(PlayStreamingSourceEvent event) {
        // Streaming sources get the same treatment as ordinary sounds.
        if (DeathClientState.ghost() && DeathClientState.soundEffects()) {
            GhostAudio.apply(((SoundChannelAccessor) event.getChannel()).championscore$source());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears shared state and audio first, then zeroes both intensities so the next render
        // draws nothing, and then drops the chain.
        DeathClientState.reset();
        GhostAudio.release();
        audioActive = false;
        previousIntensity = 0f;
        intensity = 0f;
        unloadPost(Minecraft.m_91087_());
    }

    private static int argb(float alpha, int rgb) {
        // Clamps alpha to 0..1 and scales it to 0..255 in the top byte, keeping the low 24 bits of
        // rgb. For example, 0.06 gives 15.
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24 | (rgb & 0xFFFFFF);
    }
}
