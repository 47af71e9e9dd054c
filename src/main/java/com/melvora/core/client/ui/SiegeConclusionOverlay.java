/*
 * Shows a client-side cinematic card when a siege phase begins or a siege concludes. accept
 * filters duplicate packets and stores at most one Show in the static current field. The HUD
 * render handler draws the white flash, the vignette tunnel and the card, and clears current when
 * its timing ends. While the Show carries a flash, the FOV and camera handlers add a short zoom
 * and shake. Phase cards wait, unstarted, until the HUD is clear. Logging out drops all state.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.network.SiegeConclusionPacket;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashSet;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SiegeConclusionOverlay {
  private static final ResourceLocation VIGNETTE =
      new ResourceLocation("minecraft", "textures/misc/vignette.png");
  /**
   * Durations share units with the clock from Util and are compared against a card's age.
   */
  private static final long FLASH_HOLD = 180L;
  private static final long FLASH_FADE = 1_700L;
  private static final long SOFT_FADE = 700L;
  private static final long CARD_IN = 420L;
  private static final long CARD_OUT = 5_300L;
  private static final long CARD_FADE = 900L;
  private static final int GOLD = 0xEBC568;
  private static final int CYAN = 0x8FE3FF;
  private static final int RED = 0xFF7A6E;
  private static final int GREY = 0x9FB3C4;
  /**
   * Phase cards have no fade-in, stay for PHASE_OUT, fade over PHASE_FADE, and are discarded if
   * they cannot start within PHASE_WAIT of arrival.
   */
  private static final long PHASE_OUT = 3_000L;
  private static final long PHASE_FADE = 700L;
  private static final long PHASE_WAIT = 10_000L;

  /**
   * A start of -1 marks a phase card still waiting to be shown. flash turns on the flash, tunnel,
   * zoom and shake effects.
   */
  private record Show(SiegeConclusionPacket packet, long received, long start,
      boolean flash, boolean phase) {
  }

  /** Recently announced siege/outcome keys, so each one is shown only once. */
  private static final LinkedHashSet<String> SEEN = new LinkedHashSet<>();

  /**
   * Only one card is tracked; a new accepted packet replaces it.
   */
  private static Show current;

  private SiegeConclusionOverlay() {}

  public static void accept(SiegeConclusionPacket packet) {
    if (packet == null || Minecraft.m_91087_().f_91074_ == null) {
      return;
    }
    // The key is siegeId:outcome, so a repeated packet returns here without changing the card.
    if (!SEEN.add(packet.siegeId() + ":" + packet.outcome())) {
      return;
    }
    // Keeps at most 32 keys, evicting the oldest by insertion order.
    while (SEEN.size() > 32) {
      SEEN.remove(SEEN.iterator().next());
    }
    long now = Util.m_137550_();
    boolean phase = !SiegeConclusionPacket.concludes(packet.outcome());
    // A phase card does not replace a conclusion card that is still on screen.
    Show playing = current;
    // A conclusion card blocks phase cards for CARD_OUT + CARD_FADE (6200) after it starts.
    if (phase && playing != null && !playing.phase() && now - playing.start() <= CARD_OUT + CARD_FADE) {
      return;
    }
    // Conclusion cards start at once and flash unless the siege was cancelled. Phase cards start
    // later, in render.
    current = phase
        ? new Show(packet, now, -1L, false, true)
        : new Show(packet, now, now, packet.outcome() != SiegeState.CANCELLED, false);
  }

  /** Attackers win on a breach or destroyed core; defenders win when defended or disarmed. */
  static boolean won(SiegeState outcome, boolean attacker) {
    return switch (outcome) {
      // Any other outcome falls to the default and counts as a win for neither side.
      case BREACHED, CORE_DESTROYED -> attacker;
      case DEFENDED, DISARMED -> !attacker;
      default -> false;
    };
  }

  private static long age() {
    // Returns -1 when nothing is shown or a phase card is still waiting; every caller treats a
    // negative age as inactive.
    return current == null || current.start() < 0L ? -1L : Util.m_137550_() - current.start();
  }

  /** White flash strength: held fully, then fading; a short faint fade when soft. */
  static float flash(long age, boolean softExposure) {
    if (age < 0L) {
      return 0.0F;
    }
    if (softExposure) {
      // For example, at age 350 this gives 0.25 × 0.5² = 0.0625, reaching 0 at 700.
      return 0.25F * (float) Math.pow(Math.max(0.0, 1.0 - age / (double) SOFT_FADE), 2.0);
    }
    if (age < FLASH_HOLD) {
      return 1.0F;
    }
    // For example, at age 1030 this gives 0.5^2.2, about 0.22, and it reaches 0 once the fade ends
    // at 1880.
    return (float) Math.pow(Math.max(0.0, 1.0 - (age - FLASH_HOLD) / (double) FLASH_FADE), 2.2);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void render(RenderGuiEvent.Post event) {
    Show show = current;
    Minecraft minecraft = Minecraft.m_91087_();
    if (show == null || minecraft.f_91074_ == null) {
      return;
    }
    // A waiting phase card starts its timer on the first frame with a clear HUD.
    if (show.phase() && show.start() < 0L) {
      long now = Util.m_137550_();
      if (now - show.received() > PHASE_WAIT) {
        current = null;
        return;
      }
      // While f_91080_ is non-null or phaseHeld is true, the card keeps waiting without drawing.
      if (minecraft.f_91080_ != null || phaseHeld(minecraft)) {
        return;
      }
      // Rebuilds the record with start set to now, so age counts from this frame.
      current = show = new Show(show.packet(), show.received(), now, false, true);
    }
    long age = age();
    long in = show.phase() ? 0L : CARD_IN;
    long out = show.phase() ? PHASE_OUT : CARD_OUT;
    long fade = show.phase() ? PHASE_FADE : CARD_FADE;
    // The conclusion card ends after 6200 and a phase card after 3700.
    if (age > out + fade) {
      current = null;
      return;
    }

    GuiGraphics graphics = event.getGuiGraphics();
    int width = graphics.m_280182_();
    int height = graphics.m_280206_();
    // Pushes the pose and lifts it to z = 400. The finally block pops it, so the early returns
    // inside the try still restore it.
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
    try {
      boolean softExposure = minecraft.f_91066_.m_231935_().m_231551_();
      float whiteAmount = show.flash() ? flash(age, softExposure) : 0.0F;
      // A sine bump that is zero until FLASH_HOLD, peaks at 0.60 at age 1380 and returns to zero
      // at 2580.
      float tunnelAmount = show.flash() && !softExposure ? (float)
          Math.sin(Math.PI * Math.min(1.0, Math.max(0.0, (age - FLASH_HOLD) / 2_400.0)))
              * 0.60F : 0.0F;
      if (tunnelAmount > 0.01F) {
        vignette(graphics, width, height, tunnelAmount);
      }
      if (whiteAmount > 0.004F) {
        graphics.m_280509_(0, 0, width, height,
            CinematicCard.argb(age < FLASH_HOLD ? 0xFFFFFF : 0xFFF6E8, whiteAmount));
      }
      // The flash and tunnel still draw while held; only the card is suppressed.
      if (phaseHeld(minecraft)) {
        return;
      }
      // Fades in over 500 after a delay of CARD_IN (0 for phase cards) and fades out over the fade
      // time after out. The lower of the two values wins.
      float in2 = CinematicCard.ease((age - in) / 500.0F);
      float out2 = 1.0F - CinematicCard.ease((float) (age - out) / fade);
      float opacity = Math.min(in2, out2);
      if (opacity <= 0.02F) {
        return;
      }

      SiegeState outcome = show.packet().outcome();
      boolean attacker = show.packet().attacker();
      // The lower-case outcome name builds the title and subtitle keys, such as
      // "championscore.siege.title.breached".
      String skill = outcome.name().toLowerCase(Locale.ROOT);
      boolean neutral = outcome == SiegeState.CANCELLED;
      boolean win = won(outcome, attacker);
      // Attacker wins are gold, defender wins cyan, losses red and cancellations grey. Phase cards
      // use the side's colour.
      int accent = show.phase() ? (attacker ? GOLD : CYAN)
          : neutral ? GREY : win ? (attacker ? GOLD : CYAN) : RED;
      int accentSoon = show.phase() ? (attacker ? 0xFFF1D6 : 0xE4F6FF)
          : neutral ? 0xE4EDF3 : win ? 0xFFF1D6 : 0xFFD9D4;
      String tag = show.phase()
          ? "championscore.siege.phase.label" + (attacker ? ".attack" : ".defend")
          : neutral ? "championscore.siege.end.label.cancelled" : "championscore.siege.end.label";
      // With reduced motion a fixed time of 10 is passed instead of the elapsed seconds.
      float time = UiMotionStyle.reducedMotion() ? 10.0F : (age - in) / 1_000.0F;
      CinematicCard.draw(graphics, minecraft.f_91062_, Component.m_237115_(tag),
          Component.m_237115_("championscore.siege.title." + skill),
          Component.m_237115_("championscore.siege.subtitle." + skill
              + (attacker ? ".attack" : ".defend")),
          width, Math.round(height * 0.32F), opacity, time, accentSoon, accent);
    } finally {
      graphics.m_280168_().m_85849_();
    }
  }

  /** The card is held back while the HUD is hidden, debug is shown, the player list is open or a death card owns the HUD. */
  private static boolean phaseHeld(Minecraft minecraft) {
    return minecraft.f_91066_.f_92062_
        || minecraft.f_91066_.f_92063_
        || minecraft.f_91066_.f_92099_.m_90857_()
        || ChampionsTabList.visible()
        || DeathCards.ownsHud();
  }

  private static void vignette(GuiGraphics graphics, int width, int height, float amount) {
    RenderSystem.disableDepthTest();
    // The state changed here is restored at the end of the method.
    RenderSystem.depthMask(false);
    RenderSystem.enableBlend();
    // Darkens the destination by the vignette texture, leaving the centre bright and the edges dark.
    RenderSystem.blendFuncSeparate(
        GlStateManager.SourceFactor.ZERO,
        GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
        GlStateManager.SourceFactor.ONE,
        GlStateManager.DestFactor.ZERO);
    // Tinting the texture by amount scales how much it darkens the screen; smaller values darken
    // less.
    graphics.m_280246_(amount, amount, amount, 1.0F);
    graphics.m_280398_(VIGNETTE, 0, 0, -90, 0.0F, 0.0F, width, height, width, height);
    graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    RenderSystem.defaultBlendFunc();
    RenderSystem.depthMask(true);
    RenderSystem.enableDepthTest();
  }

  @SubscribeEvent
  public static void fov(ComputeFovModifierEvent event) {
    Show show = current;
    if (show == null || !show.flash()) {
      return;
    }
    long age = age();
    // The zoom lasts FLASH_HOLD + 720 = 900 and only applies to flashing cards.
    if (age < 0L || age > FLASH_HOLD + 720L) {
      return;
    }
    float now = ((Number) Minecraft.m_91087_().f_91066_.m_231924_().m_231551_())
        .floatValue();
    // Narrows the modifier by at most 7%, scaled by the option value read, and eases back as the
    // age nears 900.
    event.setNewFovModifier(event.getNewFovModifier()
        * (1.0F - 0.070F * now * (1.0F - CinematicCard.ease(age / (float) (FLASH_HOLD + 720)))));
  }

  /** Short decaying camera shake after the flash, scaled by the screen effect setting. */
  @SubscribeEvent
  public static void camera(ViewportEvent.ComputeCameraAngles event) {
    Show show = current;
    Minecraft minecraft = Minecraft.m_91087_();
    if (show == null || !show.flash() || minecraft.f_91073_ == null) {
      return;
    }
    long age = age();
    // The shake lasts FLASH_HOLD + 1120 = 1300 from the card's start.
    if (age < 0L || age > FLASH_HOLD + 1_120L) {
      return;
    }
    double decay = Math.pow(1.0 - age / (double) (FLASH_HOLD + 1_120L), 2.0);
    double amplitude = 1.60 * decay
        * ((Number) minecraft.f_91066_.m_231924_().m_231551_()).doubleValue();
    if (amplitude <= 0.001) {
      return;
    }
    // t advances 0.038 radians per unit of age. Yaw mixes two sines and pitch uses a cosine at 60%
    // of the amplitude.
    double t = age / 1_000.0 * 38.0;
    event.setYaw(event.getYaw() + (float) ((Math.sin(t) + 0.5 * Math.sin(t * 1.9)) * amplitude));
    event.setPitch(event.getPitch() + (float) (Math.cos(t * 1.3) * amplitude * 0.60));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Clearing SEEN lets the same siege outcome show again in a later session.
    current = null;
    SEEN.clear();
  }
}
