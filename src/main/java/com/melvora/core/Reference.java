/*
 * Holds the mod id plus the version and protocol read from a bundled build properties resource,
 * with constant fallbacks.
 */
package com.melvora.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Reference {
    public static final String MOD_ID = "championscore";
    public static final String VERSION = buildProperty("version", "0.2.0-beta.11");
    public static final int PROTOCOL = Integer.parseInt(buildProperty("protocol", "36"));
    private Reference() {}

    /**
     * A missing resource or read error leaves the properties empty, so the fallback is returned;
     * PROTOCOL throws if the value is not an integer.
     */
    private static String buildProperty(String key, String fallback) {
        var properties = new Properties();
        try (InputStream input = Reference.class.getResourceAsStream("/championscore-build.properties")) {
            if (input != null) properties.load(input);
        } catch (IOException ignored) {
        }
        return properties.getProperty(key, fallback);
    }
}
