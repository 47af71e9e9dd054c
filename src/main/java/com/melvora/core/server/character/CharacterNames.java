package com.melvora.core.server.character;

/**
 * Single definition of what a hero's name may be.
 */
public final class CharacterNames {

    /** Longest accepted hero name, in characters (code points). */
    public static final int MAX_LENGTH = 20;

    private CharacterNames() {}

    /**
     * Reduces raw player input to a hero name, or {@code null} when it is rejected.
     *
     * <p>The rules, in order:
     *
     * <ol>
     *   <li>Formatting codes (the section sign and the character after it), control characters
     *       and format characters such as a byte-order mark are dropped.
     *   <li>Whitespace collapses to single spaces, trimmed at the edges.
     *   <li>An empty result means "nothing typed" and is treated as valid.
     *   <li>Anything longer than {@value #MAX_LENGTH} characters is rejected.
     *   <li>The first character must be a letter or a digit.
     *   <li>Every other character must be a letter, a digit, a space, or one of {@code - _ . '}.
     * </ol>
     *
     * @param raw input name; may be {@code null}
     * @return the cleaned name; empty when nothing was typed; {@code null} when rejected
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        StringBuilder cleaned = new StringBuilder(raw.length());
        boolean space = false;
        // Walks by code point, not char, so a surrogate pair is kept or dropped whole and the
        // length check counts it once.
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§') { // section sign: drop it and the code character that follows
                // A trailing section sign with nothing after it is simply dropped; the code
                // character may itself be a surrogate pair.
                if (i < raw.length()) i += Character.charCount(raw.codePointAt(i));
                continue;
            }
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // Only records a pending space once something was kept, so leading whitespace
                // vanishes; trailing whitespace is never flushed.
                space = cleaned.length() > 0;
                continue;
            }
            if (Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT) continue;
            if (space) cleaned.append(' ');
            space = false;
            cleaned.appendCodePoint(cp);
        }
        String name = cleaned.toString();
        if (name.isEmpty()) return ""; // nothing typed: counts as valid
        // Length is checked after cleaning, so formatting codes and extra spaces do not count
        // toward the limit.
        if (name.codePointCount(0, name.length()) > MAX_LENGTH) return null;
        int first = name.codePointAt(0);
        // A leading space cannot occur here, so this rejects names starting with punctuation such
        // as "-x" or "'x".
        if (Character.isLetterOrDigit(first) == false) return null;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            // isLetterOrDigit accepts any script's letters and digits, not only ASCII.
            boolean allowed = Character.isLetterOrDigit(cp)
                || cp == ' '
                || cp == '-' || cp == '_' || cp == '.' || cp == '\'';
            if (allowed == false) return null;
        }
        return name;
    }

    /** Whether the given input is acceptable (an empty name counts as accepted). */
    public static boolean valid(String raw) {
        return normalize(raw) != null;
    }
}
