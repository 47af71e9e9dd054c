/*
 * Provides a single-choice field whose popup holds a search box above a virtual list, filtered by
 * a case-insensitive substring match on each item's label plus its search text. Setting items,
 * changing the selection and typing a query all lead to Popup.sync. That method rebuilds the list
 * rows from filtered(), marks the selected key and pushes the highlighted row. The popup is shown
 * only through popupHost(). openPopup clears the query and highlights the current selection.
 * Choosing a row closes the popup, stores the new id and calls the listener only when the id
 * changed.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Single-selection searchable field with an overlay popup.
 */
public final class UiSearchSelect<T> extends UiNode {
	/**
	 * The id is what selection compares and the listener receives, the label is what gets drawn,
	 * and searchText is extra text the filter matches but never displays.
	 */
	public record Item<T>(T id, Component label, String searchText) {
	}

	/**
	 * A normalized copy of the items: null entries are dropped, and null labels or search text are
	 * replaced. This lets filtered() call label().getString() without null checks.
	 */
	private final List<Item<T>> items = new ArrayList<>();
	private final Popup popup = new Popup();
	private Consumer<T> listener;
	/**
	 * May be null or an id absent from items; in that case selectedLabel returns the fallback
	 * component and the list gets a null selected key.
	 */
	private T selected;
	/**
	 * The filter text while the popup is open; openPopup and closePopup reset it to "".
	 */
	private String query = "";
	/**
	 * Records that this control opened its popup. popupOpen() also requires the host to still show
	 * it, because the host can close it on its own.
	 */
	private boolean open;
	/**
	 * An index into the filtered rows, not into items; -1 means no row is highlighted.
	 */
	private int highlighted = -1;
	private Component empty = Component.m_237119_();

	public UiSearchSelect() {
		padding(4); minimumSize(120, 20); grow(0);
	}

	/**
	 * A null list yields no items. Items are cleared before validation, so a duplicate id throws
	 * after the earlier entries were added. For example, ids a, b, a leave a and b stored and then
	 * throw.
	 */
	public UiSearchSelect<T> items(List<Item<T>> values) {
		Set<T> seen = new HashSet<>();
		items.clear();
		if (values != null) for (Item<T> item : values) {
			if (item == null) continue;
			if (!seen.add(item.id())) throw new IllegalArgumentException("duplicate selector id: " + item.id());
			items.add(new Item<>(item.id(), item.label() == null ? Component.m_237119_() : item.label(),
					item.searchText() == null ? "" : item.searchText()));
		}
		// The highlight moves to the first filtered row, or to -1 when nothing matches; the
		// selected id is kept even if it no longer exists.
		highlighted = firstMatch(); popup.sync(); invalidate(); return this;
	}
	/**
	 * While open, the highlight follows the new selection's row in the current filter, or becomes
	 * -1 if the filter hides it.
	 */
	public UiSearchSelect<T> selected(T value) { selected = value; if (open) highlighted = selectedIndex(filtered()); popup.sync(); invalidate(); return this; }
	public UiSearchSelect<T> onSelected(Consumer<T> value) { listener = value; return this; }
	public UiSearchSelect<T> emptyMessage(Component value) { empty = value == null ? Component.m_237119_() : value; popup.list.emptyMessage(empty); return this; }
	public T selected() { return selected; }
	public boolean open() { return popupOpen(); }
	@Override public boolean focusable() { return true; }

