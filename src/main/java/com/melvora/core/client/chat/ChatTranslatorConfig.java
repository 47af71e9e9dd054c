/*
 * Holds the client chat translation settings as one shared instance that is loaded once, bounded
 * into fixed ranges and written back as a flat key = value TOML file. The first load tries the
 * TOML file, then the JSON file, then the older JSON file; a JSON hit is marked as migrated, and
 * whatever is found, or the defaults, is sanitized and saved at once. Callers read through
 * snapshot, which returns a detached copy, and change settings through apply, which sanitizes,
 * saves and hands the new instance to the translation engine. Static methods that touch the shared
 * instance are synchronized on the class.
 */
package com.melvora.core.client.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ChatTranslatorConfig {
    /**
     * Always written out as the version; sanitized overwrites any version read from disk with this
     * value.
     */
    public static final int VERSION = 4;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Stored by its constant name; the TOML reader matches it case-sensitively through valueOf.
     */
    public enum DisplayMode { TRANSLATION_ONLY, BOTH, ORIGINAL }

    public int version = VERSION;
    public boolean enabled = true;
    public boolean autoDownload = true;
    public boolean followChampionsLanguage = true;
    public String sourceLanguage = "auto";
    public String targetLanguage = "pt_br";
    public DisplayMode displayMode = DisplayMode.TRANSLATION_ONLY;
    public boolean showIndicator = true;
    /**
     * Forced to false by sanitized, copyFrom and the TOML reader, and left out of the TOML output,
     * so it never takes effect.
     */
    @Deprecated
    public boolean translateSystemMessages = false;
    public boolean translateOwnMessages = false;
    public boolean translateOutgoing = false;
    /**
     * The three timeouts, the queue limit and the thread count are clamped by sanitized, for
     * example queueLimit to 8..64.
     */
    public int queueLimit = 64;
    public int receiveTimeoutMillis = 2500;
    public int outgoingTimeoutMillis = 5000;
    public int workerThreads = 2;
    public String glossary = "";
    public boolean migratedLegacyConfig = false;

    /**
     * Null until the first load; replaced, not mutated field by field, by apply.
     */
    private static ChatTranslatorConfig INSTANCE;

    private ChatTranslatorConfig() {}

    /**
     * Runs its file lookup only on the first call; later calls return the cached instance. Saving
     * right away rewrites the TOML file from whichever source was used, so a migrated JSON setting
     * moves to TOML after one start.
     */
    public static synchronized ChatTranslatorConfig load() {
        if (INSTANCE != null) return INSTANCE;
        Path directory = configDirectory();
        Path toml = directory.resolve("championscore-chat-translator-client.toml");
        Path json = directory.resolve("championscore-chat-translator-client.json");
        ChatTranslatorConfig value = readToml(toml);
        // Only a missing, empty or unreadable TOML file falls through to the JSON files.
        if (value == null) {
            value = readJson(json);
            Path old = directory.resolve("chattranslator.json");
            if (value == null) value = readJson(old);
            if (value != null) value.migratedLegacyConfig = true;
        }
        INSTANCE = value == null ? defaults() : value.sanitized();
        save();
        return INSTANCE;
    }

    /**
     * Callers get a copy so edits to it do not reach the shared instance until passed to apply.
     */
    public static synchronized ChatTranslatorConfig snapshot() {
        ChatTranslatorConfig source = load();
        ChatTranslatorConfig copy = new ChatTranslatorConfig();
        copy.copyFrom(source);
        return copy;
    }

    /**
     * Each call builds a new default object, so callers can edit the result freely.
     */
    public static ChatTranslatorConfig defaultsCopy() {
        return defaults();
    }

    /**
     * A null argument is ignored. Sanitizing mutates and then stores the passed object itself, so
     * the caller should not keep editing it afterwards.
     */
    public static synchronized void apply(ChatTranslatorConfig next) {
        if (next == null) return;
        INSTANCE = next.sanitized();
        save();
        ChatTranslatorEngine.instance().configurationChanged(INSTANCE);
    }

    /**
     * Write failures are swallowed, so the in-memory settings stay in effect even when the file
     * cannot be written.
     */
    public static synchronized void save() {
        if (INSTANCE == null) return;
        try {
            Path path = configDirectory().resolve("championscore-chat-translator-client.toml");
            Files.createDirectories(path.getParent());
            // Sanitizing here mutates the shared instance in place; it is repeatable, so an
            // already clean instance is unchanged.
            Files.writeString(path, toToml(INSTANCE.sanitized()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /**
     * With following on, a null or blank championsLanguage falls back to the Minecraft language.
     * For example ("", "fr-FR") gives "fr_fr", and ("de", "en_us") gives "pt_br" because unknown
     * codes map to the default.
     */
    public String effectiveTarget(String championsLanguage, String minecraftLanguage) {
        if (!followChampionsLanguage) return normalizeTargetLanguage(targetLanguage);
        String value = championsLanguage == null || championsLanguage.isBlank() ? minecraftLanguage : championsLanguage;
        return normalizeTargetLanguage(value);
    }

    /**
     * Copies every field except translateSystemMessages, which is forced to false; value must not
     * be null.
     */
    public void copyFrom(ChatTranslatorConfig value) {
        version = value.version; enabled = value.enabled; autoDownload = value.autoDownload;
        followChampionsLanguage = value.followChampionsLanguage; sourceLanguage = value.sourceLanguage;
        targetLanguage = value.targetLanguage; displayMode = value.displayMode;
        showIndicator = value.showIndicator; translateSystemMessages = false; translateOwnMessages = value.translateOwnMessages;
        translateOutgoing = value.translateOutgoing; queueLimit = value.queueLimit;
        receiveTimeoutMillis = value.receiveTimeoutMillis; outgoingTimeoutMillis = value.outgoingTimeoutMillis;
        workerThreads = value.workerThreads; glossary = value.glossary; migratedLegacyConfig = value.migratedLegacyConfig;
    }

    private static ChatTranslatorConfig defaults() { return new ChatTranslatorConfig().sanitized(); }

    /**
     * Mutates this object and returns it so calls can be chained. Example: workerThreads 0 becomes
     * 1, receiveTimeoutMillis 9000 becomes 5000, and a 10000 character glossary keeps its first
     * 8192 characters.
     */
    private ChatTranslatorConfig sanitized() {
        version = VERSION;
        sourceLanguage = normalizeSourceLanguage(sourceLanguage);
        targetLanguage = normalizeTargetLanguage(targetLanguage);
        translateSystemMessages = false;
        if (displayMode == null) displayMode = DisplayMode.TRANSLATION_ONLY;
        queueLimit = clamp(queueLimit, 8, 64);
        receiveTimeoutMillis = clamp(receiveTimeoutMillis, 250, 5000);
        outgoingTimeoutMillis = clamp(outgoingTimeoutMillis, 500, 10000);
        workerThreads = clamp(workerThreads, 1, 2);
        if (glossary == null) glossary = "";
        if (glossary.length() > 8192) glossary = glossary.substring(0, 8192);
        return this;
    }

    /**
     * Any read or parse error yields null so load moves on to the next candidate file.
     */
    private static ChatTranslatorConfig readJson(Path path) {
        try {
            if (!Files.isRegularFile(path)) return null;
            ChatTranslatorConfig value = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ChatTranslatorConfig.class);
            return value == null ? null : value.sanitized();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Reads a flat key = value format, skipping blanks, comments and section headers. Unknown keys
     * are ignored but still count as found, so a file with only unknown keys still yields the
     * defaults instead of null. A later duplicate key overwrites an earlier one.
     */
    private static ChatTranslatorConfig readToml(Path path) {
        try {
            if (!Files.isRegularFile(path)) return null;
            ChatTranslatorConfig value = new ChatTranslatorConfig();
            boolean found = false;
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("[")) continue;
                int separator = line.indexOf('=');
                // Skips lines without '=' or with '=' as the first character, since they have no
                // key.
                if (separator <= 0) continue;
                String key = line.substring(0, separator).trim();
                String token = line.substring(separator + 1).trim();
                switch (key) {
                    case "version" -> value.version = integer(token, value.version);
                    case "enabled" -> value.enabled = bool(token, value.enabled);
                    case "auto_download" -> value.autoDownload = bool(token, value.autoDownload);
                    case "follow_champions_language" -> value.followChampionsLanguage = bool(token, value.followChampionsLanguage);
                    case "source_language" -> value.sourceLanguage = string(token, value.sourceLanguage);
                    case "target_language" -> value.targetLanguage = string(token, value.targetLanguage);
                    // An unknown mode name leaves the previous value in place instead of failing
                    // the whole file.
                    case "display_mode" -> { try { value.displayMode = DisplayMode.valueOf(string(token, value.displayMode.name())); } catch (IllegalArgumentException ignored) {} }
                    case "show_indicator" -> value.showIndicator = bool(token, value.showIndicator);
                    case "translate_system_messages" -> value.translateSystemMessages = false; // deprecated and force-disabled
                    case "translate_own_messages" -> value.translateOwnMessages = bool(token, value.translateOwnMessages);
                    case "translate_outgoing" -> value.translateOutgoing = bool(token, value.translateOutgoing);
                    case "queue_limit" -> value.queueLimit = integer(token, value.queueLimit);
                    case "receive_timeout_millis" -> value.receiveTimeoutMillis = integer(token, value.receiveTimeoutMillis);
                    case "outgoing_timeout_millis" -> value.outgoingTimeoutMillis = integer(token, value.outgoingTimeoutMillis);
                    case "worker_threads" -> value.workerThreads = integer(token, value.workerThreads);
                    case "glossary" -> value.glossary = string(token, value.glossary);
                    case "migrated_legacy_config" -> value.migratedLegacyConfig = bool(token, value.migratedLegacyConfig);
                    default -> {}
                }
                found = true;
            }
            return found ? value.sanitized() : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Writes each field on one line in the form readToml expects, quoting and escaping strings so
     * that newlines and quotes in the glossary survive a round trip.
     */
    private static String toToml(ChatTranslatorConfig value) {
        StringBuilder out = new StringBuilder(1024);
        out.append("# ChampionsCore local chat translation; never sent to a server.\n")
                .append("version = ").append(VERSION).append('\n')
                .append("enabled = ").append(value.enabled).append('\n')
                .append("auto_download = ").append(value.autoDownload).append('\n')
                .append("follow_champions_language = ").append(value.followChampionsLanguage).append('\n')
                .append("source_language = \"").append(escape(value.sourceLanguage)).append("\"\n")
                .append("target_language = \"").append(escape(value.targetLanguage)).append("\"\n")
                .append("display_mode = \"").append(value.displayMode.name()).append("\"\n")
                .append("show_indicator = ").append(value.showIndicator).append('\n')
                .append("translate_own_messages = ").append(value.translateOwnMessages).append('\n')
                .append("translate_outgoing = ").append(value.translateOutgoing).append('\n')
                .append("queue_limit = ").append(value.queueLimit).append('\n')
                .append("receive_timeout_millis = ").append(value.receiveTimeoutMillis).append('\n')
                .append("outgoing_timeout_millis = ").append(value.outgoingTimeoutMillis).append('\n')
                .append("worker_threads = ").append(value.workerThreads).append('\n')
                .append("glossary = \"").append(escape(value.glossary)).append("\"\n")
                .append("migrated_legacy_config = ").append(value.migratedLegacyConfig).append('\n');
        return out.toString();
    }

    private static String string(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        // Quotes are only stripped when the token both starts and ends with '"'. Escapes are
        // undone in a single pass, reversing escape(). A trailing comment after the closing quote
        // is not removed, so that token is kept raw, quotes included.
        if (trimmed.length() >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length() - 1) == '"') {
            trimmed = unescape(trimmed.substring(1, trimmed.length() - 1));
        }
        return trimmed;
    }
    /**
     * Only the sequences \n, \r, \" and \\ are decoded; any other backslash, including a trailing
     * one, is kept as is. For example the text a\"b becomes a"b.
     */
    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 'r' || next == '"' || next == '\\')) {
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                i++;
            } else out.append(c);
        }
        return out.toString();
    }
    /**
     * Accepts true or false in any case; anything else, including null, returns the fallback.
     */
    private static boolean bool(String value, boolean fallback) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "true".equals(normalized) ? true : "false".equals(normalized) ? false : fallback;
    }
    /**
     * Strips quotes first, so "12" in quotes parses as 12; a non-numeric token such as abc returns
     * the fallback.
     */
    private static int integer(String value, int fallback) { try { return Integer.parseInt(string(value, Integer.toString(fallback))); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Backslashes are doubled before quotes are escaped so the backslash added for a quote is not
     * doubled again.
     */
    private static String escape(String value) { return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n"); }

    /**
     * Dashes become underscores and case is dropped, so "EN-US" gives "en_us"; any unsupported
     * language becomes "pt_br".
     */
    public static String normalizeTargetLanguage(String value) {
        if (value == null || value.isBlank()) return "pt_br";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "en", "en_us", "english" -> "en_us";
            case "es", "es_es", "spanish" -> "es_es";
            case "fr", "fr_fr", "french" -> "fr_fr";
            case "pt", "pt_br" -> "pt_br";
            default -> "pt_br";
        };
    }

    /**
     * Same mapping as the target normalizer, except that "auto" is kept and unknown or blank input
     * becomes "auto".
     */
    public static String normalizeSourceLanguage(String value) {
        if (value == null || value.isBlank()) return "auto";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "auto" -> "auto";
            case "en", "en_us", "english" -> "en_us";
            case "es", "es_es", "spanish" -> "es_es";
            case "fr", "fr_fr", "french" -> "fr_fr";
            case "pt", "pt_br" -> "pt_br";
            default -> "auto";
        };
    }

    /**
     * Keeps "auto" like the source normalizer but falls back to "pt_br" like the target one.
     */
    public static String normalizeLanguage(String value) {
        if (value == null || value.isBlank()) return "pt_br";
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "auto" -> "auto";
            case "en", "en_us", "english" -> "en_us";
            case "es", "es_es", "spanish" -> "es_es";
            case "fr", "fr_fr", "french" -> "fr_fr";
            case "pt", "pt_br" -> "pt_br";
            default -> "pt_br";
        };
    }

    /**
     * Example: clamp(100, 8, 64) gives min(64, 100) = 64, then max(8, 64) = 64.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Uses the relative path config when the Forge config directory value is null.
     */
    private static Path configDirectory() {
        Path directory = FMLPaths.CONFIGDIR.get();
        return directory == null ? Path.of("config") : directory;
    }
}
