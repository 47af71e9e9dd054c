package com.melvora.core.cosmetics.client;

import com.melvora.core.cosmetics.api.Cosmetics;

import net.minecraft.network.chat.Component;

/** Text lookup for cosmetic item metadata, with the server text as fallback. */
public final class CosmeticItemText {
    public static final String PREFIX = "championscore.cosmetics.item.";

    private CosmeticItemText() {
    }

    /**
     * Opt-out for operators who want the server catalog text to win over bundled language entries.
     * Enabled by default.
     */
    static boolean enabled() { return !"false".equalsIgnoreCase(System.getProperty("championscore.cosmetics.itemText", "true")); }

    /** Returns the stable language key, or null when the item identity is outside the safe grammar. */
    public static String key(String itemId, String field) {
        if (itemId == null || field == null) return null;
        // Without a colon indexOf gives -1 and the whole id is the path; "mod:hat" gives "hat".
        int separator = itemId.indexOf(':');
        String path = itemId.substring(separator + 1);
        // Example: "mod:hat.red" and "name" give "championscore.cosmetics.item.hat.red.name". An
        // empty path fails the length 1..96.
        if (!path.matches("[a-z0-9_.-]{1,96}") || !field.matches("[a-z]{1,16}")) return null;
        return PREFIX + path + '.' + field;
    }

    public static String name(Cosmetics.Item item) { return resolve(item.id(), "name", item.name()); }
    public static String description(Cosmetics.Item item) { return resolve(item.id(), "description", item.description()); }

    private static String resolve(String itemId, String field, String fallback) {
        if (!enabled()) return fallback;
        String key = key(itemId, field);
        if (key == null) return fallback;
        // Any runtime or linkage failure during the lookup still shows the server text.
        try {
            return Component.m_264568_(key, fallback).getString();
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }
}
