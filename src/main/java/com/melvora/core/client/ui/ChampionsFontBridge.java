/*
 * Chooses the font id to draw with. Only "championscore:minimalistic" is resolved: a theme class
 * is looked up by name once, and its static font() result is used as a string when present. Any
 * missing class, method or result, or a failed call, falls back to the configured id.
 */
package com.melvora.core.client.ui;

import java.lang.reflect.Method;

final class ChampionsFontBridge {
    private static boolean searched;
    private static Method font;
    private ChampionsFontBridge() {}

    static String resolve(String configured) {
        if (!configured.equals("championscore:minimalistic")) return configured;
        if (!searched) {
            searched = true;
            try { font = Class.forName("com.dragonminez.client.gui.character.util.ChampionsMenuTheme").getMethod("font"); }
            catch (ReflectiveOperationException | LinkageError ignored) { font = null; }
        }
        try { Object selected = font == null ? null : font.invoke(null); return selected == null ? configured : selected.toString(); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return configured; }
    }
}
