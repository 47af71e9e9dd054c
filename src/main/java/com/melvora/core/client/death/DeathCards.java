/*
 * Decides when a full-screen death card takes over the HUD and, while it does, cancels every
 * overlay layer except a fixed kept set. A card shows for 4.6 s after the local player becomes a
 * ghost, or for 2.2 s after revival. Both windows are measured from timestamps kept in
 * DeathClientState. While a card is up, the hotbar layer's turn is reused to draw HudManager's HUD
 * instead.
 */
package com.melvora.core.client.death;

import com.melvora.core.client.hud.HudManager;
import com.mojang.blaze3d.platform.Window;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** While a ghost or revive card is up, suppress every HUD layer except the kept ones. */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class DeathCards {
    public static final long GHOST_CARD_MS = 4_600L;
    public static final long REVIVE_CARD_MS = 2_200L;

    private static final Set<ResourceLocation> KEPT = Set.of(
            VanillaGuiOverlay.VIGNETTE.id(),
            VanillaGuiOverlay.SPYGLASS.id(),
            VanillaGuiOverlay.HELMET.id(),
            VanillaGuiOverlay.FROSTBITE.id(),
            VanillaGuiOverlay.PORTAL.id(),
            VanillaGuiOverlay.SLEEP_FADE.id(),
            VanillaGuiOverlay.TITLE_TEXT.id(),
            VanillaGuiOverlay.SUBTITLES.id(),
            VanillaGuiOverlay.DEBUG_TEXT.id(),
            VanillaGuiOverlay.FPS_GRAPH.id());

    private DeathCards() {}

    public static boolean ghostCard(long now) {
        long age = now - DeathClientState.ghostSince();
        // A ghostSince of 0 means no timestamp has been set. The age must be non-negative, so a
        // timestamp later than now shows no card. For example, ghostSince 10_000 and now 14_000
        // give an age of 4_000, which is under 4_600, so the card shows.
        return DeathClientState.ghost() && DeathClientState.ghostSince() > 0L
                && age >= 0L && age < GHOST_CARD_MS;
    }

    public static boolean reviveCard(long now) {
        long age = now - DeathClientState.revivedAt();
        return DeathClientState.revivedAt() > 0L && age >= 0L && age < REVIVE_CARD_MS;
    }

    public static boolean ownsHud() {
        Minecraft minecraft = Minecraft.m_91087_();
        // There is no card without a local player, or when either of the two option flags checked
        // here is set.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91066_.f_92063_) return false;
        long now = System.currentTimeMillis();
        return ghostCard(now) || reviveCard(now);
    }

    /**
     * LOWEST priority lets other subscribers see the event before this handler cancels it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void isolateHud(RenderGuiOverlayEvent.Pre event) {
        if (!ownsHud() || KEPT.contains(event.getOverlay().id())) return;
        event.setCanceled(true);
        // The hotbar layer is cancelled like the other layers, but its slot becomes the one point
        // per frame where HudManager draws, using the window's two dimensions and the partial
        // tick.
        if (event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            Window window = event.getWindow();
            HudManager.render(event.getGuiGraphics(), window.m_85445_(),
                    window.m_85446_(), event.getPartialTick());
        }
    }
}
