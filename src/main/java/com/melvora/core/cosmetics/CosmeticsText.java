/*
 * Packs a translation key and its arguments into one pipe-separated string, and turns such a
 * string back into a chat Component.
 */
package com.melvora.core.cosmetics;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class CosmeticsText {
    public static final String PREFIX = "championscore.cosmetics.";
    private CosmeticsText() {}
    public static String key(String key, Object... args) {
        StringBuilder out = new StringBuilder(PREFIX).append(key);
        for (Object arg : args) {
            // Control characters and pipes become spaces and each argument is cut to 96
            // characters, so an argument can never add fields; for example, key("equip", "a|b")
            // gives "championscore.cosmetics.equip|a b".
            String value = String.valueOf(arg).replaceAll("[\\p{Cntrl}|]", " ");
            out.append('|').append(value, 0, Math.min(value.length(), 96));
        }
        return out.toString();
    }
    public static Component component(String encoded) {
        if (encoded == null || encoded.isBlank()) return Component.m_237119_();
        // A limit of -1 keeps trailing empty arguments.
        String[] parts = encoded.split("\\|", -1);
        if (!parts[0].startsWith("championscore.")) return Component.m_237113_(encoded);
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) args[i - 1] = code(parts[i]);
        return Component.m_237110_(parts[0], args);
    }
    public static String text(String encoded) { return component(encoded).getString(); }

    public static Component code(String value) {
        if (value == null) return Component.m_237119_();
        if (value.matches("[a-z0-9_]{2,64}")) return Component.m_264568_("championscore.cosmetics.code." + value, value);
        // Upper-case codes are lowered with Locale.ROOT, so RED and red share one key, and the raw
        // value is the fallback text.
        if (value.matches("[A-Z0-9_]{2,64}")) return Component.m_264568_("championscore.cosmetics.code." + value.toLowerCase(Locale.ROOT), value);
        return Component.m_237113_(value);
    }
}
