/*
 * Switches a tab strip between its row of tab buttons and a single dropdown when width runs short.
 * Each added tab creates the dropdown once and refreshes its labels from the buttons. Choosing in
 * the dropdown calls select, and select pushes the index back to the dropdown. Before measuring or
 * laying out, resolveCompact decides the mode and collapses whichever control is unused.
 */
package com.melvora.core.client.ui;

import net.minecraft.network.chat.Component;

public final class UiAdaptiveTabs extends UiTabs {
  private int compactWidth = 360;
  private boolean compact;
  private Boolean compactOverride;
  private UiSelect compactSelect;

  public UiAdaptiveTabs compactWidth(int value) {
    // Thresholds below 160 are raised to 160.
    compactWidth = Math.max(160, value);
    return this;
  }

  public UiAdaptiveTabs compact(boolean value) {
    // After this call, resolveCompact uses the stored override and ignores width.
    compact = (compactOverride = value);
    updateVisibility();
    invalidate();
    return this;
  }

  public boolean compact() {
    return compact;
  }

  @Override
  public UiSize measure(UiConstraints c) {
    resolveCompact(c.maxWidth());
    return super.measure(c);
  }

  @Override
  protected void layoutChildren(UiRect bounds) {
    resolveCompact(bounds.width());
    super.layoutChildren(bounds);
  }

  @Override
  public UiAdaptiveTabs tab(Component label) {
    super.tab(label);
    ensureCompactSelect();
    syncCompactOptions();
    return this;
  }

  @Override
  protected void select(int value) {
    super.select(value);
    // The dropdown is updated only when its index differs from the tab index.
    if (compactSelect != null && compactSelect.selected() != selected()) compactSelect.selectSilently(selected());
  }

  public UiAdaptiveTabs tabWithId(String id, Component label) {
    return tab(label);
  }

  private void ensureCompactSelect() {
    if (compactSelect != null) return;
    compactSelect = new UiSelect();
    compactSelect.grow(1f);
    compactSelect.onSelected(this::select);
    add(compactSelect);
  }

  private void syncCompactOptions() {
    if (compactSelect == null) return;
    compactSelect.options(tabButtons().stream().map(UiButton::label).toList());
    compactSelect.selectSilently(selected());
  }

  private void updateVisibility() {
    for (UiButton button : tabButtons()) button.collapsed(compact);
    if (compactSelect != null) compactSelect.collapsed(!compact);
  }

  private void resolveCompact(int available) {
    // Needed width is the gaps between buttons plus each button's unconstrained width, e.g. three
    // 80-wide buttons with gap 4 need 248.
    int required = Math.max(0, tabButtons().size() - 1) * gap();
    for (UiButton button : tabButtons()) required += button.measure(new UiConstraints(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE)).width();
    compact =
        compactOverride != null
            ? compactOverride
            : (available > 0 && available < Math.max(compactWidth, required));
    updateVisibility();
  }
}
