/*
 * Records HUD cost counters when enabled: layer count, total nodes across each layer's tree, toast
 * queue counts, collisions and frame time. capture swaps in a whole new Snapshot, so readers never
 * see a half-updated record.
 */
package com.melvora.core.client.hud;

import com.melvora.core.client.ui.UiNode;

/** Opt-in counters of HUD layer and widget cost. */
public final class HudDiagnostics {
  public record Snapshot(int instances, int widgets, int visibleToasts, int queuedToasts,
      int unresolvedCollisions, long frameNanos) {}
  /**
   * Starts from a JVM system property and can be toggled at runtime.
   */
  private static volatile boolean enabled = Boolean.getBoolean("championscore.hudDiagnostics");
  private static volatile Snapshot snapshot = new Snapshot(0, 0, 0, 0, 0, 0L);
  private HudDiagnostics() {}

  public static boolean enabled() { return enabled; }
  public static void enabled(boolean value) { enabled = value; }
  public static Snapshot snapshot() { return snapshot; }

  static void capture(java.util.Collection<HudLayer> layers, int collisions, long nanos) {
    if (!enabled) return;
    int total = 0;
    for (HudLayer layer : layers) total += count(layer.root());
    snapshot = new Snapshot(layers.size(), total, HudToastQueue.visibleCount(),
        HudToastQueue.pendingCount(), collisions, nanos);
  }

  private static int count(UiNode node) {
    // Counts the node itself, so a root with two leaf children gives 3.
    int total = 1;
    for (UiNode child : node.children()) total += count(child);
    return total;
  }
}
