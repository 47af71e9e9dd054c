package com.melvora.core.builder.client.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * The hand-made widget toolkit of the Team Builder: every control is composed from scratch and
 * routed through one palette. Screens become short, declarative compositions instead of
 * paragraphs of coordinate arithmetic.
 *
 * <p>Every stateful control is keyed by a caller-supplied id so the Ui can keep its own state:
 * hover easing, open dropdowns, focused fields, scroll positions and drag grabs. Interaction is
 * *edge* based — a click is a queued event consumed by the first control that ids it — which
 * avoids the classic immediate-mode double-fire problem.
 *
 * <p>Popups (dropdown lists) are deferred into an overlay queue and rendered last, above all other
 * content. Controls register their bounds via {@link #region}; {@link #overUi} reports whether a
 * point lies over any of them.
 */
public final class Ui {

    public GuiGraphics g;
    public Font font;
    public int mouseX;
    public int mouseY;
    private boolean mouseDown;

    private boolean inputEnabled = true;

    /** Queued press event for this frame, consumed by at most one control. */
    private double clickX;
    private double clickY;
    private int clickButton = -1;
    private boolean clickShift;
    private boolean clickCtrl;
    /** Accumulated wheel scroll this frame, consumed by the hovered scroll area. */
    private double scroll;
    /** Control holding an in-progress drag (slider). */
    private String active;
    /** Control owning the keyboard focus (text fields). */
    private String focused;

    private final Map<String, StringBuilder> buffers = new HashMap<>();
    private final Map<String, Integer> cursors = new HashMap<>();
    private final Map<String, Float> hover = new HashMap<>();
    private final Map<String, Float> scrolls = new HashMap<>();

    private record Rect(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** Interactive bounds registered this frame / last frame (last frame answers {@link #overUi}). */
    private List<Rect> regions = new ArrayList<>();
    private List<Rect> lastRegions = new ArrayList<>();
    /** Deferred popups, rendered above everything else at the end of the frame. */
    private final List<Runnable> overlays = new ArrayList<>();
    /** Deferred tooltip text, drawn last (above popups). */
    private Component tooltip;

    private String openSelect;

    private long lastFrame = Util.m_137550_();
    private float frameSeconds;

    /** Enter edge: a text field was submitted this frame (see {@link #submitted}). */
    private boolean enterPressed;
    private String lastSubmitted;

    // ── frame lifecycle ──────────────────────────────────────────────────

    public void begin(GuiGraphics graphics, int mx, int my) {
        this.g = graphics;
        this.font = Minecraft.m_91087_().f_91062_;
        this.mouseX = mx;
        this.mouseY = my;
        long now = Util.m_137550_();
        // Frame time is capped at 0.1 s so a stall does not make hover easing jump straight to
        // full.
        this.frameSeconds = Math.min(0.1f, (now - lastFrame) / 1000f);
        this.lastFrame = now;
        // A new list each frame keeps the previous one intact in lastRegions for overUi queries.
        this.regions = new ArrayList<>();
        this.tooltip = null;
    }

    public void end() {
        // Popups always paint above the panels: flush them at a lifted z-level.
        g.m_280168_().m_85836_();
        // Lifts the overlays to z=800 so popups draw over panels. The tooltip lifts itself higher,
        // to 900.
        g.m_280168_().m_252880_(0, 0, 800);
        // Iterates over a copy so an overlay that queues another overlay cannot break the loop.
        for (Runnable overlay : new ArrayList<>(overlays)) overlay.run();
        g.m_280168_().m_85849_();
        overlays.clear();
        if (tooltip != null) drawTooltip(tooltip);
        // This frame's regions become the set overUi checks until the next end().
        lastRegions = regions;
        // Unconsumed click, scroll and Enter edges are dropped so they cannot fire in a later
        // frame.
        clickButton = -1;
        scroll = 0;
        enterPressed = false;
        // The slider drag survives only while the left button stays held.
        if (!mouseDown) active = null;
    }

    /** Schedules a popup to be painted above the whole UI this frame. */
    public void overlay(Runnable draw) {
        overlays.add(draw);
    }

    /** True when a registered interactive region (or an open popup) covers the point. */
    public boolean overUi(double x, double y) {
        // Any open dropdown claims the whole screen, so clicks behind it are not treated as world
        // clicks.
        if (openSelect != null) return true;
        for (Rect r : lastRegions) if (r.contains(x, y)) return true;
        return false;
    }

    // ── input plumbing ───────────────────────────────────────────────────

    public void press(double x, double y, int button, boolean shift, boolean ctrl) {
        this.clickX = x;
        this.clickY = y;
        this.clickButton = button;
        this.clickShift = shift;
        this.clickCtrl = ctrl;
        // Only the left button drives drags; other buttons are queued as click events only.
        if (button == 0) mouseDown = true;
        // Clicking anywhere outside a focused field blurs it (controls re-focus themselves).
        if (focused != null) focused = null;
    }

    public void release(int button) {
        if (button == 0) mouseDown = false;
    }

    public void scroll(double amount) {
        scroll += amount;
    }

    public boolean hasTextFocus() {
        return focused != null;
    }

    /** False blocks input handling (hover and click queries report nothing). */
    public void setInputEnabled(boolean on) {
        this.inputEnabled = on;
    }

    public void unfocus() {
        this.focused = null;
    }

    // ── event queries used by the screens ────────────────────────────────

    public boolean shiftClick() {
        return clickShift;
    }

    public boolean ctrlClick() {
        return clickCtrl;
    }

    /** Registers an interactive area, reported by {@link #overUi} on the next frame. */
    public void region(int x, int y, int w, int h) {
        regions.add(new Rect(x, y, w, h));
    }

    public boolean hovered(int x, int y, int w, int h) {
        return inputEnabled && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /** A fresh left-click landed on the rect (consumes the event). */
    public boolean clicked(int x, int y, int w, int h) {
        return clickedButton(x, y, w, h, 0);
    }

    /**
     * A fresh left-click landed on the part of the rect between top and bottom, as a scrolled list
     * shows a row that it clips (consumes the event).
     */
    public boolean clickedWithin(int x, int y, int w, int h, int top, int bottom) {
        int from = Math.max(y, top);
        return clicked(x, from, w, Math.min(y + h, bottom) - from);
    }

    /** A fresh click with the given mouse button landed on the rect (consumes the event). */
    public boolean clickedButton(int x, int y, int w, int h, int button) {
        if (!inputEnabled || clickButton != button) return false;
        if (clickX < x || clickY < y || clickX >= x + w || clickY >= y + h) return false;
        // The event is consumed, so only the first control checked in a frame can react to one
        // press.
        clickButton = -1;
        return true;
    }

    /** Consumes and returns this frame's wheel scroll if the rect is hovered. */
    public double takeScroll(int x, int y, int w, int h) {
        if (scroll != 0 && hovered(x, y, w, h)) {
            double s = scroll;
            scroll = 0;
            return s;
        }
        return 0;
    }

    // ── animation ────────────────────────────────────────────────────────

    /** Eased 0..1 hover value; rises on `on`, falls otherwise. */
    private float animate(String id, boolean on) {
        float value = hover.getOrDefault(id, 0f);
        // At a rate of 9 per second, a full fade from 0 to 1 takes about 0.11 s.
        value += (on ? 1 : -1) * frameSeconds * 9f;
        value = Math.max(0, Math.min(1, value));
        hover.put(id, value);
        return value;
    }

    public void tooltip(Component text) {
        this.tooltip = text;
    }

    // ── widgets ──────────────────────────────────────────────────────────

    public void text(Component text, int x, int y, int color) {
        g.m_280614_(font, text, x, y, color, false);
    }

    public void textClipped(Component text, int x, int y, int maxWidth, int color) {
        if (font.m_92852_(text) <= maxWidth) {
            g.m_280614_(font, text, x, y, color, false);
            return;
        }
        String raw = text.getString();
        String ellipsis = "...";
        // Leaves room for the "..." suffix, never going below 0 px, before cutting the raw string
        // to fit.
        int keep = Math.max(0, maxWidth - font.m_92852_(BuilderTheme.text(ellipsis)));
        String cut = font.m_92834_(raw, keep);
        g.m_280614_(font, BuilderTheme.text(cut + ellipsis), x, y, color, false);
    }

    /** Wraps text over stacked lines; returns the drawn height so callers can size panels to fit. */
    public int textWrapped(Component text, int x, int y, int maxWidth, int color) {
        // Width is floored at 10 px; each line is 10 px tall, which sets the returned height.
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(10, maxWidth));
        for (int i = 0; i < lines.size(); i++) {
            g.m_280649_(font, lines.get(i), x, y + i * 10, color, false);
        }
        return lines.size() * 10;
    }

    public int wrappedHeight(Component text, int maxWidth) {
        return font.m_92923_(text, Math.max(10, maxWidth)).size() * 10;
    }

    public void textCentered(Component text, int cx, int y, int color) {
        g.m_280614_(font, text, cx - font.m_92852_(text) / 2, y, color, false);
    }

    public int width(Component text) {
        return font.m_92852_(text);
    }

    /** Standard button: neutral body, glowing bottom rail on hover/selection, single-line label. */
    public boolean button(String id, int x, int y, int w, int h, Component label, boolean active, boolean enabled) {
        region(x, y, w, h);
        boolean hot = enabled && hovered(x, y, w, h);
        float t = animate(id, hot);
        BuilderTheme.plate(g, x, y, w, h, BuilderTheme.face(t, active, enabled), 3);
        if (active || t > 0.05f) {
            int accent = active ? -1325720 : -7024670;
            g.m_280509_(x + 4, y + h - 2, x + w - 5, y + h - 1, BuilderTheme.withAlpha(accent, Math.max(t, active ? 1f : 0f)));
        }
        int color = !enabled ? -7561812 : active ? -1325720 : -1774093;
        int lw = font.m_92852_(label);
        // Centres the label but keeps a 4 px left inset; a label that is too wide is clipped with
        // an ellipsis.
        int tx = x + Math.max(4, (w - lw) / 2);
        int ty = y + (h - 8) / 2;
        textClipped(label, tx, ty, w - 8, color);
        return enabled && clicked(x, y, w, h);
    }

    /** Icon button: glyph tinted brighter on hover, highlighted when active, with an optional tooltip. */
    public boolean iconButton(String id, int x, int y, int size, String icon, Component tip, boolean active, boolean enabled) {
        region(x, y, size, size);
        boolean hot = enabled && hovered(x, y, size, size);
        float t = animate(id, hot);
        BuilderTheme.plate(g, x, y, size, size, BuilderTheme.face(t, active, enabled), 3);
        if (active) g.m_280509_(x + 3, y + size - 2, x + size - 4, y + size - 1, -1325720);
        int color = !enabled ? -7561812 : active ? -1325720 : BuilderTheme.mix(-7024670, -1774093, t);
        float pad = size * 0.2f;
        Icons.draw(g, icon, x + pad, y + pad, size - pad * 2f, color);
        if (hot && tip != null) tooltip(tip);
        return enabled && clicked(x, y, size, size);
    }

    /** On/off toggle rendered as a sleek knob. Returns the (possibly flipped) value. */
    public boolean toggle(String id, int x, int y, int w, Component label, boolean on) {
        int h = 14;
        region(x, y, w, h);
        boolean hot = hovered(x, y, w, h);
        float t = animate(id, hot);
        BuilderTheme.plate(g, x, y, w, h, BuilderTheme.mix(1611668263, -1876213165, t), 2);
        // Track.
        int tx = x + w - 22;
        BuilderTheme.plate(g, tx, y + 3, 18, 8, on ? BuilderTheme.withAlpha(-1325720, 0.85f) : -1071435456, 2);
        g.m_280509_(on ? tx + 11 : tx + 1, y + 4, on ? tx + 17 : tx + 7, y + 10, on ? -15064272 : -7561812);
        textClipped(label, x + 4, y + 3, w - 30, on ? -1774093 : -7561812);
        // Clicking anywhere on the row flips the value; the caller must store the returned value.
        return clicked(x, y, w, h) ? !on : on;
    }

    /**
     * Horizontal slider. Press/drag sets the value, the wheel nudges it, and the label reads
     * "label  value". Returns the live value (clamped, snapped to step).
     */
    public float slider(String id, int x, int y, int w, Component label, float value, float min, float max, float step, String suffix) {
        int h = 16;
        region(x, y, w, h);
        boolean hot = hovered(x, y, w, h);
        float t = animate(id, hot || id.equals(active));
        // A press on the slider grabs the drag; the value then follows the mouse while the button
        // is held, even outside the slider.
        if (clicked(x, y, w, h)) active = id;
        float result = value;
        if (inputEnabled && id.equals(active) && mouseDown) {
            // Maps the mouse onto the 3 px-inset track, 0..1. Width is at least 1, so a tiny
            // slider does not divide by zero.
            float f = Math.max(0, Math.min(1, (float) (mouseX - (x + 3)) / Math.max(1, w - 6)));
            result = min + f * (max - min);
        }
        double wheel = takeScroll(x, y, w, h);
        // A wheel notch moves one step from the caller's value, which replaces any drag value this
        // frame.
        if (wheel != 0) result = value + (float) Math.signum(wheel) * step;
        // Snapping to step happens before clamping, so the result stays inside min..max.
        if (step > 0) result = Math.round(result / step) * step;
        result = Math.max(min, Math.min(max, result));

        BuilderTheme.plate(g, x, y, w, h, BuilderTheme.mix(-2146428121, -1339342253, t), 2);
        float fraction = (result - min) / Math.max(1e-6f, max - min);
        int fill = (int) ((w - 6) * fraction);
        g.m_280509_(x + 3, y + h - 4, x + w - 3, y + h - 2, -2143660954);
        g.m_280509_(x + 3, y + h - 4, x + 3 + fill, y + h - 2, -1325720);
        g.m_280509_(x + 2 + fill, y + h - 6, x + 5 + fill, y + h, -1774093);

        // Steps of 1 or more show as integers; finer steps show two decimals, using Locale.ROOT to
        // keep '.' as the separator.
        String number = step >= 1 ? Integer.toString(Math.round(result)) : String.format(Locale.ROOT, "%.2f", result);
        Component valueText = BuilderTheme.text(number + (suffix == null ? "" : suffix));
        textClipped(label, x + 4, y + 2, w - font.m_92852_(valueText) - 12, -7561812);
        text(valueText, x + w - 4 - font.m_92852_(valueText), y + 2, -1774093);
        return result;
    }

    /**
     * Dropdown. The closed face shows optional `label` then the selected option; opening renders a
     * popup list owned by the Ui (it floats above everything and flips upward when it would run off
     * the screen). Returns the (possibly new) selected index.
     */
    public int select(String id, int x, int y, int w, Component label, int selected, List<Component> options) {
        int h = 16;
        region(x, y, w, h);
        boolean hot = hovered(x, y, w, h);
        float t = animate(id, hot || id.equals(openSelect));
        BuilderTheme.plate(g, x, y, w, h, BuilderTheme.mix(-2146428121, -1339342253, t), 2);

        // The label takes at most half the width.
        int labelW = label == null ? 0 : Math.min(w / 2, font.m_92852_(label) + 6);
        if (label != null) textClipped(label, x + 4, y + 4, labelW - 4, -7561812);
        // An index out of range shows "-".
        Component current = selected >= 0 && selected < options.size() ? options.get(selected) : BuilderTheme.text("-");
        textClipped(current, x + 4 + labelW, y + 4, w - labelW - 16, -1774093);
        g.m_280509_(x + w - 10, y + 7, x + w - 5, y + 8, -7024670);
        g.m_280509_(x + w - 9, y + 8, x + w - 6, y + 9, -7024670);

        int result = selected;
        if (inputEnabled && id.equals(openSelect)) {
            int rowH = 14;
            int listH = Math.min(options.size(), 10) * rowH + 4;
            int screenH = g.m_280206_();
            // Flips upward when the list would cross the bottom of the screen. With 12 options, 10
            // rows show: 10 * 14 + 4 = 144 px tall.
            int listY = y + h + listH > screenH ? y - listH : y + h;
            // Scroll range is the full option height minus the visible rows. For example 12
            // options give 168 - 140 = 28 px of list scroll.
            int maxScroll = Math.max(0, options.size() * rowH - (listH - 4));
            float offset = scrolls.getOrDefault(id + "#list", 0f);
            double wheel = takeScroll(x, listY, w, listH);
            // One wheel notch moves two rows (28 px), clamped to 0..maxScroll.
            if (wheel != 0) offset = Math.max(0, Math.min(maxScroll, offset - (float) wheel * rowH * 2f));
            scrolls.put(id + "#list", offset);
            final float scrolled = offset;

            // Rows fully inside the visible list can be picked; a click elsewhere closes the list.
            region(x, listY, w, listH);
            boolean pickedThisFrame = false;
            for (int i = 0; i < options.size(); i++) {
                int ry = listY + 2 + i * rowH - (int) scrolled;
                // Rows only partly inside the list are skipped for clicks, so a press on a clipped
                // edge row cannot pick an option the user cannot fully see. The overlay still
                // draws those partial rows under the scissor.
                if (ry < listY || ry + rowH > listY + listH) continue;
                if (clicked(x, ry, w, rowH)) {
                    result = i;
                    openSelect = null;
                    pickedThisFrame = true;
                }
            }
            // Reached only when no row took the click and it was not on the closed face: a left
            // click anywhere else closes the list and is consumed, so the control underneath does
            // not also fire on the same press. A click on the face itself is left for the toggle
            // below.
            if (!pickedThisFrame && clickButton == 0 && !(clickX >= x && clickX < x + w && clickY >= y && clickY < y + h)) {
                openSelect = null;
                clickButton = -1;
            }
            if (clicked(x, y, w, h)) openSelect = null;
            // Copied to an effectively final local because the overlay lambda runs later in end()
            // and cannot capture the reassigned result.
            int finalResult = result;
            overlay(() -> {
                BuilderTheme.panel(g, x, listY, w, listH, -7024670);
                g.m_280588_(x, listY + 1, x + w, listY + listH - 1);
                for (int i = 0; i < options.size(); i++) {
                    int ry = listY + 2 + i * rowH - (int) scrolled;
                    if (ry + rowH < listY || ry > listY + listH) continue;
                    boolean optionHot = hovered(x, ry, w, rowH);
                    if (optionHot || i == finalResult) {
                        BuilderTheme.plate(g, x + 2, ry, w - 4, rowH, i == finalResult ? -316327351 : -265600429, 2);
                    }
                    textClipped(options.get(i), x + 6, ry + 3, w - 12, i == finalResult ? -1325720 : -1774093);
                }
                g.m_280618_();
            });
            // Only an open list can change the selection; the closed branch returns the caller's
            // index unchanged. The pick takes effect this frame, and the list closes because
            // openSelect was cleared.
            selected = result;
        } else if (clicked(x, y, w, h)) {
            openSelect = id;
            scrolls.put(id + "#list", 0f);
        }
        return selected;
    }

    public boolean selectOpen() {
        return openSelect != null;
    }

    public void closeSelect() {
        openSelect = null;
    }

    /**
     * Single-line text field: click to focus, type to edit (routes through {@link #charTyped} /
     * {@link #keyPressed}), Enter blurs. Holds the caller's `value` when unfocused so external
     * mutations win; while focused the Ui's buffer is the live truth, reported as a changed
     * return value so the caller can sync upward.
     */
    public String textField(String id, int x, int y, int w, String value, Component placeholder, int maxLength) {
        int h = 16;
        region(x, y, w, h);
        StringBuilder buffer = buffers.computeIfAbsent(id, k -> new StringBuilder(value == null ? "" : value));
        // While unfocused, the caller's value overwrites the buffer, so external changes win.
        // While focused, the buffer is left alone so typing is not undone each frame.
        if (!id.equals(focused) && value != null && !buffer.toString().equals(value)) {
            buffer.setLength(0);
            buffer.append(value);
        }
        // Focus survives the click because press() cleared any old focus before this frame's
        // controls ran; the cursor jumps to the end of the text.
        if (clicked(x, y, w, h)) {
            focused = id;
            cursors.put(id, buffer.length());
        }
        boolean editing = id.equals(focused);
        BuilderTheme.plate(g, x, y, w, h, editing ? -266852812 : -536144867, 2);
        if (editing) g.m_280509_(x + 3, y + h - 2, x + w - 4, y + h - 1, -1325720);

        String shown = buffer.toString();
        if (shown.isEmpty() && !editing && placeholder != null) {
            textClipped(placeholder, x + 4, y + 4, w - 8, -10654856);
        } else {
            Component shownComponent = BuilderTheme.text(shown);
            int textW = font.m_92852_(shownComponent);
            // When the text is wider than the field, shift it left by the excess so the end (where
            // typing happens) stays visible. For example 130 px of text in a 100 px field shifts
            // by 40.
            int scroll = Math.max(0, textW - (w - 10));
            g.m_280588_(x + 2, y, x + w - 2, y + h);
            g.m_280614_(font, shownComponent, x + 4 - scroll, y + 4, -1774093, false);
            // The caret blinks on a 1 s cycle: shown for 500 ms, hidden for 500 ms.
            if (editing && (Util.m_137550_() / 500L) % 2L == 0L) {
                // The stored cursor can exceed the text after an external overwrite, so it is
                // clamped before substring.
                int cursor = Math.min(cursors.getOrDefault(id, shown.length()), shown.length());
                int cx = x + 4 - scroll + font.m_92852_(BuilderTheme.text(shown.substring(0, cursor)));
                g.m_280509_(cx, y + 3, cx + 1, y + h - 3, -1325720);
            }
            g.m_280618_();
        }
        // Length is capped only after drawing, so an over-long paste shows for one frame before
        // being trimmed in the buffer and the return value. The cursor is not clamped here; later
        // reads clamp it.
        if (buffer.length() > maxLength) buffer.setLength(maxLength);
        return buffer.toString();
    }

    /** True on the frame the named field was submitted with Enter. */
    public boolean submitted(String id) {
        return enterPressed && id.equals(lastSubmitted);
    }

    /** Replaces a field's content programmatically (upward sync when the model changes). */
    public void setText(String id, String value) {
        StringBuilder buffer = buffers.computeIfAbsent(id, k -> new StringBuilder());
        buffer.setLength(0);
        buffer.append(value == null ? "" : value);
        cursors.put(id, buffer.length());
    }

    public void focus(String id) {
        focused = id;
        cursors.put(id, buffers.computeIfAbsent(id, k -> new StringBuilder()).length());
    }

    // ── keyboard routing ─────────────────────────────────────────────────

    public boolean charTyped(char codePoint) {
        if (focused == null) return false;
        // Control characters and DEL are swallowed (reported handled) without being inserted.
        if (codePoint < 32 || codePoint == 127) return true;
        StringBuilder buffer = buffers.computeIfAbsent(focused, k -> new StringBuilder());
        // The cursor is clamped because the buffer may have been shortened by a maxLength trim or
        // setText.
        int cursor = Math.min(cursors.getOrDefault(focused, buffer.length()), buffer.length());
        buffer.insert(cursor, codePoint);
        cursors.put(focused, cursor + 1);
        return true;
    }

    public boolean keyPressed(int key, int modifiers) {
        if (focused == null) return false;
        StringBuilder buffer = buffers.computeIfAbsent(focused, k -> new StringBuilder());
        int cursor = Math.min(cursors.getOrDefault(focused, buffer.length()), buffer.length());
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter marks this frame's submit edge for submitted(id) and blurs the field.
                // end() clears the edge, so submitted() is true for one frame only.
                enterPressed = true;
                lastSubmitted = focused;
                focused = null;
            }
            case GLFW.GLFW_KEY_ESCAPE -> focused = null;
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    buffer.deleteCharAt(cursor - 1);
                    cursors.put(focused, cursor - 1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                // Delete removes the character after the cursor, so the cursor position stays the
                // same.
                if (cursor < buffer.length()) buffer.deleteCharAt(cursor);
            }
            case GLFW.GLFW_KEY_LEFT -> cursors.put(focused, Math.max(0, cursor - 1));
            case GLFW.GLFW_KEY_RIGHT -> cursors.put(focused, Math.min(buffer.length(), cursor + 1));
            case GLFW.GLFW_KEY_HOME -> cursors.put(focused, 0);
            case GLFW.GLFW_KEY_END -> cursors.put(focused, buffer.length());
            // Ctrl+A clears the whole field, not a selection; without Ctrl the letter arrives
            // through charTyped instead.
            case GLFW.GLFW_KEY_A -> {
                if (ctrl) {
                    buffer.setLength(0);
                    cursors.put(focused, 0);
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (ctrl) {
                    // Line breaks and tabs in the clipboard become spaces to keep the field
                    // single-line. The inserted text is not length-checked here; textField trims
                    // it on its next call.
                    String clip = Minecraft.m_91087_().f_91068_.m_90876_().replaceAll("[\\r\\n\\t]", " ");
                    buffer.insert(cursor, clip);
                    cursors.put(focused, cursor + clip.length());
                }
            }
            default -> {}
        }
        // Any key is reported handled while a field has focus, so screen shortcuts do not fire
        // during typing.
        return true;
    }

    // ── scroll container ─────────────────────────────────────────────────

    /**
     * Registers a scrollable viewport, applies this frame's wheel scroll and draws the scrollbar.
     * `contentHeight` drives the scrollbar; returns the current y-offset to subtract from content
     * y coordinates.
     */
    public int scrollArea(String id, int x, int y, int w, int h, int contentHeight) {
        region(x, y, w, h);
        float offset = scrolls.getOrDefault(id, 0f);
        int max = Math.max(0, contentHeight - h);
        double wheel = takeScroll(x, y, w, h);
        // Each wheel notch scrolls 24 px; positive wheel moves the content up.
        if (wheel != 0) offset -= (float) wheel * 24f;
        offset = Math.max(0, Math.min(max, offset));
        scrolls.put(id, offset);
        if (max > 0) {
            // Thumb size is in proportion to the visible share, at least 12 px. For example h=100
            // and content 400 gives a 25 px thumb.
            int barH = Math.max(12, h * h / Math.max(1, contentHeight));
            int barY = y + (int) ((h - barH) * (offset / max));
            g.m_280509_(x + w - 3, y, x + w - 1, y + h, 1076576851);
            g.m_280509_(x + w - 3, barY, x + w - 1, barY + barH, BuilderTheme.withAlpha(-7024670, 0.8f));
        }
        return Math.round(offset);
    }

    public void resetScroll(String id) {
        scrolls.remove(id);
    }

    // ── tooltips ─────────────────────────────────────────────────────────

    private void drawTooltip(Component text) {
        int w = font.m_92852_(text) + 10;
        int h = 14;
        // Keeps the tooltip inside the right screen edge and at least 2 px below the top.
        int x = Math.min(mouseX + 10, g.m_280182_() - w - 2);
        int y = Math.max(2, mouseY - 18);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 900);
        BuilderTheme.plate(g, x, y, w, h, -267709411, 3);
        g.m_280509_(x + 4, y, x + Math.min(w - 4, 22), y + 1, -1325720);
        g.m_280614_(font, text, x + 5, y + 3, -1774093, false);
        g.m_280168_().m_85849_();
    }
}
