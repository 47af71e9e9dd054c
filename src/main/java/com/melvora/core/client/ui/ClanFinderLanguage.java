/*
 * Stores the clan finder language code, starting at pt_br. The setter lowercases its input, maps
 * null to empty, and falls back to en_us whenever ClanFinderProtocol.language rejects the value.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.ClanFinderProtocol;

import java.util.Locale;

public final class ClanFinderLanguage {
    private static volatile String current = "pt_br";

    private ClanFinderLanguage() {}

    public static String current() { return current; }

    public static void current(String code) {
        String value = code == null ? "" : code.toLowerCase(Locale.ROOT);
        current = ClanFinderProtocol.language(value) ? value : "en_us";
    }
}