	@Override public boolean mouseClicked(double x, double y, int button) {
		// Only the primary button (0) on a visible, expanded, enabled field counts.
		if (button != 0 || !visible() || collapsed() || !enabled() || !bounds().contains(x, y)) return false;
		// Without a host no popup can open, so the click is left for other nodes.
		if (popupHost() == null) return false;
		if (popupOpen()) closePopup(); else openPopup(); return true;
	}
	@Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// While open, keys belong to the popup; the closed field only opens on Enter, Space or
		// Down.
		if (popupOpen()) return false;
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) { openPopup(); return true; }
		return false;
	}
	@Override public boolean activate() { if (!visible() || !enabled()) return false; if (popupOpen()) closePopup(); else openPopup(); return true; }

	@Override protected void renderSelf(UiRenderContext context) {
		context.roundedFill(bounds(), context.theme().panelRaised(), 3);
		context.roundedBorder(bounds(), UiTheme.mix(context.theme().border(), context.theme().accent(), hoverProgress() * 0.58F), 3);
		// While open, the field echoes the typed query in place of the selected label.
		context.text(popupOpen() ? Component.m_237113_(query) : selectedLabel(), bounds().x() + padding(), bounds().y() + 5, context.theme().text());
		context.text(Component.m_237113_(popupOpen() ? "▲" : "▼"), bounds().right() - padding() - 7, bounds().y() + 5, context.theme().muted());
	}
	/**
	 * The host is closed only when it is showing this control's popup, so another control's popup
	 * stays open.
	 */
	@Override protected void disposeSelf() { if (popupHost() != null && popupHost().isOpenFor(this)) popupHost().close(); popup.dispose(); }

	private void openPopup() {
		if (popupHost() == null || items.isEmpty()) return;
		// The query was just cleared, so filtered() equals items and the index into items is also
		// the row index.
		open = true; query = ""; popup.search.value(""); highlighted = selectedIndex(items);
		if (highlighted < 0) highlighted = firstMatch(); popup.sync(); popupHost().open(popup, this); invalidate();
	}
	private void closePopup() { open = false; query = ""; popup.search.value(""); if (popupHost() != null && popupHost().isOpenFor(this)) popupHost().close(); popup.sync(); invalidate(); }
	/**
	 * The popup closes before the new value is stored, and sync runs again so the list marks the
	 * new key. The listener runs last, only when Objects.equals reports a change.
	 */
	private void choose(T value) { boolean changed = !Objects.equals(selected, value); closePopup(); selected = value; popup.sync(); invalidate(); if (changed && listener != null) listener.accept(value); }
	private void queryChanged(String value) { query = value == null ? "" : value; highlighted = firstMatch(); popup.sync(); invalidate(); }
	private boolean popupOpen() { return open && popupHost() != null && popupHost().isOpenFor(this); }
	/**
	 * A blank query, including one of only spaces, matches everything, and the needle is not
	 * trimmed. For example, label "Iron Sword" with search text "blade" gives "iron sword blade",
	 * so "Blade" and " sw" both match.
	 */
	private List<Item<T>> filtered() { String needle = query.toLowerCase(Locale.ROOT); return items.stream().filter(item -> needle.isBlank() || (item.label().getString() + ' ' + item.searchText()).toLowerCase(Locale.ROOT).contains(needle)).toList(); }
	private int firstMatch() { return filtered().isEmpty() ? -1 : 0; }
	private int selectedIndex(List<Item<T>> values) { for (int i = 0; i < values.size(); i++) if (Objects.equals(values.get(i).id(), selected)) return i; return -1; }
	/**
	 * The key is the item's position in the full items list, found by record equality, so it stays
	 * the same under any filter.
	 */
	private String keyFor(Item<T> item) { return Integer.toString(items.indexOf(item)); }
	private Component selectedLabel() { for (Item<T> item : items) if (Objects.equals(item.id(), selected)) return item.label(); return Component.m_237119_(); }

	/**
	 * The overlay content: a search field on top and a list below, with input routed between them.
	 */
	private final class Popup extends UiNode {
		private final UiTextField search = new UiTextField().hint(Component.m_237115_("gui.champions.ui.search")).maxLength(128);
		private final UiVirtualList<Item<T>> list = new UiVirtualList<>();
		/**
		 * Edits to the search field drive queryChanged, and a picked list row drives choose with
		 * that row's id; the node starts hidden.
		 */
		private Popup() { padding(3); minimumSize(160, 48); clip(false); search.onChanged(UiSearchSelect.this::queryChanged); list.rowHeight(20).maxVisibleRows(8).onSelected(item -> choose(item.value().id())); add(search).add(list); visible(false); }
		private void sync() {
			List<Item<T>> values = filtered();
			List<UiVirtualList.Item<Item<T>>> rows = new ArrayList<>();
			for (Item<T> item : values) rows.add(new UiVirtualList.Item<>(keyFor(item), item, item.label()));
			list.items(rows);
			// The selected key is looked up in the full list, so it is set even when the current
			// filter hides that row.
			Item<T> selectedItem = items.stream().filter(item -> Objects.equals(item.id(), selected)).findFirst().orElse(null);
			list.selectedKey(selectedItem == null ? null : keyFor(selectedItem)); list.highlighted(highlighted); list.visible(true); search.visible(true); invalidate();
		}
		@Override public UiSize measure(UiConstraints constraints) {
			int width = 160;
			// Width is the widest label plus 18, and at least 160. If measuring with the game font
			// throws, 6 px per character is used, so a 20-character label estimates 138 and the
			// width stays 160.
			for (Item<T> item : items) { try { width = Math.max(width, Minecraft.m_91087_().f_91062_.m_92852_(item.label()) + 18); } catch (RuntimeException ignored) { width = Math.max(width, item.label().getString().length() * 6 + 18); } }
			// The 26 covers the search field and its gap, and rows are clamped to 1..8 at 20 px
			// each. Three matches give 26 + 60 + 3 = 89; no match still reserves one row, giving
			// 49.
			int height = 26 + Math.min(8, Math.max(1, filtered().size())) * 20 + 3;
			return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), width)), constraints.clampHeight(Math.max(minimumHeight(), height)));
		}
		/**
		 * The search field is 20 px high, the list starts 23 px down, and the list is never
		 * shorter than 22 px.
		 */
		@Override protected void layoutChildren(UiRect content) { search.layout(content.x(), content.y(), content.width(), 20); list.layout(content.x(), content.y() + 23, content.width(), Math.max(22, content.height() - 23)); }
		@Override public boolean mouseClicked(double x, double y, int button) { if (!visible() || !enabled() || !bounds().contains(x, y)) return false; if (search.mouseClicked(x, y, button)) return true; return list.mouseClicked(x, y, button); }
		/**
		 * Arrow, Home, End and Enter keys drive the list; every other key edits the search text.
		 */
		@Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_END || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) return list.keyPressed(keyCode, scanCode, modifiers); return search.keyPressed(keyCode, scanCode, modifiers); }
		@Override public boolean charTyped(char codePoint, int modifiers) { return search.charTyped(codePoint, modifiers); }
		@Override public boolean mouseScrolled(double x, double y, double delta) { return list.mouseScrolled(x, y, delta); }
	}
}
