/*
 * Provides an index-based dropdown over Components, with a selection that is -1 only when there
 * are no options and is otherwise clamped into range. The popup lists options keyed by their index
 * string and shows a search field only when there are more than eight options. select notifies the
 * listener on every call, and selectSilently never does. A row picked in the popup closes it and
 * calls select only when the index differs.
 */
package com.melvora.core.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Themed single-selection control; its popup offers a search field when there are more than eight options. */
public final class UiSelect extends UiNode {
	/**
	 * Null entries are stored as a fallback component, so rendering and filtering never see null.
	 */
	private final List<Component> options = new ArrayList<>();
	private final Popup popup = new Popup();
	private int selected = -1;
	private IntConsumer listener;

	public UiSelect() {
		padding(4); minimumSize(100, 20); grow(0);
	}

	public UiSelect options(List<Component> values) {
		options.clear();
		if (values != null) for (Component value : values) options.add(value == null ? Component.m_237119_() : value);
		// The previous index is clamped into the new range. For example, index 5 with 3 new
		// options becomes 2, and -1 with any options becomes 0; the listener is not called.
		selected = options.isEmpty() ? -1 : Math.min(Math.max(0, selected), options.size() - 1);
		popup.sync(); invalidate(); return this;
	}
	public UiSelect onSelected(IntConsumer value) { listener = value; return this; }
	public int selected() { return selected; }
	public Component selectedValue() { return selected >= 0 && selected < options.size() ? options.get(selected) : Component.m_237119_(); }
	public void select(int value) {
		// With no options it returns before syncing or invalidating, and the listener is not
		// called.
		if (options.isEmpty()) { selected = -1; return; }
		// The value is clamped, so select(10) with 4 options stores 3. The listener then fires
		// even when the index did not change.
		selected = Math.max(0, Math.min(options.size() - 1, value)); popup.sync(); invalidate();
		if (listener != null) listener.accept(selected);
	}
	/** Updates the committed value without invoking the selection listener. */
	public void selectSilently(int value) {
		if (options.isEmpty()) { selected = -1; return; }
		selected = Math.max(0, Math.min(options.size() - 1, value)); popup.sync(); invalidate();
	}
	@Override public boolean focusable() { return true; }
	@Override public boolean mouseClicked(double x, double y, int button) {
		if (button != 0 || !visible() || collapsed() || !enabled() || !bounds().contains(x, y)) return false;
		togglePopup(); return true;
	}
	@Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Unlike a click, which toggles, these keys only open the popup.
		if (keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER && keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE && keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) return false;
		openPopup(); return true;
	}
	@Override public boolean activate() { if (!visible() || !enabled()) return false; togglePopup(); return true; }
	@Override protected void disposeSelf() { if (popupHost() != null && popupHost().isOpenFor(this)) popupHost().close(); popup.dispose(); }

	@Override public UiSize measure(UiConstraints constraints) {
		int width = 100;
		for (Component option : options) {
			// Width includes padding on both sides and 18 px for the arrow; if the game font
			// throws, it falls back to 6 px per character.
			try { width = Math.max(width, Minecraft.m_91087_().f_91062_.m_92852_(option) + padding() * 2 + 18); } catch (RuntimeException ignored) { width = Math.max(width, option.getString().length() * 6 + padding() * 2 + 18); }
		}
		return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), width)), constraints.clampHeight(Math.max(minimumHeight(), 20)));
	}
	@Override protected void renderSelf(UiRenderContext context) {
		context.fill(bounds(), context.theme().panelRaised()); context.border(bounds(), context.theme().border());
		// This is the label width left after padding and the arrow area; for example, a width of
		// 100 with padding 4 leaves 74.
		int available = Math.max(0, bounds().width() - padding() * 2 - 18);
		Component rendered = fittedLabel(context, selectedValue(), available);
		// The label is drawn only when pushScissor returns true, and popScissor runs in the
		// finally block either way.
		boolean clipped = context.pushScissor(new UiRect(bounds().x() + 1, bounds().y() + 1, Math.max(0, bounds().width() - 2), Math.max(0, bounds().height() - 2)));
		try { if (clipped) context.text(rendered, bounds().x() + padding(), bounds().y() + 5, context.theme().text()); }
		finally { context.popScissor(); }
		context.text(Component.m_237113_(popupHost() != null && popupHost().isOpenFor(this) ? "▲" : "▼"), bounds().right() - padding() - 7, bounds().y() + 5, context.theme().muted());
	}
	/**
	 * A label that fits is returned as is. Otherwise the plain string is cut to the available
	 * width minus the ellipsis width, and "…" is appended.
	 */
	private static Component fittedLabel(UiRenderContext context, Component value, int availableWidth) {
		// A zero or negative width, or a null value, yields the fallback component.
		if (availableWidth <= 0 || value == null) return Component.m_237119_();
		if (context.font().m_92852_(value) <= availableWidth) return value;
		String ellipsis = "…";
		int textWidth = Math.max(0, availableWidth - context.font().m_92895_(ellipsis));
		String fitted = context.font().m_92834_(value.getString(), textWidth);
		return Component.m_237113_(fitted + ellipsis).m_130948_(value.m_7383_());
	}
	/**
	 * With no host it does nothing, and a click on the field still reports that it was handled.
	 */
	private void togglePopup() { if (popupHost() == null) return; if (popupHost().isOpenFor(this)) popupHost().close(); else openPopup(); }
	/**
	 * The search text is cleared before sync so that every option is listed when the popup opens.
	 */
	private void openPopup() { if (popupHost() == null || options.isEmpty()) return; popup.search.value(""); popup.sync(); popupHost().open(popup, this); }
	/**
	 * The popup always closes, but select runs only when the index differs, so picking the current
	 * row fires no listener.
	 */
	private void choose(int value) { boolean changed = selected != value; if (popupHost() != null && popupHost().isOpenFor(this)) popupHost().close(); if (changed) select(value); }

	private final class Popup extends UiNode {
		private final UiTextField search = new UiTextField().hint(Component.m_237115_("gui.champions.ui.search")).maxLength(128);
		/**
		 * Each row's value is the option's index in options.
		 */
		private final UiVirtualList<Integer> list = new UiVirtualList<>();
		/**
		 * Every edit of the search text re-runs sync, so the rows follow the query as it is typed.
		 */
		private Popup() { padding(2); minimumSize(100, 26); clip(false); search.onChanged(value -> sync()); list.rowHeight(20).maxVisibleRows(8).onSelected(item -> choose(item.value())); add(search).add(list); visible(false); }
		private void sync() {
			List<UiVirtualList.Item<Integer>> rows = new ArrayList<>();
			int selectedRow = -1;
			// The needle is trimmed, so a query of only spaces lists every option.
			String needle = search.value().trim().toLowerCase(Locale.ROOT);
			for (int i = 0; i < options.size(); i++) {
				Component option = options.get(i);
				if (needle.isBlank() || option.getString().toLowerCase(Locale.ROOT).contains(needle)) {
					// Read before the add, rows.size() is the row index the selected option is
					// about to get in the filtered list.
					if (i == selected) selectedRow = rows.size();
					rows.add(new UiVirtualList.Item<>(Integer.toString(i), i, option));
				}
			}
			// The highlight goes to the selected row if it passes the filter, else to the first
			// row, else to -1 when nothing matches.
			list.items(rows).selectedKey(selected < 0 ? null : Integer.toString(selected)).highlighted(selectedRow >= 0 ? selectedRow : (rows.isEmpty() ? -1 : 0)).visible(true);
			// Eight or fewer options hide the field, and since openPopup clears it, a hidden field
			// never filters.
			search.visible(options.size() > 8);
			invalidate();
		}
		@Override public UiSize measure(UiConstraints constraints) {
			int width = 120;
			for (Component option : options) { try { width = Math.max(width, Minecraft.m_91087_().f_91062_.m_92852_(option) + 18); } catch (RuntimeException ignored) { width = Math.max(width, option.getString().length() * 6 + 18); } }
			// The 23 is the 20 px field plus a 3 px gap, and rows are clamped to 1..8 at 20 px,
			// plus 4. Twelve unfiltered options give 23 + 160 + 4 = 187; three options give 64.
			int searchHeight = options.size() > 8 ? 23 : 0;
			int height = searchHeight + Math.min(8, Math.max(1, filteredCount())) * 20 + 4;
			return new UiSize(constraints.clampWidth(Math.max(minimumWidth(), width)), constraints.clampHeight(Math.max(minimumHeight(), height)));
		}
		@Override protected void layoutChildren(UiRect content) {
			int searchHeight = options.size() > 8 ? 20 : 0;
			if (searchHeight > 0) search.layout(content.x(), content.y(), content.width(), searchHeight);
			list.layout(content.x(), content.y() + (searchHeight > 0 ? 23 : 0), content.width(), Math.max(22, content.height() - (searchHeight > 0 ? 23 : 0)));
		}
		/**
		 * The search field gets a click only while it is visible; any other click goes to the
		 * list.
		 */
		@Override public boolean mouseClicked(double x, double y, int button) { if (!visible() || !enabled() || !bounds().contains(x, y)) return false; if (search.visible() && search.mouseClicked(x, y, button)) return true; return list.mouseClicked(x, y, button); }
		@Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
			if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_END || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) return list.keyPressed(keyCode, scanCode, modifiers);
			// While the field is hidden, other keys are reported as unhandled.
			return search.visible() && search.keyPressed(keyCode, scanCode, modifiers);
		}
		@Override public boolean charTyped(char codePoint, int modifiers) { return search.visible() && search.charTyped(codePoint, modifiers); }
		@Override public boolean mouseScrolled(double x, double y, double delta) { return list.mouseScrolled(x, y, delta); }
		/**
		 * Applies the same trimmed, lowercase match as sync, so the measured height agrees with
		 * the row count.
		 */
		private int filteredCount() { String needle = search.value().trim().toLowerCase(Locale.ROOT); if (needle.isBlank()) return options.size(); int count = 0; for (Component option : options) if (option.getString().toLowerCase(Locale.ROOT).contains(needle)) count++; return count; }
	}
}
