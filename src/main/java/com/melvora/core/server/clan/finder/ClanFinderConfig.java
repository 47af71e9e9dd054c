package com.melvora.core.server.clan.finder;

import com.melvora.core.api.ui.ClanCooldownText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Champions Finder limits, read from {@code recrutamento.json}. */
public final class ClanFinderConfig {

    /** Turns the finder on or off. */
    public boolean enabled = true;
    /** Days a listing stays on the board. */
    public int listingDays = 7;
    /** Hours a signal from a leader waits for the Champion. */
    public int offerHours = 24;
    /**
     * How long a clan stays blocked from a Champion that declined it, in minutes. Files that stored hours
     * instead of minutes are migrated once in {@link #load}, keeping the same duration.
     */
    public int declineCooldownMinutes = 60;
    /** Legacy hours value, read only to migrate older files into {@link #declineCooldownMinutes}. */
    public Integer declineCooldownHours;
    /** Signals one clan may send per hour. */
    public int offersPerClanPerHour = 10;
    /** Signals one Champion may hold at once. */
    public int maxPendingOffersPerPlayer = 5;
    /** Clans a Champion may signal interest in at once. */
    public int maxInterests = 3;
    /** Shortest motivation line a Champion must write. */
    public int motivationMin = 10;
    /** Longest motivation line. */
    public int motivationMax = 140;
    /** Longest leader-written pitch. */
    public int pitchMax = 140;
    /** Longest signal message a leader may attach. */
    public int messageMax = 80;
    /** Cards a leader sees on the board. */
    public int boardLimit = 96;
    /** Minutes between interest pings. */
    public int interestPingMinutes = 10;
    /** Words rejected in free-text fields. */
    public List<String> blockedWords = new ArrayList<>(List.of(
            "porra", "caralho", "fdp", "puta", "merda", "arrombado", "viado", "buceta", "cu",
            "fuck", "fucking", "shit", "bitch", "cunt", "puto", "mierda", "joder", "putain", "merde", "connard"));

    /** Upper bound for the decline window: 30 days, in minutes. */
    static final int MAX_DECLINE_MINUTES = 30 * 24 * 60;
    /** Above this decline window, loading prints a warning. */
    public static final int RECOMMENDED_MAX_MINUTES = 60;

    /** Clamps every value to its allowed range. */
    public void sanitize() {
        listingDays = clamp(listingDays, 1, 60);
        offerHours = clamp(offerHours, 1, 72);
        declineCooldownMinutes = clamp(declineCooldownMinutes, 0, MAX_DECLINE_MINUTES);
        // Cleared so that saving omits the legacy key. Gson skips null fields by default, which
        // lets the key-set check in load rewrite the file without it.
        declineCooldownHours = null;
        offersPerClanPerHour = clamp(offersPerClanPerHour, 1, 200);
        maxPendingOffersPerPlayer = clamp(maxPendingOffersPerPlayer, 1, 32);
        maxInterests = clamp(maxInterests, 0, 10);
        motivationMax = clamp(motivationMax, 40, 240);
        // Clamped after motivationMax so the minimum can never exceed the maximum. With max 40 and
        // min 60, min becomes 40.
        motivationMin = clamp(motivationMin, 0, motivationMax);
        pitchMax = clamp(pitchMax, 40, 240);
        messageMax = clamp(messageMax, 0, 160);
        boardLimit = clamp(boardLimit, 12, 120);
        interestPingMinutes = clamp(interestPingMinutes, 0, 24 * 60);
        if (blockedWords == null) blockedWords = new ArrayList<>();
        // Entries that are null, blank or longer than 40 characters are dropped in place, so the
        // list must be mutable.
        blockedWords.removeIf(word -> word == null || word.isBlank() || word.length() > 40);
    }

    /** The decline window in milliseconds. */
    public long declineCooldownMillis() {
        // The long literal makes this a long multiplication. The 43,200-minute cap gives
        // 2,592,000,000 ms, which is beyond Integer.MAX_VALUE.
        return declineCooldownMinutes * 60_000L;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Carries a {@code declineCooldownHours} value from an older {@code recrutamento.json} into the minutes
     * field. A file that already names the minutes field keeps it and the legacy key is ignored. Re-saving the
     * migrated document then drops the legacy key.
     */
    static void migrateLegacy(JsonObject document, ClanFinderConfig loaded) {
        if (document == null || loaded == null) return;
        boolean hasMinutes = document.has("declineCooldownMinutes");
        boolean hasHours = document.has("declineCooldownHours");
        if (hasHours && !hasMinutes && loaded.declineCooldownHours != null) {
            // Computed in long so huge hour values cannot overflow, and negatives become 0. For
            // example, 2 h becomes 120 min, and 1000 h becomes 60,000, which is capped to 43,200.
            long minutes = Math.max(0L, (long) loaded.declineCooldownHours * 60L);
            loaded.declineCooldownMinutes = (int) Math.min(MAX_DECLINE_MINUTES, minutes);
            System.out.println("[ChampionsCore] recrutamento.json: declineCooldownHours=" + loaded.declineCooldownHours
                    + " migrated to declineCooldownMinutes=" + loaded.declineCooldownMinutes
                    + " (same duration)");
        } else if (hasHours && hasMinutes) {
            System.out.println("[ChampionsCore] recrutamento.json: declineCooldownHours is ignored, declineCooldownMinutes wins");
        }
        // Always cleared, even when not migrated, so the legacy value never reaches sanitize or
        // the saved file.
        loaded.declineCooldownHours = null;
    }

    /** Loads the file, writes the defaults on first boot and rewrites it when its keys differ. */
    public static ClanFinderConfig load(Path directory) {
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        ClanFinderConfig defaults = new ClanFinderConfig();
        // A null directory yields defaults without touching the disk.
        if (directory == null) return defaults;
        Path path = directory.resolve("recrutamento.json");
        try {
            Files.createDirectories(directory);
            if (!Files.exists(path)) {
                Files.writeString(path, gson.toJson(defaults));
                return defaults;
            }
            JsonObject document = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            ClanFinderConfig loaded = gson.fromJson(document, ClanFinderConfig.class);
            if (loaded == null) loaded = defaults;
            // This must run before sanitize, because sanitize nulls declineCooldownHours and the
            // legacy value would be lost.
            migrateLegacy(document, loaded);
            loaded.sanitize();
            // Only warned, not clipped: the configured value is kept.
            if (loaded.declineCooldownMinutes > RECOMMENDED_MAX_MINUTES) {
                System.err.println("[ChampionsCore] recrutamento.json: declineCooldownMinutes="
                        + loaded.declineCooldownMinutes + " (a declined clan waits "
                        + ClanCooldownText.format(loaded.declineCooldownMillis())
                        + " to invite again); recommended: " + RECOMMENDED_MAX_MINUTES
                        + ". Edit the file and run /championscore clan admin recarregar.");
            }
            JsonObject full = gson.toJsonTree(loaded).getAsJsonObject();
            // The file is rewritten only when the key set differs, for example a new field or a
            // legacy key. A value clamped by sanitize is not written back unless the keys also
            // differ.
            if (!full.keySet().equals(document.keySet())) Files.writeString(path, gson.toJson(loaded));
            return loaded;
        } catch (Exception failure) {
            System.err.println("[ChampionsCore] recrutamento.json could not be read, using defaults: " + failure.getMessage());
            return defaults;
        }
    }
}
