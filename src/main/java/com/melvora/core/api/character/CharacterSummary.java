/*
 * Holds a character's display data in an immutable record whose compact constructor normalizes
 * inputs: text goes through clean, counters and timestamps are floored at zero, and a positive
 * levelExact overrides level. toTag and fromTag map the record to and from a CompoundTag under
 * fixed keys. Builder and toBuilder collect raw values and hand them to the same constructor, so
 * normalization happens in one place. grouped is a standalone helper that formats a number with
 * locale-specific digit grouping.
 */
package com.melvora.core.api.character;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * Summary of one character, convertible to and from an NBT tag.
 *
 * <p>Text fields are stripped of line breaks, trimmed and bounded to {@link #MAX_TEXT};
 * numeric fields are clamped to zero or more.
 *
 * @param raceKey race identifier; {@link #raceLabel} is the displayable name.
 * @param appearance a defensive copy; callers can never mutate the summary's tag.
 */
public record CharacterSummary(String name, String raceKey, String raceLabel, String classLabel, int level,
        long powerLevel, String powerLabel, int prestige, String sagaLabel, CompoundTag appearance, long createdAt,
        long lastPlayedAt, long levelExact, String levelLabel) {

    /** Upper bound for text fields. */
    public static final int MAX_TEXT = 128;

    /**
     * fromTag returns this instance for a null tag.
     */
    public static final CharacterSummary EMPTY = new CharacterSummary(
            "", "", "", "", 0, 0L, "", 0, "", new CompoundTag(), 0L, 0L, 0L, "");

    public CharacterSummary {
        name = clean(name);
        raceKey = clean(raceKey);
        raceLabel = clean(raceLabel);
        classLabel = clean(classLabel);
        powerLabel = clean(powerLabel);
        sagaLabel = clean(sagaLabel);
        level = Math.max(0, level);
        powerLevel = Math.max(0L, powerLevel);
        prestige = Math.max(0, prestige);
        // A null appearance becomes a new empty tag; otherwise the result of m_6426_ is stored.
        appearance = appearance == null ? new CompoundTag() : appearance.m_6426_();
        createdAt = Math.max(0L, createdAt);
        lastPlayedAt = Math.max(0L, lastPlayedAt);
        // levelExact is floored first so the override below fires only for positive values.
        levelExact = Math.max(0L, levelExact);
        // For example, levelExact 5000000000 sets level to 2147483647 while levelExact keeps the
        // full value; levelExact 0 leaves the floored level as given.
        if (levelExact > 0L) level = (int) Math.min(Integer.MAX_VALUE, levelExact);
        levelLabel = clean(levelLabel);
    }

    /**
     * After the constructor, a positive levelExact is never below level, so this yields levelExact
     * in that case and level otherwise; level 12 with levelExact 0 gives 12.
     */
    public long levelLong() {
        return Math.max(level, levelExact);
    }

    /** The level label, or the numeric level when no label is set. */
    public String levelText() {
        // With an empty label and levelExact 3000000000, this returns "3000000000".
        return levelLabel.isEmpty() ? Long.toString(levelLong()) : levelLabel;
    }

    /** Thousands formatting for a language tag (e.g. {@code en-US}, or the
     * {@code en_us} form), with U+202F/U+00A0 replaced by plain spaces. */
    public static String grouped(long value, String languageCode) {
        // "en_us" becomes "en-us" for forLanguageTag; null or blank input falls back to
        // Locale.ROOT.
        String code = languageCode == null ? "" : languageCode.trim().replace('_', '-');
        Locale locale = code.isEmpty()
                ? Locale.ROOT
                : Locale.forLanguageTag(code);
        // Negative values print as 0, and the space replacements apply only where a locale groups
        // digits with those characters.
        return NumberFormat.getIntegerInstance(locale)
                .format(Math.max(0L, value))
                .replace('\u202F', ' ')
                .replace('\u00A0', ' ');
    }

    /**
     * Overrides the generated accessor to return the result of m_6426_ rather than the stored
     * field.
     */
    public CompoundTag appearance() {
        return appearance.m_6426_();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Values are already normalized and pass through the constructor again on build.
     */
    public Builder toBuilder() {
        return new Builder()
                .name(name)
                .raceKey(raceKey)
                .raceLabel(raceLabel)
                .classLabel(classLabel)
                .level(level)
                .powerLevel(powerLevel)
                .powerLabel(powerLabel)
                .prestige(prestige)
                .sagaLabel(sagaLabel)
                .appearance(appearance)
                .createdAt(createdAt)
                .lastPlayedAt(lastPlayedAt)
                .levelExact(levelExact)
                .levelLabel(levelLabel);
    }

    /**
     * createdAt, lastPlayedAt and levelLabel are not checked; levelExact is covered indirectly,
     * since a positive one forces level above zero.
     */
    public boolean isBlank() {
        return name.isEmpty() && raceKey.isEmpty() && raceLabel.isEmpty() && classLabel.isEmpty()
                && level == 0 && powerLevel == 0L && powerLabel.isEmpty()
                && prestige == 0 && sagaLabel.isEmpty()
                && appearance.m_128456_();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("name", name);
        tag.m_128359_("raceKey", raceKey);
        tag.m_128359_("raceLabel", raceLabel);
        tag.m_128359_("classLabel", classLabel);
        tag.m_128405_("level", level);
        tag.m_128356_("powerLevel", powerLevel);
        tag.m_128359_("powerLabel", powerLabel);
        tag.m_128405_("prestige", prestige);
        tag.m_128359_("sagaLabel", sagaLabel);
        tag.m_128365_("appearance", appearance.m_6426_());
        tag.m_128356_("createdAt", createdAt);
        tag.m_128356_("lastPlayedAt", lastPlayedAt);
        // Both optional keys are written only when non-default, so summaries without an exact
        // level or label produce the shorter tag.
        if (levelExact > 0L) tag.m_128356_("levelExact", levelExact);
        if (!levelLabel.isEmpty()) tag.m_128359_("levelLabel", levelLabel);
        return tag;
    }

    /**
     * Values from the tag go through the constructor, so a stored prestige of -5 comes back as 0
     * and over-long text is cut to MAX_TEXT.
     */
    public static CharacterSummary fromTag(CompoundTag t) {
        if (t == null) return EMPTY;
        // The appearance tag is read only when m_128425_("appearance", 10) reports true; otherwise
        // an empty tag is used.
        return new CharacterSummary(
                t.m_128461_("name"),
                t.m_128461_("raceKey"),
                t.m_128461_("raceLabel"),
                t.m_128461_("classLabel"),
                t.m_128451_("level"),
                t.m_128454_("powerLevel"),
                t.m_128461_("powerLabel"),
                t.m_128451_("prestige"),
                t.m_128461_("sagaLabel"),
                t.m_128425_("appearance", 10)
                        ? t.m_128469_("appearance")
                        : new CompoundTag(),
                t.m_128454_("createdAt"),
                t.m_128454_("lastPlayedAt"),
                t.m_128454_("levelExact"),
                t.m_128461_("levelLabel"));
    }

    /** Replaces line breaks with spaces, trims, and bounds the text to {@link #MAX_TEXT}. */
    private static String clean(String value) {
        if (value == null) return "";
        // Line breaks become spaces before trimming, so "  Ayla\nof Dawn " becomes "Ayla of Dawn".
        String text = value.replace('\n', ' ').replace('\r', ' ').trim();
        // The bound applies to the trimmed text; a 200-character value keeps its first 128
        // characters.
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
    }

    /** Fluent construction of a summary. */
    public static final class Builder {
        /**
         * Builder fields hold raw values with empty-string, zero and empty-tag defaults; cleaning
         * and clamping happen only in build.
         */
        private String name = "";
        private String raceKey = "";
        private String raceLabel = "";
        private String classLabel = "";
        private String powerLabel = "";
        private String sagaLabel = "";
        private int level;
        private int prestige;
        private long powerLevel;
        private long createdAt;
        private long lastPlayedAt;
        private long levelExact;
        private String levelLabel = "";
        private CompoundTag appearance = new CompoundTag();

        private Builder() {
        }

        public Builder name(String value) { name = value; return this; }
        public Builder raceKey(String value) { raceKey = value; return this; }
        public Builder raceLabel(String value) { raceLabel = value; return this; }
        public Builder classLabel(String value) { classLabel = value; return this; }
        public Builder level(int value) { level = value; return this; }
        public Builder powerLevel(long value) { powerLevel = value; return this; }
        public Builder powerLabel(String value) { powerLabel = value; return this; }
        public Builder prestige(int value) { prestige = value; return this; }
        public Builder sagaLabel(String value) { sagaLabel = value; return this; }
        public Builder appearance(CompoundTag value) {
            // Null is handled here as well, so the stored tag is never null.
            appearance = value == null ? new CompoundTag() : value.m_6426_();
            return this;
        }
        public Builder createdAt(long value) { createdAt = value; return this; }
        public Builder lastPlayedAt(long value) { lastPlayedAt = value; return this; }
        public Builder levelExact(long value) { levelExact = value; return this; }
        public Builder levelLabel(String value) { levelLabel = value; return this; }

        /**
         * The set-prefixed aliases delegate to the fluent setters; levelExact and levelLabel have
         * no alias.
         */
        public Builder setName(String value) { return name(value); }
        public Builder setRaceKey(String value) { return raceKey(value); }
        public Builder setRaceLabel(String value) { return raceLabel(value); }
        public Builder setClassLabel(String value) { return classLabel(value); }
        public Builder setLevel(int value) { return level(value); }
        public Builder setPowerLevel(long value) { return powerLevel(value); }
        public Builder setPowerLabel(String value) { return powerLabel(value); }
        public Builder setPrestige(int value) { return prestige(value); }
        public Builder setSagaLabel(String value) { return sagaLabel(value); }
        public Builder setAppearance(CompoundTag value) { return appearance(value); }
        public Builder setCreatedAt(long value) { return createdAt(value); }
        public Builder setLastPlayedAt(long value) { return lastPlayedAt(value); }

        /**
         * Passing through the compact constructor gives built summaries the same normalization, so
         * level(-3) builds with level 0.
         */
        public CharacterSummary build() {
            return new CharacterSummary(name, raceKey, raceLabel, classLabel, level, powerLevel,
                    powerLabel, prestige, sagaLabel, appearance, createdAt, lastPlayedAt,
                    levelExact, levelLabel);
        }
    }
}
