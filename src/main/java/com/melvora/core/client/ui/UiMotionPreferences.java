package com.melvora.core.client.ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Minimal persisted motion preference. A missing or malformed file is deliberately non-fatal. */
public final class UiMotionPreferences {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("championscore-client.json");

    private UiMotionPreferences() {}

    public static void load() {
        try {
            if (!Files.exists(FILE)) return;
            String json = Files.readString(FILE, StandardCharsets.UTF_8);
            // A plain pattern match, not a JSON parser: any "reducedMotion": true text turns it
            // on, anything else turns it off.
            UiMotionStyle.reducedMotion(json.matches("(?s).*\\\"reducedMotion\\\"\\s*:\\s*true.*"));
        } catch (Exception ignored) {
            // Unreadable preferences are ignored and the current setting is kept.
        }
    }

    /**
     * Write failures are ignored, so the setting simply does not persist.
     */
    public static void save(boolean reducedMotion) {
        try {
            Files.createDirectories(FILE.getParent());
            // Writes the only key that load reads back.
            String content = "{\n  \"reducedMotion\": " + reducedMotion + "\n}\n";
            Files.writeString(FILE, content, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
