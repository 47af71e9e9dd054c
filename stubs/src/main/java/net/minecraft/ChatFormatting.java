// Stand-in for Minecraft, written from this project's calls.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    BLACK('0', 0, 0x000000),
    DARK_BLUE('1', 1, 0x0000AA),
    DARK_GREEN('2', 2, 0x00AA00),
    DARK_AQUA('3', 3, 0x00AAAA),
    DARK_RED('4', 4, 0xAA0000),
    DARK_PURPLE('5', 5, 0xAA00AA),
    GOLD('6', 6, 0xFFAA00),
    GRAY('7', 7, 0xAAAAAA),
    DARK_GRAY('8', 8, 0x555555),
    BLUE('9', 9, 0x5555FF),
    GREEN('a', 10, 0x55FF55),
    AQUA('b', 11, 0x55FFFF),
    RED('c', 12, 0xFF5555),
    LIGHT_PURPLE('d', 13, 0xFF55FF),
    YELLOW('e', 14, 0xFFFF55),
    WHITE('f', 15, 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', -1, null);

    private static final Pattern STRIP_FORMATTING_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final String toString;
    private final int id;
    private final Integer color;

    /**
     * This stub drops isFormat, unlike Minecraft's enum, which keeps it and reports it through
     * isFormat(), giving true for the five formats and false for the colours and RESET.
     */
    ChatFormatting(char code, boolean isFormat) { this(code, -1, null); }
    ChatFormatting(char code, int id, Integer color) {
        this.id = id;
        this.color = color;
        this.toString = "\u00a7" + code;
    }

    /** getId(): the colour index, -1 for formats and reset. */
    public int m_126656_() { return id; }

    /** getColor(): the RGB value of a colour, null otherwise. */
    public Integer m_126665_() { return color; }

    /** stripFormatting(String). */
    public static String m_126649_(String text) {
        return text == null ? null : STRIP_FORMATTING_PATTERN.matcher(text).replaceAll("");
    }

    public String toString() { return toString; }
}
