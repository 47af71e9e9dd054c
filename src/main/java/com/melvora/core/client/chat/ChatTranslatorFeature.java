/*
 * Decides once whether the client chat translator is switched on and caches the answer until
 * resetForTest. The system property wins if it parses as a boolean word; otherwise the
 * tradutorCliente key of the JSON file under the Forge config directory is used; otherwise DEFAULT
 * applies. Anything unparsable counts as not set and falls through to the next source.
 */
package com.melvora.core.client.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ChatTranslatorFeature {
    public static final String PROPERTY = "championscore.tradutorCliente";
    public static final String KEY = "tradutorCliente";
    public static final String FILE = "championscore/tradutor-cliente.json";
    public static final boolean DEFAULT = false;
    private static volatile Boolean resolved;

    private ChatTranslatorFeature() {}

    /**
     * The fast path reads the volatile cache without locking, and the lock makes sure the property
     * and file are read only once per reset.
     */
    public static boolean enabled() {
        Boolean value = resolved;
        if (value != null) return value;
        synchronized (ChatTranslatorFeature.class) {
            if (resolved == null) resolved = resolve(System.getProperty(PROPERTY), readFile());
            return resolved;
        }
    }

    static boolean resolve(String property, String fileText) {
        Boolean fromProperty = parseBoolean(property);
        if (fromProperty != null) return fromProperty;
        Boolean fromFile = parseFile(fileText);
        return fromFile != null ? fromFile : DEFAULT;
    }

    /**
     * Null means "not set": any other word, including an empty string, defers to the next source.
     */
    static Boolean parseBoolean(String raw) {
        if (raw == null) return null;
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "true", "1", "sim", "on", "ligado" -> true;
            case "false", "0", "nao", "off", "desligado" -> false;
            default -> null;
        };
    }

    /**
     * Accepts a JSON boolean or a string such as "sim". A number like 1 is not a string and yields
     * null, while the string "1" yields true; malformed JSON also yields null.
     */
    static Boolean parseFile(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonObject()) return null;
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get(KEY);
            if (value == null || !value.isJsonPrimitive()) return null;
            if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
            if (!value.getAsJsonPrimitive().isString()) return null;
            return parseBoolean(value.getAsString());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String readFile() {
        try {
            Path directory = FMLPaths.CONFIGDIR.get();
            // Without a config directory, the path is resolved against "config" relative to the
            // working directory.
            Path path = (directory == null ? Path.of("config") : directory).resolve(FILE);
            if (!Files.isRegularFile(path)) return null;
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static void resetForTest() { resolved = null; }
}
