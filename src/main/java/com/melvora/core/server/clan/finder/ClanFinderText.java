/*
 * Cleans player-written Clan Finder text and judges it in one pass. clean removes section-sign
 * codes, replaces control, format, private-use and surrogate characters with spaces, and collapses
 * whitespace and long character runs. It then checks length, link patterns and the blocked word
 * list in that order. The Result always carries the cleaned text, plus a reason naming the first
 * failed check, or null when all checks pass. blocked and fold share one normalisation, so
 * accents, case, common digit and symbol swaps, and punctuation do not hide a listed word.
 */
package com.melvora.core.server.clan.finder;

import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/** Deterministic text gate for public Clan Finder copy. */
public final class ClanFinderText {
    /**
     * text is the cleaned value in every outcome, and reason is one of the text_* codes or null.
     */
    public record Result(String text, String reason) {
        public boolean ok() { return reason == null; }
    }

    private static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.|discord\\.(gg|com|io)|\\.(com|net|org|gg|io|xyz|br|me|tk|ly)(/|\\b)|\\b\\d{1,3}(\\.\\d{1,3}){3}\\b)");
    /**
     * Matches any character followed by four or more copies of itself, that is, five or more in a
     * row.
     */
    private static final Pattern REPEATS = Pattern.compile("(.)\\1{4,}");

    private ClanFinderText() {}

    public static Result clean(String raw, int min, int max, Collection<String> blockedWords) {
        String value = raw == null ? "" : raw;
        StringBuilder out = new StringBuilder(value.length());
        // Walks the text by code point, so supplementary characters stay whole and i advances by
        // one or two chars.
        for (int i = 0; i < value.length();) {
            int code = value.codePointAt(i);
            i += Character.charCount(code);
            // Section sign starts a formatting code; drop it together with the following character.
            if (code == '§') { if (i < value.length()) i += Character.charCount(value.codePointAt(i)); continue; }
            // These characters become a space rather than being dropped, so the words on either
            // side stay apart; the whitespace collapse below merges the extra spaces.
            if (Character.isISOControl(code) || Character.getType(code) == Character.FORMAT
                    || Character.getType(code) == Character.PRIVATE_USE
                    || Character.getType(code) == Character.SURROGATE) { out.append(' '); continue; }
            out.appendCodePoint(code);
        }
        value = out.toString().replaceAll("\\s+", " ").strip();
        // Caps each run at four: "aaaaaaa" becomes "aaaa", while "aaaa" is left alone because the
        // pattern needs five.
        value = REPEATS.matcher(value).replaceAll("$1$1$1$1");
        // The length is counted in code points after cleaning, so the limits apply to the text
        // that is returned.
        int count = value.codePointCount(0, value.length());
        // A min of 0 or 1 reports text_empty; with min 3, "ab" gives text_short.
        if (count < min) return new Result(value, min <= 1 ? "text_empty" : "text_short");
        if (count > max) return new Result(value, "text_long");
        if (LINK.matcher(value).find()) return new Result(value, "text_link");
        if (blocked(value, blockedWords)) return new Result(value, "text_blocked");
        return new Result(value, null);
    }

    static boolean blocked(String value, Collection<String> words) {
        if (words == null || words.isEmpty() || value == null || value.isEmpty()) return false;
        // Padding both ends with spaces lets every match below be whole-word, including at the
        // start and end of the text.
        String haystack = " " + fold(value) + " ";
        for (String word : words) {
            if (word == null || word.isBlank()) continue;
            String needle = fold(word).strip();
            // For example, the blocked word "bad" matches "B4D guy" (folded to " bad guy ") but
            // not "badge".
            if (!needle.isEmpty() && haystack.contains(" " + needle + " ")) return true;
        }
        return false;
    }

    static String fold(String value) {
        // NFD followed by mark removal turns "é" into "e" before the text is lowercased.
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(decomposed.length());
        for (char c : decomposed.toCharArray()) {
            char folded = switch (c) {
                case '@', '4' -> 'a';
                case '3' -> 'e';
                case '1', '!' -> 'i';
                case '0' -> 'o';
                case '5', '$' -> 's';
                case '7' -> 't';
                default -> c;
            };
            // Letters that are not in the table, including unmapped digits, become spaces, so
            // "s.h" folds to "s h".
            out.append(Character.isLetter(folded) ? folded : ' ');
        }
        return out.toString().replaceAll(" +", " ");
    }
}
