/*
 * Holds packed ARGB color constants and helpers that build, scale and blend them, plus GuiGraphics
 * routines that fill cut-corner plates for panels, headers and labels; the text helpers all route
 * through ChampionsPresentationTheme.text.
 */
package com.melvora.core.builder.client.ui;

import com.melvora.core.client.ChampionsPresentationTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shared colors and drawing helpers for the Builder rail and overlays. */
public final class BuilderTheme {
  // UI color roles.
  public static final int GOLD = 0xFFEBC568;
  public static final int CYAN = 0xFF94CFE2;
  public static final int TEXT = 0xFFE4EDF3;
  public static final int MUTED = 0xFF8C9DAC;
  public static final int RED = 0xFFE86A5F;
  public static final int GREEN = 0xFF7FD69A;
  public static final int ORANGE = 0xFFF0A35A;

  public static final int PANEL = alpha(0x101B27, 0.94f);
  public static final int PANEL_SOFT = alpha(0x101B27, 0.82f);
  public static final int HEADER = 0x451F3547;
  public static final int FACE = 0xD5192937;
  public static final int FACE_HOVER = 0xF02B4253;
  public static final int FACE_SELECTED = 0xED253A49;
  public static final int FACE_DISABLED = 0x90131F2A;
  public static final int FIELD = 0xE00B141D;
  public static final int DIVIDER = 0x332B4253;

  private BuilderTheme() {}

  /**
   * Clamps opacity to 0..1, scales it to 0..255 and replaces the top byte; 0.94 gives round(239.7)
   * = 240, so PANEL is 0xF0101B27.
   */
  public static int alpha(int rgb, float opacity) {
    int value = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
    return (value << 24) | (rgb & 0x00FFFFFF);
  }

  public static int withAlpha(int argb, float multiplier) {
    // Scales the existing alpha rather than replacing it: 0xFF times 0.24 gives round(61.2) = 61.
    return alpha(argb, ((argb >>> 24) / 255f) * multiplier);
  }

  public static int mix(int from, int to, float amount) {
    // Blends each channel separately; halfway from alpha 0xD5 (213) to 0xF0 (240) gives
    // round(226.5) = 227.
    amount = Math.max(0f, Math.min(1f, amount));
    int fa = (from >>> 24), fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
    int ta = (to >>> 24), tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
    return (Math.round(fa + (ta - fa) * amount) << 24)
        | (Math.round(fr + (tr - fr) * amount) << 16)
        | (Math.round(fg + (tg - fg) * amount) << 8)
        | Math.round(fb + (tb - fb) * amount);
  }

  /**
   * Fills a rectangle whose top-left and bottom-right corners are cut diagonally
   * by up to {@code cut} pixels.
   */
  public static void plate(GuiGraphics g, int x, int y, int w, int h, int color, int cut) {
    if (w <= 0 || h <= 0) {
      return;
    }
    // Limited to half the shorter side so the two cut strips never overlap; with cut 3, the
    // outermost top and bottom rows are 3 pixels shorter, then 2, then 1.
    int actualCut = Math.min(cut, Math.min(w, h) / 2);
    g.m_280509_(x, y + actualCut, x + w, y + h - actualCut, color);
    for (int i = 0; i < actualCut; i++) {
      g.m_280509_(x + actualCut - i, y + i, x + w, y + i + 1, color);
      g.m_280509_(x, y + h - i - 1, x + w - actualCut + i, y + h - i, color);
    }
  }

  public static void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
    plate(g, x, y, w, h, PANEL, 4);
    // The brighter top segment is drawn last, so it covers the start of this fainter line.
    g.m_280509_(x + 8, y, x + w - 4, y + 1, withAlpha(accent, 0.24f));
    g.m_280509_(x, y + 6, x + 1, y + Math.min(h - 4, 24), withAlpha(accent, 0.60f));
    g.m_280509_(x + 5, y, x + Math.min(w - 4, 31), y + 1, withAlpha(accent, 0.72f));
  }

  public static void softPanel(GuiGraphics g, int x, int y, int w, int h) {
    plate(g, x, y, w, h, PANEL_SOFT, 3);
  }

  public static void header(GuiGraphics g, int x, int y, int w, int h) {
    plate(g, x, y, w, h, HEADER, 3);
  }

  public static int face(float hover, boolean selected, boolean enabled) {
    // Disabled ignores hover and selection; a selected face moves at most 60% of the way toward
    // FACE_HOVER.
    if (!enabled) {
      return FACE_DISABLED;
    }
    if (selected) {
      return mix(FACE_SELECTED, FACE_HOVER, hover * 0.60f);
    }
    return mix(FACE, FACE_HOVER, hover);
  }

  public static Component text(String value) {
    return ChampionsPresentationTheme.text(Component.m_237113_(value == null ? "" : value));
  }

  public static Component tr(String key, Object... args) {
    return ChampionsPresentationTheme.text(Component.m_237110_(key, args));
  }

  public static Component styled(Component value) {
    return ChampionsPresentationTheme.text(value);
  }
}
