/*
 * Keeps one static list of world-anchored labels and draws each as a screen-space plate. begin
 * clears the list, add queues labels up to 64 and ignores the rest, and draw projects each anchor
 * and paints the ones that land on screen. draw does not clear the list, so begin must run before
 * each round of adds; otherwise old labels stay and new ones are dropped once the list is full.
 */
package com.melvora.core.builder.client.render;

import com.melvora.core.builder.client.BuilderRaycast;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Screen-space labels anchored to world points. */
public final class WorldLabels {
  private record Label(Component text, Vec3 at, int color) {
  }

  private static final List<Label> LABELS = new ArrayList<>();

  private WorldLabels() {
  }

  public static void begin() {
    LABELS.clear();
  }

  public static void add(Component text, Vec3 at, int color) {
    if (LABELS.size() < 64) {
      LABELS.add(new Label(text, at, color));
    }
  }

  public static void draw(Ui ui) {
    for (Label label : LABELS) {
      float[] screen = BuilderRaycast.project(label.at());
      if (screen == null) {
        continue;
      }
      Component text = BuilderTheme.styled(label.text());
      int width = ui.width(text) + 10;
      int height = 13;
      // Centres the plate horizontally on the projected point, with its bottom edge on that point.
      int x = Math.round(screen[0]) - width / 2;
      int y = Math.round(screen[1]) - height;
      if (x + width < 0 || y + height < 0
          || x > ui.g.m_280182_() || y > ui.g.m_280206_()) {
        continue;
      }
      BuilderTheme.plate(ui.g, x, y, width, height, 0xD80B141D, 3);
      ui.g.m_280509_(x + 3, y + height - 1, x + width - 4, y + height, label.color());
      ui.text(text, x + 5, y + 3, label.color());
    }
  }
}
