/*
 * Places each child at a fixed rectangle offset from the bounds passed to layoutChildren,
 * remembered per child instance. place adds and records a child in one call, while placement only
 * changes the rectangle of a child already added and invalidates when it differs. measure reports
 * the farthest right and bottom edge reached by any child, plus padding on both sides, clamped to
 * the constraints.
 */
package com.melvora.core.client.ui;

import java.util.IdentityHashMap;
import java.util.Map;

public final class UiAbsolute extends UiNode {
  private final Map<UiNode, UiRect> placements = new IdentityHashMap<>();

  /** Coloca o filho em coordenadas absolutas dentro da área de conteúdo deste nó. */
  public UiAbsolute place(UiNode child, UiRect rect) {
    add(child);
    placements.put(child, rect);
    return this;
  }

  public UiAbsolute placement(UiNode child, UiRect rect) {
    if (child == null || rect == null || !children().contains(child)) return this;
    // put returns the previous rectangle, so a missing or unequal one triggers invalidation.
    if (!rect.equals(placements.put(child, rect))) invalidate();
    return this;
  }

  @Override
  public UiSize measure(UiConstraints c) {
    int width = 0;
    int height = 0;
    for (UiNode child : children()) {
      UiRect numerical = placements.get(child);
      UiSize size = child.measure(c);
      // Extent is x plus the larger of minimum and measured width, e.g. x 10, measured 40, minimum
      // 50 gives 60.
      width = Math.max(width, (numerical == null ? 0 : numerical.x()) + Math.max(child.minimumWidth(), size.width()));
      height = Math.max(height, (numerical == null ? 0 : numerical.y()) + Math.max(child.minimumHeight(), size.height()));
    }
    return new UiSize(c.clampWidth(width + padding() * 2), c.clampHeight(height + padding() * 2));
  }

  @Override
  protected void layoutChildren(UiRect bounds) {
    for (UiNode child : children()) {
      // A child without a placement sits at the origin and takes the full bounds size.
      UiRect numerical = placements.getOrDefault(child, new UiRect(0, 0, bounds.width(), bounds.height()));
      child.layout(bounds.x() + numerical.x(), bounds.y() + numerical.y(), numerical.width(), numerical.height());
    }
  }
}
