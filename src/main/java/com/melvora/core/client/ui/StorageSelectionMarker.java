/*
 * Draws the checkbox marker on storage cards: an outline whose edge dims when disabled, then a
 * fill and check mark blended in by opacity.
 */
package com.melvora.core.client.ui;

final class StorageSelectionMarker {
  private StorageSelectionMarker() {}

  /**
   * Without motion, the marker is simply fully shown or hidden.
   */
  static void draw(GachaScene.Canvas c, int x, int y, boolean selected, boolean enabled) {
    draw(c, x, y, selected, selected ? 1.0 : 0.0, enabled);
  }

  static void draw(
      GachaScene.Canvas c, int x, int y, boolean selected, double motion, boolean enabled) {
    motion = Math.max(0.0, Math.min(1.0, motion));
    // Selected forces full opacity, so motion then only changes the check mark scale, from 0.9 to
    // 1.0.
    double amount = selected ? 1.0 : motion;
    int edge = enabled ? 0xff7599a7 : 0xff405564;
    ChampionsPortalStyle.plate(c, x - 6, y - 6, 12, 12, 2, edge);
    ChampionsPortalStyle.plate(c, x - 5, y - 5, 10, 10, 1, 0xf00b1823);
    // Skips the fill when it would be practically invisible.
    if (amount <= 0.001) return;
    OpacityCanvas fill = new OpacityCanvas(c, amount);
    ChampionsPortalStyle.plate(fill, x - 6, y - 6, 12, 12, 2, 0xff9fe5cc);
    ChampionsPortalStyle.plate(fill, x - 5, y - 5, 10, 10, 1, 0xff254b48);
    // Scale the check mark around the marker centre.
    fill.pushTransform(x, y, 0, 0.9 + 0.1 * motion);
    fill.pushTransform(-x, -y, 0, 1);
    GachaScene.line(fill, x - 3.5, y, x - 1, y + 2.5, 1.5, 0xffe7fff4);
    GachaScene.line(fill, x - 1, y + 2.5, x + 3.5, y - 2.5, 1.5, 0xffe7fff4);
    fill.popTransform();
    fill.popTransform();
  }
}
