package com.melvora.core.api.portal;

import java.util.ArrayList;
import java.util.List;

/**
 * One typed line of the item-detail panel.
 *
 * <ul>
 *   <li>{@link #section} - a section caption.</li>
 *   <li>{@link #stat} - one aligned row: a label, then a value.</li>
 *   <li>{@link #hero} - the single dominant number of a panel.</li>
 *   <li>{@link #text} - a plain body line.</li>
 *   <li>{@link #bar} - a {@code 0..1} bar.</li>
 *   <li>{@link #gap} - breathing room, never back-to-back (see {@link #tidy}).</li>
 * </ul>
 *
 * Text and values are cleaned and length-bounded on construction; {@link #blank}
 * tells whether a list has anything to draw.
 */
public record ItemDetailLine(Kind kind, String text, String value, int color, int valueColor,
                             String icon, double amount) {
    public static final int MAX_LINES = 120;
    public static final int MAX_CHARS = 600;

    public enum Kind {
        /** A captioned section rule. {@code text} is the caption. */
        SECTION,
        /** Label to the left, value to the right. {@code text} is the label, {@code value} the number. */
        STAT,
        /** The dominant numeric. {@code value} is drawn in {@code valueColor}, {@code text} in {@code color}. */
        HERO,
        /** A body line. */
        TEXT,
        /** A fraction {@code 0..1} bar drawn with {@code color} and {@code valueColor}. */
        BAR,
        /** Vertical breathing room. Soft: never two in a row, never first, never last ({@link #tidy}). */
        GAP
    }

    public ItemDetailLine {
        kind = kind == null ? Kind.TEXT : kind;
        text = clean(text);
        value = clean(value);
        icon = icon == null ? "" : icon;
        // NaN and infinities become 0. Other values are clamped to 0..1.
        amount = Double.isFinite(amount) ? Math.max(0, Math.min(1, amount)) : 0;
    }

    public static ItemDetailLine section(String label, int gold) {
        return new ItemDetailLine(Kind.SECTION, label, "", gold, 0, "", 0);
    }

    /** Label and value in one line. */
    public static ItemDetailLine stat(String label, String value, int labelColor, int valueColor,
                                      String icon) {
        return new ItemDetailLine(Kind.STAT, label, value, labelColor, valueColor, icon, 0);
    }

    public static ItemDetailLine stat(String label, String value, int labelColor, int valueColor) {
        return stat(label, value, labelColor, valueColor, "");
    }

    /** The dominant numeric - {@code amountColor} draws {@code amount}, the word after it in {@code labelColor}. */
    public static ItemDetailLine hero(String amount, String currency, int amountColor, int labelColor) {
        // The arguments are swapped into place: the number goes into value and valueColor, the
        // word into text and color.
        return new ItemDetailLine(Kind.HERO, currency, amount, labelColor, amountColor, "", 0);
    }

    public static ItemDetailLine text(String line, int color) {
        return new ItemDetailLine(Kind.TEXT, line, "", color, 0, "", 0);
    }

    /** A {@code 0..1} tally bar; out-of-range and non-finite amounts clamp rather than throw. */
    public static ItemDetailLine bar(double fraction, int color, int track) {
        // The track color is stored in valueColor.
        return new ItemDetailLine(Kind.BAR, "", "", color, track, "", fraction);
    }

    public static ItemDetailLine gap() {
        return new ItemDetailLine(Kind.GAP, "", "", 0, 0, "", 0);
    }

    /** True when nothing will actually be drawn. */
    public static boolean blank(List<ItemDetailLine> lines) {
        if (lines == null) {
            return true;
        }
        for (ItemDetailLine line : lines) {
            if (line == null) {
                continue;
            }
            // A bar counts as content even at 0. A gap never does.
            if (line.kind == Kind.BAR) {
                return false;
            }
            if (line.kind != Kind.GAP && (!line.text.isBlank() || !line.value.isBlank())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops empty rows except separators and bars, collapses separator runs, drops separators
     * at the panel edges and keeps at most {@link #MAX_LINES} lines.
     */
    public static List<ItemDetailLine> tidy(List<ItemDetailLine> lines) {
        List<ItemDetailLine> kept = new ArrayList<>();
        if (lines == null) {
            return kept;
        }
        for (ItemDetailLine line : lines) {
            if (line == null) {
                continue;
            }
            // Once full, the rest is skipped. Trailing gaps are trimmed afterwards, so the result
            // can end up shorter than MAX_LINES.
            if (kept.size() >= MAX_LINES) {
                continue;
            }
            // Empty lines are dropped before the gap check, so gaps around a dropped line still
            // collapse into one.
            boolean empty = line.kind != Kind.GAP && line.kind != Kind.BAR
                    && line.text.isBlank() && line.value.isBlank();
            if (empty) {
                continue;
            }
            if (line.kind == Kind.GAP && (kept.isEmpty() || kept.get(kept.size() - 1).kind == Kind.GAP)) {
                continue;
            }
            kept.add(line);
        }
        // Trailing gaps can only be known once the loop has ended.
        while (!kept.isEmpty() && kept.get(kept.size() - 1).kind == Kind.GAP) {
            kept.remove(kept.size() - 1);
        }
        return kept;
    }

    /** Strips formatting codes and control characters, caps the length and trims trailing whitespace. */
    static String clean(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder kept = new StringBuilder(Math.min(raw.length(), MAX_CHARS));
        // The cap counts kept characters, not raw ones. Trimming comes after the cap, and leading
        // whitespace stays.
        for (int index = 0; index < raw.length() && kept.length() < MAX_CHARS; index++) {
            char next = raw.charAt(index);
            // The section sign and the character after it form one formatting code, and both are
            // dropped. A trailing sign ends the loop.
            if (next == '\u00A7') {
                index++;
                continue;
            }
            if (!Character.isISOControl(next)) {
                kept.append(next);
            }
        }
        int end = kept.length();
        while (end > 0 && Character.isWhitespace(kept.charAt(end - 1))) {
            end--;
        }
        return kept.substring(0, end);
    }
}
